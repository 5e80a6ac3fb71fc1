// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

/** A sound to play: the sound event and its pitch. */
public class class_1109 {
    public final class_3417 sound;
    public final float pitch;

    private class_1109(class_3417 sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** A UI sound. */
    public static class_1109 method_4758(class_3417 sound, float pitch) {
        return new class_1109(sound, pitch);
    }
}
