// Stand-in for the game's launcher: `[--gameDir DIR] [--datagen]`, host events on standard input.
package host.start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        Path gameDir = Path.of("run");
        boolean datagen = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--datagen")) {
                datagen = true;
            } else if (args[i].equals("--gameDir") && i + 1 < args.length) {
                gameDir = Path.of(args[++i]);
            } else {
                System.err.println("usage: host.start.Main [--gameDir DIR] [--datagen]  (host events on stdin)");
                System.exit(2);
            }
        }
        int code = 0;
        try (Session session = new Session(gameDir, System.out)) {
            session.play(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), datagen);
        } catch (Throwable t) {
            t.printStackTrace();
            code = 1;
        }
        // The mod's own threads must not keep the host alive once the input has ended.
        System.exit(code);
    }
}
