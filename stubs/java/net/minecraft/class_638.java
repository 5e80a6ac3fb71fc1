// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/** The client world: the blocks, signs and entities the host was told about, and the time. */
public class class_638 {
    /**
     * Fixed for every dimension; Minecraft reads both from the dimension type.
     */
    private static final int BOTTOM = -64, TOP = 320;
    private static final class_2680 AIR = class_2246.byId("minecraft:air").defaultState();
    public final boolean field_9236 = true;
    public final class_5819 field_9229 = new class_5819();
    private final class_5321 dimension;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final Set<class_1923> loadedChunks = new HashSet<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final class_269 scoreboard = new class_269();
    private long time;

    public class_638(class_2960 dimension) { this.dimension = new class_5321(dimension); }

    /** Random numbers. */
    public static final class class_5819 extends Random {
        public double method_43058() { return nextDouble(); }
    }

    /** The key of this world's dimension. */
    public static final class class_5321 {
        private final class_2960 id;

        class_5321(class_2960 id) { this.id = id; }

        public class_2960 method_29177() { return id; }
    }

    // Host side: time, blocks, signs and entities.
    public void tick() { time++; }

    /** Sets a block; its chunk counts as loaded from then on. Air removes the block. */
    public void setBlock(class_2338 pos, class_2680 state) {
        loadedChunks.add(new class_1923(pos));
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos, state);
    }

    public void setBlockEntity(class_2586 be) { blockEntities.put(be.pos(), be); }

    public void addEntity(class_1297 entity) { entities.add(entity); }

    public void removeEntity(class_1297 entity) { entities.remove(entity); }

    public long method_8510() { return time; }

    public class_5321 method_27983() { return dimension; }

    public class_269 method_8428() { return scoreboard; }

    public int method_31607() { return BOTTOM; }

    public int method_31600() { return TOP; }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }

    public boolean method_8393(int cx, int cz) { return loadedChunks.contains(new class_1923(cx, cz)); }

    public class_2818 method_8497(int cx, int cz) { return new class_2818(this, new class_1923(cx, cz)); }

    /** One above the highest block in the column, or the bottom of the world. */
    int topY(int x, int z) {
        int top = BOTTOM;
        for (class_2338 p : blocks.keySet()) {
            if (p.method_10263() == x && p.method_10260() == z) top = Math.max(top, p.method_10264() + 1);
        }
        return top;
    }

    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_742 p) players.add(p);
        return players;
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (class_1297 e : entities) {
            // Tests the entity's position; Minecraft tests its bounding box against the box.
            if (type.isInstance(e) && box.contains(e.method_23317(), e.method_23318(), e.method_23321())
                    && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /** Particles are not shown here. */
    public void method_8406(class_2398 type, double x, double y, double z, double vx, double vy, double vz) {}
}
