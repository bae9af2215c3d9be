// The stand-in server: run in a game folder, it does the game's part for the mods on the class
// path in the game's order (construct the @Mod classes, load the KubeJS plugins, run the startup
// scripts, generate the asset JSONs, register the commands, the first data pack reload), then runs
// each line of standard input as an operator command until end of input.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.generator.AssetJsonGenerator;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.server.ServerScriptManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import se.mickelus.tetra.data.DataManager;

public final class StandInServer {
    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        ClassLoader loader = StandInServer.class.getClassLoader();
        List<Class<?>> modClasses = modClasses(loader);
        StandInMixins.load(loader);
        for (Class<?> modClass : modClasses) {
            if (modClass.isAnnotationPresent(Mod.class)) {
                modClass.getConstructor().newInstance();
            }
        }
        new DataManager();

        KubeJSPlugins.load(loader);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::registerEvents);
        new ScriptManager(ScriptType.STARTUP).reload();
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::initStartup);
        AssetJsonGenerator generator = new AssetJsonGenerator(KubeJSPaths.DIRECTORY.resolve("generated").resolve("assets"));
        KubeJSPlugins.forEachPlugin(plugin -> plugin.generateAssetJsons(generator));

        // Disabled data packs come from this text file, one id per line with blank lines dropped,
        // whereas a real server takes them from the world's saved data pack settings.
        Path disabledFile = Path.of("disabled_datapacks.txt");
        List<String> disabled = Files.exists(disabledFile)
                ? Files.readAllLines(disabledFile).stream().map(String::trim).filter(id -> !id.isEmpty()).toList()
                : List.of();
        PackRepository packRepository = new PackRepository(Path.of("datapacks"));
        packRepository.m_10506_();
        MinecraftServer server = new MinecraftServer(packRepository, () -> new WorldDataConfiguration(new DataPackConfig(disabled)));
        server.addReloadListener(DataManager.instance::reload);
        ServerScriptManager.instance = new ServerScriptManager();
        RegisterCommandsEvent registerCommands = new RegisterCommandsEvent(server.getCommands());
        for (Class<?> modClass : modClasses) {
            if (modClass.isAnnotationPresent(Mod.EventBusSubscriber.class)
                    && modClass.getAnnotation(Mod.EventBusSubscriber.class).bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                // Only static @SubscribeEvent methods whose one parameter is exactly
                // RegisterCommandsEvent are called, and only once. Forge instead registers every
                // static subscriber of a FORGE-bus class for each event type it takes, and skips
                // classes whose dist setting excludes the running side; that setting is ignored
                // here.
                for (Method method : modClass.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                            && List.of(method.getParameterTypes()).equals(List.of(RegisterCommandsEvent.class))) {
                        method.setAccessible(true);
                        method.invoke(null, registerCommands);
                    }
                }
            }
        }
        server.reloadResources(packRepository.m_10514_().stream().filter(id -> !disabled.contains(id)).toList());

        System.out.println("Done. Type commands such as hp_tetra_data_kubejs schematic_debug status; end of input stops the server.");
        CommandSourceStack console = new CommandSourceStack(server, 4);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String command = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
            if (!command.isEmpty()) {
                System.out.println("> " + command);
                try {
                    server.getCommands().execute(command, console);
                } catch (CommandSyntaxException exception) {
                    System.out.println("Error: " + exception.getMessage());
                }
            }
        }
        System.out.println("Stopping the server");
    }

    /**
     * The classes of every class path root that holds a META-INF/mods.toml, as Forge scans mods.
     */
    private static List<Class<?>> modClasses(ClassLoader loader) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            boolean jar = "jar".equals(url.getProtocol());
            try (FileSystem fileSystem = jar ? FileSystems.newFileSystem(url.toURI(), Map.of()) : null) {
                Path root = jar ? fileSystem.getPath("/") : Path.of(url.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                        String name = root.relativize(file).toString().replace('/', '.').replace('\\', '.');
                        classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                    }
                }
            }
        }
        return classes;
    }
}
