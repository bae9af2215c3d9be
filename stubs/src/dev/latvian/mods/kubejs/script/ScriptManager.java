// Stand-in for KubeJS's script manager: runs kubejs/<type>_scripts/*.js with Rhino, with every
// registered event group bound by its name. A script error is logged and does not stop the server.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");

    public final ScriptType scriptType;

    public ScriptManager(ScriptType scriptType) {
        this.scriptType = scriptType;
    }

    /**
     * Drops this type's listeners, then runs every script of its folder in name order.
     */
    public void reload() {
        EventGroup.getGroups().values().forEach(group -> group.getHandlers().values().stream()
                .filter(handler -> handler.scriptType == scriptType)
                .forEach(EventHandler::clearListeners));
        Path folder = KubeJSPaths.DIRECTORY.resolve(scriptType.folder);
        List<Path> scripts;
        // Only files directly in the folder are listed here; KubeJS also loads scripts from its
        // subfolders.
        try (Stream<Path> files = Files.isDirectory(folder) ? Files.list(folder) : Stream.empty()) {
            // Order is by path alone here; KubeJS also honours a priority header at the top of
            // each script.
            scripts = files.filter(file -> file.toString().endsWith(".js")).sorted().toList();
        } catch (IOException exception) {
            LOGGER.error("Could not list {}", folder, exception);
            return;
        }
        Context context = enter();
        try {
            ScriptableObject scope = context.initStandardObjects();
            EventGroup.getGroups().values().forEach(group -> ScriptableObject.putProperty(scope, group.name, bind(group, scope)));
            for (Path script : scripts) {
                try {
                    context.evaluateString(scope, Files.readString(script, StandardCharsets.UTF_8), scriptType.folder + "/" + script.getFileName(), 1, null);
                    LOGGER.info("Loaded script {}/{}", scriptType.folder, script.getFileName());
                } catch (RhinoException exception) {
                    logScriptError(exception);
                } catch (IOException exception) {
                    LOGGER.error("Could not read {}", script, exception);
                }
            }
        } finally {
            Context.exit();
        }
    }

    private Scriptable bind(EventGroup group, Scriptable scope) {
        NativeObject object = new NativeObject();
        group.getHandlers().forEach((name, handler) -> object.put(name, object, new BaseFunction() {
            @Override
            public Object call(Context context, Scriptable callScope, Scriptable thisObject, Object[] args) {
                if (handler.scriptType != scriptType || args.length == 0 || !(args[0] instanceof Function listener)) {
                    throw Context.reportRuntimeError(handler.name + " takes a function, in " + handler.scriptType.folder);
                }
                handler.listen(event -> {
                    Context eventContext = enter();
                    try {
                        listener.call(eventContext, scope, scope, new Object[] {Context.javaToJS(event, scope)});
                    } catch (RhinoException exception) {
                        logScriptError(exception);
                    } finally {
                        Context.exit();
                    }
                });
                return null;
            }
        }));
        return object;
    }

    private static Context enter() {
        Context context = Context.enter();
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }

    private static void logScriptError(RhinoException exception) {
        LOGGER.error("Error in {}:{}: {}", exception.sourceName(), exception.lineNumber(), exception.details());
    }
}
