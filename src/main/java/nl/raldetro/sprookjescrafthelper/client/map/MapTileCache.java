package nl.raldetro.sprookjescrafthelper.client.map;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;

@Environment(EnvType.CLIENT)
public class MapTileCache {

    /**
     * Cache-versie. Staat op schijf een andere versie, dan wordt de cache bij init gewist.
     */
    public static final int CACHE_VERSION = 2;
    private static final int FLUSH_BATCH = 8; // max chunks per flush naar disk
    /**
     * Soft limit: evictIfNeeded skips dirty tiles, so the map can grow past 4096 while writes are
     * pending.
     */
    private static final int MAX_CACHE_SIZE = 4096; // rolling buffer limit

    /**
     * Insertion order drives eviction; re-putting an existing key keeps its old position, so it is
     * not moved to the back.
     */
    private static final Map<Long, int[]> cache = new LinkedHashMap<>();
    private static final Map<Long, Long> timestamps = new HashMap<>(); // chunk key → scannedAt ms
    private static final Set<Long> dirty = new LinkedHashSet<>(); // chunks pending disk write
    /**
     * Tiles received through putFromApi are written to disk but never added to uploadQueue, so
     * they are not sent back.
     */
    private static final Set<Long> diskDirty = new LinkedHashSet<>(); // from API, not yet on disk
    /**
     * Only this set is synchronized; every other map here assumes single-threaded access.
     */
    private static final Set<Long> uploadQueue = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Aantal tiles met echte data gescand sinds de laatste reset van de teller. */
    private static int tilesScannedSinceUpload = 0;

    private static Path rootDir = null;
    private static Path baseDir = null;
    private static Path cacheDir = null;
    private static String currentDim = null;
    private static boolean mapDirty = false;

    // ── Versioning ─────────────────────────────────────────────────────────────

    /** Stel rootDir in en wis oude cache bij versiemismatch. */
    public static void init(Path gameDir) {
        rootDir = gameDir.resolve("config/sprookjescrafthelper/map_cache");
        baseDir = rootDir;
        try {
            Files.createDirectories(rootDir);
        } catch (IOException ignored) {
        }
        checkCacheVersion();
    }

    private static void checkCacheVersion() {
        Path versionFile = baseDir.resolve("cache_version.txt");
        try {
            if (Files.exists(versionFile)) {
                // A non-numeric file throws and is caught before the wipe, so corrupt version text
                // leaves the old cache and the file in place.
                int stored = Integer.parseInt(Files.readString(versionFile).trim());
                if (stored == CACHE_VERSION)
                    return; // schone cache, niets te doen
            }
            // Versie ontbreekt of is anders: wis alle oude datalagen
            wipeContents(baseDir);
            Files.writeString(versionFile, String.valueOf(CACHE_VERSION));
        } catch (Exception ignored) {
        }
    }

