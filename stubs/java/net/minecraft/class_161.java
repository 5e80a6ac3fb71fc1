// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An advancement: id, parent, display, criteria and requirement groups, children. */
public class class_161 {
    private final class_2960 id;
    private final class_161 parent;
    private final class_185 display;
    private final Map<String, class_175> criteria;
    private final String[][] requirements;
    public final List<class_161> children = new ArrayList<>();

    /**
     * The rewards and the telemetry flag are dropped here, while the game's advancement keeps
     * them.
     */
    public class_161(class_2960 id, class_161 parent, class_185 display, class_170 rewards,
            Map<String, class_175> criteria, String[][] requirements, boolean sendsTelemetry) {
        this.id = id;
        this.parent = parent;
        this.display = display;
        this.criteria = criteria;
        this.requirements = requirements;
    }

    public class_2960 method_688() { return id; }

    public class_185 method_686() { return display; }

    public Map<String, class_175> method_682() { return criteria; }

    public class_161 method_687() { return parent; }

    /** Number of requirement groups. */
    public int method_683() { return requirements.length; }

    public void method_690(class_161 child) { children.add(child); }
}
