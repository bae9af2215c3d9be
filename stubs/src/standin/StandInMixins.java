// Part of the stand-in server: applies the mods' mixin handlers, as Mixin would weave them. It reads
// the mixin configs named by MixinConfigs in the jar manifests and calls each @Inject handler that
// targets a stand-in method at its return. Accessor mixins need nothing: the stand-in classes
// implement the accessor interfaces themselves.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import org.spongepowered.asm.mixin.injection.Inject;

public final class StandInMixins {
    private static final List<Method> HANDLERS = new ArrayList<>();

    private StandInMixins() {
    }

    public static void load(ClassLoader loader) throws Exception {
        for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
            String configs;
            try (InputStream in = url.openStream()) {
                configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
            }
            for (String config : configs == null ? new String[0] : configs.split(",")) {
                JsonObject json;
                try (Reader reader = new InputStreamReader(loader.getResourceAsStream(config.trim()), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                for (JsonElement mixin : json.getAsJsonArray("mixins")) {
                    Class<?> mixinClass = Class.forName(json.get("package").getAsString() + "." + mixin.getAsString(), false, loader);
                    for (Method method : mixinClass.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(Inject.class)) {
                            method.setAccessible(true);
                            HANDLERS.add(method);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the handlers injected at the return of the named method, with its arguments, the
     * callback and the captured locals.
     */
    public static void atReturn(Object target, String methodName, Object... arguments) {
        for (Method handler : HANDLERS) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (List.of(inject.method()).contains(methodName) && "RETURN".equals(inject.at()[0].value())
                    && handler.getParameterCount() == arguments.length) {
                try {
                    handler.invoke(handler.getDeclaringClass().getDeclaredConstructor().newInstance(), arguments);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }
}
