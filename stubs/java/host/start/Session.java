// Stand-in for the Fabric loader's launch: the park-data server, the game directory and one game run on a fresh loader.
package host.start;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.server.ParkDataServer;

/**
 * Used by Main and by the tests alike. Tests: {@code try (Session s = Session.capture(dir)) { String out = s.run(events); s.server().requests() ... }}
 */
public final class Session implements AutoCloseable {
    public static final Path DATA_DIR = Path.of("stubs", "data", "parkdata");

    private final ParkDataServer server;
    private final PrintStream out;
    private final ByteArrayOutputStream captured;

    /** Starts the park-data server (its lines go to out) and points the client's properties at it. */
    public Session(Path gameDir, PrintStream out) throws IOException, InterruptedException {
        this(gameDir, DATA_DIR, out, null);
    }

    private Session(Path gameDir, Path dataDir, PrintStream out, ByteArrayOutputStream captured) throws IOException, InterruptedException {
        this.out = out;
        this.captured = captured;
        server = new ParkDataServer(dataDir, out);
        server.start();
        System.setProperty("sch.apiUrl", server.restUrl());
        System.setProperty("sch.wsUrl", server.wsUrl());
        System.setProperty("host.gameDir", gameDir.toAbsolutePath().toString());
    }

    /** A session whose output (host lines, server lines, System.out) is kept for {@link #output()}. */
    public static Session capture(Path gameDir) throws IOException, InterruptedException {
        return capture(gameDir, DATA_DIR);
    }

    /** The same, with the park-data server serving the files in dataDir. */
    public static Session capture(Path gameDir, Path dataDir) throws IOException, InterruptedException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        return new Session(gameDir, dataDir, new PrintStream(buffer, true, StandardCharsets.UTF_8), buffer);
    }

    /** A copy of the park data in dir/parkdata with one file's content replaced, for a session's own server data. */
    public static Path parkData(Path dir, String file, String json) throws IOException {
        Path data = Files.createDirectories(dir.resolve("parkdata"));
        try (var files = Files.list(DATA_DIR)) {
            for (Path f : files.toList()) Files.copy(f, data.resolve(f.getFileName().toString()));
        }
        Files.writeString(data.resolve(file), json);
        return data;
    }

    /** Starts a session, runs the events, stops it, and returns all that was printed. */
    public static String run(Path gameDir, List<String> events) throws Exception {
        try (Session session = capture(gameDir)) {
            return session.run(events);
        }
    }

    public ParkDataServer server() {
        return server;
    }

    /** Everything printed so far (capture sessions only). */
    public String output() {
        return captured == null ? "" : captured.toString(StandardCharsets.UTF_8);
    }

    /** Runs the game with these events and returns what it printed during the run. */
    public String run(List<String> events) throws Exception {
        return run(false, events);
    }

    public String run(boolean datagen, List<String> events) throws Exception {
        int start = output().length();
        play(new BufferedReader(new StringReader(String.join("\n", events))), datagen);
        return output().substring(start);
    }

    /** Loads the game on a new GameClassLoader and runs host.Game until the input ends. */
    public void play(BufferedReader in, boolean datagen) throws Exception {
        GameClassLoader loader = new GameClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader oldLoader = thread.getContextClassLoader();
        PrintStream oldOut = System.out;
        thread.setContextClassLoader(loader);
        System.setOut(out);
        try {
            loader.loadClass("host.Game")
                    .getMethod("run", BufferedReader.class, PrintStream.class, boolean.class)
                    .invoke(null, in, out, datagen);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        } finally {
            System.setOut(oldOut);
            thread.setContextClassLoader(oldLoader);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
