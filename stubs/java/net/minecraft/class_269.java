// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The scoreboard: which team each player is on. */
public class class_269 {
    private final Map<String, class_268> teamOf = new HashMap<>();

    /** Host side: put a player on a team. */
    public void addPlayerToTeam(String player, class_268 team) { teamOf.put(player, team); }

    public class_268 method_1164(String player) { return teamOf.get(player); }
}
