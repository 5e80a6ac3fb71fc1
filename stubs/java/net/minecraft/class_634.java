// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

import host.HostLog;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The connection to the server: tab list, commands sent, tab-list header. */
public class class_634 {
    /** Tab list by player id; the host fills it. */
    public final Map<UUID, class_640> playerList = new LinkedHashMap<>();
    private class_2561 header;

    public class_640 method_2871(UUID id) { return playerList.get(id); }

    public Collection<class_640> method_2880() { return playerList.values(); }

    /** Sends a command (without the slash). */
    public void method_45730(String command) { HostLog.print("COMMAND", command); }

    /** Packets go nowhere here: there is no server; the slot selection is printed. */
    public void method_2883(class_2868 packet) { HostLog.print("PACKET", "select slot " + packet.slot); }

    /** Tab-list header and footer packet: keeps the header. */
    public void method_11105(class_2772 packet) { header = packet.method_11908(); }

    public class_2561 header() { return header; }
}
