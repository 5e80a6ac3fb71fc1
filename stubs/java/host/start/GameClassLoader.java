// Stand-in for the Fabric loader's game class loader: child-first over the project's classes, with the mixins applied.
package host.start;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads every class of the project's class directory itself (except host.start.* and host.server.*),
 * after the Mixin transformer has worked on it; all else comes from the parent. One loader per session,
 * so each session starts with fresh static state; the transformed bytes are kept for the whole JVM.
 */
public final class GameClassLoader extends ClassLoader {
    public static final String MIXIN_CONFIG = "sprookjescrafthelper.mixins.json";

    private static final Map<String, byte[]> TRANSFORMED = new ConcurrentHashMap<>();
    private static IMixinTransformer transformer;

    private final ProtectionDomain domain = GameClassLoader.class.getProtectionDomain();
    private final Path classesDir;

    public GameClassLoader() {
        super("game", GameClassLoader.class.getClassLoader());
        try {
            classesDir = Path.of(domain.getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isHostSide(String name) {
        return name.startsWith("host.start.") || name.startsWith("host.server.");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Path file = classesDir.resolve(name.replace('.', '/') + ".class");
        if (isHostSide(name) || !Files.isRegularFile(file)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = transformed(name, file);
                c = defineClass(name, bytes, 0, bytes.length, domain);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private static synchronized byte[] transformed(String name, Path file) {
        byte[] bytes = TRANSFORMED.get(name);
        if (bytes == null) {
            try {
                bytes = transformer().transformClassBytes(name, name, Files.readAllBytes(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            TRANSFORMED.put(name, bytes);
        }
        return bytes;
    }

    /** Starts Mixin once per JVM: the service, the mod's config (client side), the DEFAULT phase and the transformer. */
    static synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            // The side is always CLIENT here; Fabric takes it from the environment the game was
            // launched in.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Mixins.addConfiguration(MIXIN_CONFIG);
            transformer = HostMixinService.get().start();
        }
        return transformer;
    }
}
