// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/** A chat text: content (literal String or class_2588) plus appended siblings. */
public interface class_2561 {
    static class_5250 method_43470(String text) { return new class_5250(text); }

    static class_5250 method_43473() { return new class_5250(""); }

    /** The content: a String for literal text or a class_2588 for translatable text. */
    Object method_10851();

    /** Plain text of this text and its siblings. */
    String getString();

    /** JSON form {"text":..,"translate":..,"with":[..],"color":..,"extra":[..]}, both ways. */
    class class_2562 {
        public static String method_10867(class_2561 text) {
            return toJson(text).toString();
        }

        public static class_5250 method_10877(String json) {
            return fromJson(JsonParser.parseString(json));
        }

        private static JsonObject toJson(class_2561 text) {
            JsonObject o = new JsonObject();
            if (text.method_10851() instanceof class_2588 t) {
                o.addProperty("translate", t.key);
                if (t.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.args) with.add(a instanceof class_2561 at ? toJson(at) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", String.valueOf(text.method_10851()));
            }
            if (text instanceof class_5250 m) {
                if (m.color != null) o.addProperty("color", m.color);
                if (!m.siblings.isEmpty()) {
                    JsonArray extra = new JsonArray();
                    for (class_2561 s : m.siblings) extra.add(toJson(s));
                    o.add("extra", extra);
                }
            }
            return o;
        }

        private static class_5250 fromJson(JsonElement e) {
            if (e.isJsonPrimitive()) return new class_5250(e.getAsString());
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                class_5250 first = fromJson(a.get(0));
                for (int i = 1; i < a.size(); i++) first.method_10852(fromJson(a.get(i)));
                return first;
            }
            JsonObject o = e.getAsJsonObject();
            class_5250 text;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = fromJson(with.get(i));
                }
                text = new class_5250(new class_2588(o.get("translate").getAsString(), args));
            } else {
                // An object with neither text nor translate becomes empty literal text here;
                // Minecraft also reads keybind, score, selector and nbt contents and throws a
                // JsonParseException when none of them fits.
                text = new class_5250(o.has("text") ? o.get("text").getAsString() : "");
            }
            // Of the style, only color is read here; Minecraft also reads bold, italic, click and
            // hover events and its other style keys.
            if (o.has("color")) text.color = o.get("color").getAsString();
            if (o.has("extra")) {
                for (JsonElement x : o.getAsJsonArray("extra")) text.method_10852(fromJson(x));
            }
            return text;
        }
    }
}
