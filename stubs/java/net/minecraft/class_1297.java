// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.UUID;

/** An entity: position, rotation, id, name and vehicle; the host moves and mounts it. */
public class class_1297 {
    private final class_1299 type;
    private final class_638 world;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yaw;
    private class_2561 customName;
    private class_1297 vehicle;
    public boolean customNameVisible, invisible, noGravity;
    public float height = 1.8f;

    public class_1297(class_1299 type, class_638 world) {
        this.type = type;
        this.world = world;
    }

    /** Entity type, as the entity registry knows it. */
    public static final class class_1299 {
        private final String id;

        public class_1299(String id) { this.id = id; }

        public String id() { return id; }

        @Override
        public String toString() { return id; }
    }

    // Host side: move, turn, name and mount.
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void setYaw(float yaw) { this.yaw = yaw; }

    public void setCustomName(class_2561 name) { customName = name; }

    public void startRiding(class_1297 vehicle) { this.vehicle = vehicle; }

    public void stopRiding() { vehicle = null; }

    public class_1299 method_5864() { return type; }

    public class_638 method_37908() { return world; }

    public UUID method_5667() { return uuid; }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public class_243 method_19538() { return new class_243(x, y, z); }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public class_1923 method_31476() { return new class_1923(method_24515()); }

    public float method_36454() { return yaw; }

    /** Yaw at a partial tick; no interpolation here. */
    public float method_5705(float tickDelta) { return yaw; }

    public double method_5649(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Every entity reports 1.8 unless the host sets height; Minecraft takes height from the entity
     * type's dimensions.
     */
    public float method_17682() { return height; }

    public class_2561 method_5477() {
        // Without a custom name this gives the raw type id as literal text, where Minecraft gives
        // the type's translated name.
        return customName != null ? customName : class_2561.method_43470(type.id());
    }

    public class_2561 method_5797() { return customName; }

    public boolean method_16914() { return customName != null; }

    public boolean method_5807() { return customNameVisible; }

    public boolean method_5767() { return invisible; }

    public boolean method_5740() { return noGravity; }

    public class_1297 method_5854() { return vehicle; }

    public boolean method_5765() { return vehicle != null; }
}
