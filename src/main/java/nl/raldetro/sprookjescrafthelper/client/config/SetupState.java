/*
 * Tracks which onboarding steps are finished, in one static set shared by every caller and
 * mirrored to a JSON file in the config directory. load replaces the set from disk, while
 * markStepDone and reset change it and write the whole set back straight away. isComplete and
 * firstPendingStep both walk ALL_STEPS in order, so only the five listed keys decide completion;
 * unknown strings read from the file are kept but ignored.
 */
package nl.raldetro.sprookjescrafthelper.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public class SetupState {

    public static final String STEP_WELCOME = "WELCOME";
    public static final String STEP_RUGZAK  = "RUGZAK";
    public static final String STEP_MAP     = "MAP";
    public static final String STEP_DATA_DELEN = "DATA_DELEN";
    public static final String STEP_INSPECT    = "INSPECT";

    /**
     * The order here is the order in which firstPendingStep hands out steps. A new step must be
     * added to this array, or it never counts toward completion.
     */
    public static final String[] ALL_STEPS = {
        STEP_WELCOME, STEP_RUGZAK, STEP_MAP, STEP_DATA_DELEN, STEP_INSPECT
    };

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "sprookjescrafthelper_setup.json";

    /**
     * Starts empty, so every step reads as pending until load finds a file.
     */
    private static Set<String> completedSteps = new HashSet<>();

    public static boolean isComplete() {
        for (String step : ALL_STEPS) {
            if (!completedSteps.contains(step)) return false;
        }
        return true;
    }

    public static boolean isStepDone(String step) {
        return completedSteps.contains(step);
    }

    /** Geeft de eerste niet-afgeronde stap terug, of null als alles klaar is. */
    public static String firstPendingStep() {
        for (String step : ALL_STEPS) {
            if (!completedSteps.contains(step)) return step;
        }
        return null;
    }

    /**
     * Marking a step that is already done leaves the set unchanged, but the file is still
     * rewritten.
     */
    public static void markStepDone(String step) {
        completedSteps.add(step);
        save();
    }

    /** Reset alle stappen zodat de onboarding opnieuw kan worden afgespeeld. */
    public static void reset() {
        completedSteps.clear();
        save();
    }

    public static void load() {
        Path path = configPath();
        // With no file, the current set is left as it is, not cleared.
        if (!Files.exists(path)) return;
        try {
            String raw = Files.readString(path);
            JsonObject obj = JsonParser.parseString(raw).getAsJsonObject();
            completedSteps = new HashSet<>();
            if (obj.has("completedSteps")) {
                for (JsonElement el : obj.getAsJsonArray("completedSteps")) {
                    completedSteps.add(el.getAsString());
                }
            }
        } catch (Exception e) {
            // Any read or parse failure drops all progress, so onboarding starts over. Examples
            // are a root that is not an object or an array entry that is not a string.
            completedSteps = new HashSet<>();
        }
    }

    private static void save() {
        try {
            JsonObject obj = new JsonObject();
            JsonArray arr = new JsonArray();
            completedSteps.forEach(arr::add);
            obj.add("completedSteps", arr);
            // The config directory is not created here, and an IOException is swallowed. The
            // in-memory set can then be ahead of the file until a later save succeeds.
            Files.writeString(configPath(), GSON.toJson(obj));
        } catch (IOException ignored) {}
    }

    private static java.nio.file.Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }
}
