// Stand-in for the Fabric loader: run directories, and mods, versions and entry points from fabric.mod.json.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Map<String, JsonObject> mods;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The run directory: system property host.gameDir, default "run". */
    public Path getGameDir() {
        // Fabric takes the game directory from the launch itself; here a relative property value
        // resolves against the working directory.
        return Paths.get(System.getProperty("host.gameDir", "run")).toAbsolutePath();
    }

    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** Host: the ids of the loaded mods. */
    public java.util.Set<String> modIds() {
        return mods().keySet();
    }

    public boolean isModLoaded(String id) {
        // Only mods with a fabric.mod.json on the classpath count; Fabric also reports built-in
        // ids such as minecraft and java.
        return mods().containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject json = mods().get(id);
        if (json == null) return Optional.empty();
        // Fabric rejects a fabric.mod.json without a version; here a missing one reads as "0".
        return Optional.of(new ModContainer(json.has("version") ? json.get("version").getAsString() : "0"));
    }

    /** Creates the entry points listed under key in every fabric.mod.json, in order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject json : mods().values()) {
            JsonObject eps = json.getAsJsonObject("entrypoints");
            if (eps == null || !eps.has(key)) continue;
            for (JsonElement e : eps.getAsJsonArray(key)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    Class<?> c = Class.forName(name, true, loader());
                    // Only the no-argument constructor route is taken; Fabric also resolves
                    // Class::member references and custom language adapters.
                    result.add(type.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Entry point " + name + " could not be created", ex);
                }
            }
        }
        return result;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : FabricLoader.class.getClassLoader();
    }

    private synchronized Map<String, JsonObject> mods() {
        if (mods != null) return mods;
        Map<String, JsonObject> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = loader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    found.putIfAbsent(json.get("id").getAsString(), json);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mods = found;
        return mods;
    }
}