    private static void wipeContents(Path dir) {
        if (!Files.isDirectory(dir))
            return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                deleteRecursively(entry);
            }
        } catch (IOException ignored) {
        }
    }

    private static void deleteRecursively(Path path) {
        try {
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> s = Files.newDirectoryStream(path)) {
                    for (Path child : s)
                        deleteRecursively(child);
                }
            }
            Files.delete(path);
        } catch (IOException ignored) {
        }
    }

    // ── Server / dimensie ──────────────────────────────────────────────────────

    public static void setServer(String serverAddress) {
        // Colons become underscores first, then every other character outside [a-zA-Z0-9_-] does
        // too; "host:25565" becomes "host_25565".
        String safe = sanitize(serverAddress.replace(":", "_"));
        baseDir = rootDir.resolve(safe);
        try {
            Files.createDirectories(baseDir);
        } catch (IOException ignored) {
        }
        // Pending dirty tiles are dropped without a flush, unlike switchDimension; currentDim is
        // reset so the next switchDimension always reloads.
        currentDim = null;
        cache.clear();
        timestamps.clear();
        dirty.clear();
        diskDirty.clear();
        uploadQueue.clear();
        tilesScannedSinceUpload = 0;
        cacheDir = null;
    }

    public static void switchDimension(String dimId) {
        if (dimId.equals(currentDim))
            return;
        // Flush must run before currentDim and cacheDir change, otherwise the pending tiles would
        // be written into the new dimension's folder.
        flushAll();
        currentDim = dimId;
        cache.clear();
        timestamps.clear();
        dirty.clear();
        diskDirty.clear();
        uploadQueue.clear();
        tilesScannedSinceUpload = 0;
        mapDirty = true;
        String[] parts = dimId.split(":", 2);
        String namespace = sanitize(parts[0]);
        // "minecraft:the_nether" maps to minecraft/the_nether; an id with no colon uses "default"
        // as its folder.
        String path = parts.length > 1 ? sanitize(parts[1]) : "default";
        cacheDir = baseDir.resolve(namespace).resolve(path);
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException ignored) {
        }
        loadAllFromDisk(); // laadt materiaal tot MAX_CACHE_SIZE; rest blijft op schijf
    }

    // ── Chunk toegang ──────────────────────────────────────────────────────────

    public static String getCurrentDimension() {
        return currentDim;
    }

    public static boolean hasChunk(class_1923 chunkPos) {
        return cache.containsKey(chunkPos.method_8324());
    }

    public static int[] get(class_1923 chunkPos) {
        return cache.get(chunkPos.method_8324());
    }

    public static void put(class_1923 chunkPos, int[] pixels, long scannedAt) {
        long key = chunkPos.method_8324();
        int[] existing = cache.get(key);
        // A tile with real data is never replaced by a placeholder-only tile, so a later empty
        // scan cannot wipe known terrain.
        if (existing != null && isMeaningfulTile(existing) && !isMeaningfulTile(pixels))
            return;
        cache.put(key, pixels);
        timestamps.put(key, scannedAt);
        dirty.add(key);
        mapDirty = true;
        if (isMeaningfulTile(pixels))
            tilesScannedSinceUpload++;
        evictIfNeeded();
    }

    /**
     * Geeft true als de tile minstens één pixel bevat die geen van de twee
     * placeholder-kleuren (-15658735 en -10461088) is.
     */
    public static boolean isMeaningfulTile(int[] pixels) {
        for (int px : pixels) {
            // These are the two placeholder ARGB values; anything else counts as real data.
            if (px != -15658735 && px != -10461088) {
                return true;
            }
        }
        return false;
    }

    /** Aantal tiles met echte data gescand sinds de laatste reset van de teller. */
    public static int getTilesScannedSinceUpload() {
        return tilesScannedSinceUpload;
    }

    /** Zet de teller van gescande tiles terug op 0. */
    public static void resetTilesScannedSinceUpload() {
        tilesScannedSinceUpload = 0;
    }

    /** Geeft het scannedAt timestamp van een chunk terug (0 als onbekend). */
    public static long getTimestamp(class_1923 chunkPos) {
        return timestamps.getOrDefault(chunkPos.method_8324(), 0L);
    }

    /**
     * Voegt chunk data toe vanuit de API (overschrijft lokale data als die ouder is).
     * Markeert de chunk voor een schijf-schrijf zonder naar de upload-queue te gaan.
     */
    public static void putFromApi(class_1923 chunkPos, int[] pixels, long scannedAt) {
        long key = chunkPos.method_8324();
        long localTs = timestamps.getOrDefault(key, 0L);
        // Ties keep the local copy, so receiving the same API tile twice does not trigger a second
        // disk write.
        if (scannedAt <= localTs)
            return; // lokale data is nieuwer of gelijk
        cache.put(key, pixels);
        timestamps.put(key, scannedAt);
        mapDirty = true;
        diskDirty.add(key); // schrijf naar disk maar NIET naar de API-upload-queue
        evictIfNeeded();
    }

    public static int getCachedChunkCount() {
        return cache.size();
    }

    public static boolean isDirty() {
        return mapDirty;
    }

    public static void clearDirty() {
        mapDirty = false;
    }

    // ── Geheugencache opruiming ───────────────────────────────────────────────

    /**
     * Wist alle in-memory tiles en markeert de kaart als gewijzigd.
     * Schijf-cache blijft intact zodat data bij herladen opnieuw geladen wordt.
     */
    public static void clearMemoryCache() {
        cache.clear();
        timestamps.clear();
        dirty.clear();
        diskDirty.clear();
        uploadQueue.clear();
        tilesScannedSinceUpload = 0;
        mapDirty = true;
    }

    /**
     * Laadt chunks die nog niet in het geheugen zitten in een straal van
     * {@code radiusChunks} chunks rondom het opgegeven midden vanaf schijf,
     * zodat eerder uit de rolling buffer verwijderde chunks teruggeladen worden.
     */
    public static void loadAreaFromDisk(int centerCx, int centerCz, int radiusChunks) {
        if (cacheDir == null || !Files.exists(cacheDir))
            return;

        // Als we vol zitten, eerst tiles die ver van het bezichtigde gebied staan opruimen
        if (cache.size() >= MAX_CACHE_SIZE) {
            // Double radius keeps a band around the viewport loaded, so small pans do not evict
            // and reload the same tiles.
            evictFarTiles(centerCx, centerCz, radiusChunks * 2); // safe margin = 2× viewport radius
            if (cache.size() >= MAX_CACHE_SIZE)
                return; // nog steeds vol — wacht op flush
        }

        boolean anyLoaded = false;
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                if (cache.size() >= MAX_CACHE_SIZE)
                    return;
                int cx = centerCx + dx;
                int cz = centerCz + dz;
                long key = new class_1923(cx, cz).method_8324();
                if (cache.containsKey(key))
                    continue;
                Path file = chunkFile(cx, cz);
                if (!Files.exists(file))
                    continue;
                int[] pixels = loadFromDisk(file, cx, cz);
                if (pixels != null) {
                    // Disk loads are not marked dirty and are not rechecked by evictIfNeeded, so
                    // they are never written back.
                    cache.put(key, pixels);
                    anyLoaded = true;
                }
            }
        }
        if (anyLoaded)
            mapDirty = true;
    }

    /**
     * Verwijdert geheugen-tiles die buiten een veilige marge van het centrum liggen,
     * zodat er ruimte vrijkomt voor tiles in de nabijheid van het bezichtigde gebied.
     * Tiles die nog niet naar schijf zijn geflusht worden overgeslagen.
     */
    private static void evictFarTiles(int centerCx, int centerCz, int safeRadius) {
        boolean anyEvicted = false;
        Iterator<Long> it = cache.keySet().iterator();
        while (it.hasNext()) {
            long key = it.next();
            // Unflushed tiles are kept, because removing them would lose data that exists only in
            // memory.
            if (dirty.contains(key) || diskDirty.contains(key))
                continue;
            int cx = class_1923.method_8325(key);
            int cz = class_1923.method_8332(key);
            if (Math.abs(cx - centerCx) > safeRadius || Math.abs(cz - centerCz) > safeRadius) {
                it.remove();
                timestamps.remove(key);
                anyEvicted = true;
            }
        }
        if (anyEvicted)
            mapDirty = true;
    }

    // ── Schijf cache opruiming ────────────────────────────────────────────────────

    /**
     * Wist alle opgeslagen chunk-bestanden voor de huidige dimensie op schijf.
     * In-memory data blijft intact.
     */
    public static void clearDiskCache() {
        if (cacheDir == null || !Files.exists(cacheDir))
            return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(cacheDir, "*.bin")) {
            for (Path file : stream) {
                try {
                    Files.delete(file);
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Geeft alle chunks terug die nieuw of gewijzigd zijn sinds de laatste aanroep, en
     * leegt de upload-queue. Tiles die niet meer in het geheugen zitten worden van
     * schijf gelezen.
     */
    public static Map<class_1923, int[]> consumeUploadQueue() {
        Map<class_1923, int[]> result = new LinkedHashMap<>();
        synchronized (uploadQueue) {
            for (long key : uploadQueue) {
                int[] pixels = cache.get(key);
                // Tiles already evicted from memory are read back from disk; loadFromDisk also
                // refreshes their timestamp entry.
                if (pixels == null && cacheDir != null) {
                    int cx = class_1923.method_8325(key);
                    int cz = class_1923.method_8332(key);
                    Path file = chunkFile(cx, cz);
                    if (Files.exists(file))
                        pixels = loadFromDisk(file, cx, cz);
                }
                if (pixels != null)
                    result.put(new class_1923(class_1923.method_8325(key), class_1923.method_8332(key)), pixels);
            }
            uploadQueue.clear();
        }
        return result;
    }

    /**
     * Leest ALLE opgeslagen tiles voor de huidige dimensie direct vanaf schijf — ongeacht
     * wat al in het geheugen zit. De uploadQueue wordt NIET leeggemaakt en er worden
     * geen tiles naar de geheugencache geschreven.
     */
    public static Map<class_1923, int[]> consumeAllTilesFromDisk() {
        Map<class_1923, int[]> result = new LinkedHashMap<>();
        if (cacheDir == null || !Files.exists(cacheDir))
            return result;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(cacheDir, "*.bin")) {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                // The glob guarantees a ".bin" suffix, so the cut always leaves at least the
                // coordinate part.
                name = name.substring(0, name.length() - 4); // strip ".bin"
                String[] parts = name.split(",");
                if (parts.length != 2)
                    continue;
                try {
                    int cx = Integer.parseInt(parts[0]);
                    int cz = Integer.parseInt(parts[1]);
                    int[] pixels = loadFromDisk(file, cx, cz);
                    if (pixels != null)
                        result.put(new class_1923(cx, cz), pixels);
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Schrijft een batch van {@link #FLUSH_BATCH} dirty entries naar schijf.
     * Overige entries worden overgeslagen en verspreid over meerdere aanroepen geflusht.
     */
    public static void flushDirty() {
        if (cacheDir == null)
            return;
        int count = 0;

        // count is shared with the second loop, so at most 8 entries in total are written per
        // call, player scans first.
        for (Iterator<Long> it = dirty.iterator(); it.hasNext() && count < FLUSH_BATCH; count++) {
            long key = it.next();
            int[] pixels = cache.get(key);
            if (pixels != null) {
                int cx = class_1923.method_8325(key);
                int cz = class_1923.method_8332(key);
                saveToDisk(cx, cz, pixels);
                uploadQueue.add(key);
            }
            // Removed even when the pixels are gone from the cache, so a missing tile is not
            // retried.
            it.remove();
        }

        // Flush ook diskDirty (API-tiles): naar disk schrijven, maar GEEN uploadQueue
        for (Iterator<Long> it = diskDirty.iterator(); it.hasNext() && count < FLUSH_BATCH; count++) {
            long key = it.next();
            int[] pixels = cache.get(key);
            if (pixels != null) {
                int cx = class_1923.method_8325(key);
                int cz = class_1923.method_8332(key);
                saveToDisk(cx, cz, pixels);
            }
            it.remove();
        }
    }

    /**
     * Schrijft alle dirty entries in één keer naar schijf (o.a. bij dimensie-wisseling).
     */
    public static void flushAll() {
        if (cacheDir == null)
            return;
        for (long key : dirty) {
            int[] pixels = cache.get(key);
            if (pixels != null) {
                int cx = class_1923.method_8325(key);
                int cz = class_1923.method_8332(key);
                saveToDisk(cx, cz, pixels);
                uploadQueue.add(key);
            }
        }
        dirty.clear();
        for (long key : diskDirty) {
            int[] pixels = cache.get(key);
            if (pixels != null) {
                int cx = class_1923.method_8325(key);
                int cz = class_1923.method_8332(key);
                saveToDisk(cx, cz, pixels);
            }
        }
        diskDirty.clear();
    }

    // ── Internals ──────────────────────────────────────────────────────────────

    private static Path chunkFile(int cx, int cz) {
        return cacheDir.resolve(cx + "," + cz + ".bin");
    }

    private static void saveToDisk(int cx, int cz, int[] pixels) {
        // Tiles without a timestamp entry are stamped with the current time at write.
        long ts = timestamps.getOrDefault(new class_1923(cx, cz).method_8324(), System.currentTimeMillis());
        try (DataOutputStream dos = new DataOutputStream(
                new BufferedOutputStream(Files.newOutputStream(chunkFile(cx, cz))))) {
            // File layout: 8-byte timestamp, then 256 big-endian ints (16x16 pixels); loadFromDisk
            // reads back exactly this layout.
            dos.writeLong(ts);
            for (int p : pixels)
                dos.writeInt(p);
        } catch (IOException ignored) {
        }
    }

    /**
     * Houdt de geheugencache begrensd tot MAX_CACHE_SIZE entries (oudste invoer eerst via
     * LinkedHashMap). Dirty-entries worden nooit verwijderd zolang ze nog niet geflusht zijn.
     */
    private static void evictIfNeeded() {
        if (cache.size() <= MAX_CACHE_SIZE)
            return;
        // Trims down to 3072 entries (75% of 4096), so eviction runs in batches rather than on
        // every put.
        int target = (int) (MAX_CACHE_SIZE * 0.75); // schoon tot 75%
        Iterator<Long> it = cache.keySet().iterator();
        while (it.hasNext() && cache.size() > target) {
            long key = it.next();
            if (dirty.contains(key) || diskDirty.contains(key))
                continue; // nog niet veilig op schijf
            it.remove();
            timestamps.remove(key);
        }
    }

    private static void loadAllFromDisk() {
        if (cacheDir == null || !Files.exists(cacheDir))
            return;

        // Verzamel alle .bin bestanden en sorteer op laatste wijzigingstijd (nieuwste eerst)
        // zodat we de meest recente gescande chunks kiezen als de cache vol zit.
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(cacheDir, "*.bin")) {
            for (Path f : stream)
                files.add(f);
        } catch (IOException ignored) {
            return;
        }
        files.sort((a, b) -> {
            try {
                FileTime ta = Files.getLastModifiedTime(a);
                FileTime tb = Files.getLastModifiedTime(b);
                // Sorts by file modification time, not by the stored scannedAt; unreadable times
                // compare as equal.
                return tb.compareTo(ta); // nieuwste eerst
            } catch (IOException e) {
                return 0;
            }
        });

        for (Path file : files) {
            if (cache.size() >= MAX_CACHE_SIZE)
                break;
            String name = file.getFileName().toString();
            name = name.substring(0, name.length() - 4);
            String[] parts = name.split(",");
            if (parts.length != 2)
                continue;
            try {
                int cx = Integer.parseInt(parts[0]);
                int cz = Integer.parseInt(parts[1]);
                int[] pixels = loadFromDisk(file, cx, cz);
                if (pixels != null)
                    cache.put(new class_1923(cx, cz).method_8324(), pixels);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static int[] loadFromDisk(Path file, int cx, int cz) {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            long ts = dis.readLong();
            // A file shorter than 8+1024 bytes throws EOFException and yields null; extra trailing
            // bytes are ignored.
            int[] pixels = new int[256];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = dis.readInt();
            timestamps.put(new class_1923(cx, cz).method_8324(), ts);
            return pixels;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Berekent de wereldboxgrens van alle gecachede chunks als {@code [minX, minZ, maxX, maxZ]}
     * in blokcoördinaten, of {@code null} als de cache leeg is.
     */
    public static int[] computeWorldExtent() {
        if (cache.isEmpty())
            return null;
        int minCx = Integer.MAX_VALUE, maxCx = Integer.MIN_VALUE;
        int minCz = Integer.MAX_VALUE, maxCz = Integer.MIN_VALUE;
        for (long key : cache.keySet()) {
            int cx = class_1923.method_8325(key);
            int cz = class_1923.method_8332(key);
            if (cx < minCx)
                minCx = cx;
            if (cx > maxCx)
                maxCx = cx;
            if (cz < minCz)
                minCz = cz;
            if (cz > maxCz)
                maxCz = cz;
        }
        // The max edges are exclusive: chunks -1..0 give block bounds -16 to 16.
        return new int[] { minCx * 16, minCz * 16, (maxCx + 1) * 16, (maxCz + 1) * 16 };
    }

    /**
     * Geeft {@code true} als er één of meer chunks in de geheugencache zitten die
     * binnen het opgegeven chunk-coördinaten-bereik vallen.
     */
    public static boolean hasAnyCachedChunkInArea(int minCx, int minCz, int maxCx, int maxCz) {
        for (long key : cache.keySet()) {
            int cx = class_1923.method_8325(key);
            int cz = class_1923.method_8332(key);
            if (cx >= minCx && cx <= maxCx && cz >= minCz && cz <= maxCz)
                return true;
        }
        return false;
    }

    private static String sanitize(String s) {
        return s.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }
}
