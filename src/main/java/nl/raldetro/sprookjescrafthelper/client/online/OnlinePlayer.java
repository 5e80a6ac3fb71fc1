package nl.raldetro.sprookjescrafthelper.client.online;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Immutable snapshot of a tracked mod user.
 * <p>
 * Ride-queue fields ({@code rideName}, {@code rideRemainingTicks}) are null when the player
 * is not in a ride queue. Coordinate fields may also be null.
 *
 * @param server  server key of the player, or {@code null} when unknown
 */
@Environment(EnvType.CLIENT)
public record OnlinePlayer(UUID uuid, String name, Double x, Double z,
                            String rideName, Integer rideRemainingTicks,
                            String server) {

    /** Convenience constructor without queue or server fields. */
    public OnlinePlayer(UUID uuid, String name, Double x, Double z) {
        this(uuid, name, x, z, null, null, null);
    }

    /** Convenience constructor with queue but no server field. */
    public OnlinePlayer(UUID uuid, String name, Double x, Double z,
                        String rideName, Integer rideRemainingTicks) {
        this(uuid, name, x, z, rideName, rideRemainingTicks, null);
    }

    public boolean hasLocation() {
        // Both coordinates must be present; one without the other counts as no location.
        return x != null && z != null;
    }

    /** Returns true if this player is standing in a ride queue. */
    public boolean isOnRide() {
        // Depends only on rideName; rideRemainingTicks can be null while this still returns true.
        return rideName != null;
    }

    /** Returns the remaining ride queue time as {@code "m:ss"}, or null if not queued. */
    public String remainingFormatted() {
        // Zero or negative ticks also give null, even while a ride name is set.
        if (rideRemainingTicks == null || rideRemainingTicks <= 0) return null;
        // Integer division at 20 ticks per second drops part seconds, e.g. 1250 ticks is 62 s,
        // formatted "1:02".
        int totalSec = rideRemainingTicks / 20;
        int min = totalSec / 60;
        int sec = totalSec % 60;
        return min + ":" + String.format("%02d", sec);
    }
}
