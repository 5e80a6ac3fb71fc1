// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.List;

/** An item stack: item, count and NBT (name and lore under "display", damage under "Damage"). */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);
    private final class_1792 item;
    private int count;
    private class_2487 nbt;

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }

    public boolean method_7960() { return item == class_1802.field_8162 || count <= 0; }

    public void method_7939(int count) { this.count = count; }
    public int method_7947() { return count; }

    public class_2487 method_7969() { return nbt; }

    public void method_7980(class_2487 nbt) { this.nbt = nbt; }

    public int method_7919() { return nbt == null ? 0 : nbt.method_10550("Damage"); }

    public void method_7974(int damage) { orCreateNbt().putInt("Damage", Math.max(0, damage)); }

    public int method_7936() { return item.maxDamage(); }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        if (nbt != null) copy.nbt = nbt.copy();
        return copy;
    }

    /** The custom name (display.Name, a JSON text) or else the item's name. */
    public class_2561 method_7964() {
        class_2487 display = nbt == null ? null : nbt.method_10562("display");
        if (display != null && display.method_10545("Name")) {
            // Minecraft removes a Name that fails to parse or parses to null; this stub keeps it.
            try {
                class_2561 name = class_2561.class_2562.method_10877(display.method_10558("Name"));
                if (name != null) return name;
            } catch (Exception ignored) {
                // an unreadable name falls back to the item's name
            }
        }
        return class_2561.method_43470(item.defaultName());
    }

    // Host side: set the custom name and lore as JSON texts, as the server sends them.
    public void setCustomName(class_2561 name) {
        display().putString("Name", class_2561.class_2562.method_10867(name));
    }

    public void setLore(List<class_2561> lines) {
        class_2499 lore = new class_2499();
        for (class_2561 line : lines) lore.add(class_2520.of(class_2561.class_2562.method_10867(line)));
        display().put("Lore", lore);
    }

    private class_2487 orCreateNbt() {
        if (nbt == null) nbt = new class_2487();
        return nbt;
    }

    private class_2487 display() {
        class_2487 root = orCreateNbt();
        if (!root.method_10545("display")) root.put("display", new class_2487());
        return root.method_10562("display");
    }

    @Override
    public String toString() { return count + " " + item; }
}
