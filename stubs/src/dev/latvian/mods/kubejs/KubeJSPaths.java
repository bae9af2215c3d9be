// Stand-in for KubeJS's KubeJSPaths: the kubejs folder of the game folder (the working directory).
package dev.latvian.mods.kubejs;

import java.nio.file.Path;

public final class KubeJSPaths {
    public static final Path DIRECTORY = Path.of("kubejs").toAbsolutePath();

    private KubeJSPaths() {
    }
}
