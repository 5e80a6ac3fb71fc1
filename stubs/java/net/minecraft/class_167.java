// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Progress on one advancement: per-criterion progress and the requirement groups. */
public class class_167 {
    /** Progress of one criterion. */
    public static class Criterion {
        private boolean obtained;

        public boolean method_784() { return obtained; }
    }

    private final Map<String, Criterion> criteria = new LinkedHashMap<>();
    private String[][] requirements = new String[0][];

    public class_167() {}

    public void method_727(Map<String, class_175> criteria, String[][] requirements) {
        this.criteria.keySet().retainAll(criteria.keySet());
        for (String key : criteria.keySet()) this.criteria.putIfAbsent(key, new Criterion());
        this.requirements = requirements;
    }

    /** Marks a criterion obtained; false if unknown or already obtained. */
    public boolean method_743(String name) {
        Criterion c = criteria.get(name);
        if (c == null || c.obtained) return false;
        c.obtained = true;
        return true;
    }

    public Criterion method_737(String name) { return criteria.get(name); }

    /** Done when every requirement group has at least one obtained criterion. */
    public boolean method_740() {
        if (requirements.length == 0) return false;
        for (String[] group : requirements) {
            boolean any = false;
            for (String name : group) {
                Criterion c = criteria.get(name);
                if (c != null && c.obtained) any = true;
            }
            if (!any) return false;
        }
        return true;
    }
}
