// Stand-in for KubeJS's plugin loading: every class named in a kubejs.plugins.txt on the class path.
package dev.latvian.mods.kubejs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class KubeJSPlugins {
    private static final List<KubeJSPlugin> PLUGINS = new ArrayList<>();

    private KubeJSPlugins() {
    }

    public static void load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        for (URL url : Collections.list(loader.getResources("kubejs.plugins.txt"))) {
            try (InputStream in = url.openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    if (!line.isBlank() && !line.trim().startsWith("#")) {
                        PLUGINS.add((KubeJSPlugin) Class.forName(line.trim(), true, loader).getConstructor().newInstance());
                    }
                }
            }
        }
    }

    public static void forEachPlugin(Consumer<KubeJSPlugin> callback) {
        PLUGINS.forEach(callback);
    }
}
