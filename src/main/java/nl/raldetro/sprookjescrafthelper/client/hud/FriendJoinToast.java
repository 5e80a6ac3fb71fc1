package nl.raldetro.sprookjescrafthelper.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_640;

import nl.raldetro.sprookjescrafthelper.client.compat.HudCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.SkinCompat;
import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;
import nl.raldetro.sprookjescrafthelper.client.online.OnlinePlayer;
import nl.raldetro.sprookjescrafthelper.client.online.PlayerHeadCache;

/**
 * Toast in Minecraft-stijl linksboven, bijvoorbeeld voor vrienden die online
 * komen.
 *
 * Animatie: schuift van boven het scherm naar binnen, blijft staan en vervaagt
 * daarna.
 *
 *   push()           – toast met een eigen icoon
 *   pushWithPlayer() – toast met het hoofd van een speler
 */
@Environment(EnvType.CLIENT)
public class FriendJoinToast {

    // ── Textuur ─────────────────────────────────────────────────────────────

    private static final class_2960 TOAST_BG = IdentifierCompat.of("sprookjescrafthelper", "textures/gui/toast_bg.png");

    // ── Animatietiming (in wereldticks) ─────────────────────────────────────

    private static final int SLIDE_TICKS  = 8;
    /**
     * A toast lasts 8 + 64 + 8 = 80 ticks, about 4 seconds at 20 ticks per second.
     */
    private static final int SHOW_TICKS   = 64;
    private static final int FADE_TICKS   = 8;

    // ── Geometrie ───────────────────────────────────────────────────────────

    private static final int TOAST_W = 160;
    private static final int TOAST_H = 32;
    private static final int HEAD_SIZE = 16;
    private static final int PAD     = 4;

    // ── Kleuren ─────────────────────────────────────────────────────────────

    private static final int COL_GOLD  = 0xFFAA00;
    private static final int COL_WHITE = 0xFFFFFF;
    private static final int COL_HINT  = 0xFFDD44;

    /** headName: naam van de speler wiens hoofd getoond wordt, of null. */
    @Environment(EnvType.CLIENT)
    private record ToastEntry(String line1, String line2, String line3,
                               String headName, class_2960 customIcon) {}

    // ── State ───────────────────────────────────────────────────────────────

    private static final LinkedList<ToastEntry> queue = new LinkedList<>();
    private static ToastEntry current = null;
    private static long startTick = -1;

    public static void register() {
        HudCompat.register(FriendJoinToast::render);
    }

    /** Toont een toast voor elke vriend die online is gekomen. */
    public static void show(List<String> newFriends) {
        for (String name : newFriends)
            enqueue(new ToastEntry("Vriend online!", name, null, name, null));
    }

    /** Zet een toast met titel, ondertitel en icoon in de wachtrij. */
    public static void push(String title, String subtitle, class_2960 icon) {
        enqueue(new ToastEntry(title, subtitle, null, null, icon));
    }

    /** Zet een toast met drie tekstregels en icoon in de wachtrij. */
    public static void push(String title, String subtitle, String hint, class_2960 icon) {
        enqueue(new ToastEntry(title, subtitle, hint, null, icon));
    }

    /**
     * Zet een toast met het hoofd van een speler in de wachtrij.
     *
     * @param title      kop in goud
     * @param subtitle   tweede regel in wit
     * @param hint       derde regel in de hintkleur
     * @param playerName speler wiens hoofd getoond wordt
     */
    public static void pushWithPlayer(String title, String subtitle, String hint, String playerName) {
        enqueue(new ToastEntry(title, subtitle, hint, playerName, null));
    }

    // ── Intern ──────────────────────────────────────────────────────────────

    private static void enqueue(ToastEntry entry) {
        // At most three toasts wait; further ones are dropped silently, not merged or replaced.
        if (queue.size() < 3) queue.add(entry);
        // Starts the new entry at once only when nothing is showing, otherwise render() advances
        // when the current toast ends.
        if (current == null) advance();
    }

    private static void advance() {
        // startTick is set to -1 when no world is loaded; render() then starts the timing once a
        // world is available.
        current = queue.isEmpty() ? null : queue.poll();
        if (current != null) {
            class_310 client = class_310.method_1551();
            startTick = client.field_1687 != null ? client.field_1687.method_8510() : -1;
        }
    }

    private static void render(class_332 ctx, float tickDelta) {
        if (current == null) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        if (startTick < 0) startTick = client.field_1687.method_8510();

        long elapsed      = client.field_1687.method_8510() - startTick;
        int  totalTicks   = SLIDE_TICKS + SHOW_TICKS + FADE_TICKS;
        // Uses strictly greater, so the toast stays on screen during tick 80 itself, fully faded.
        if (elapsed > totalTicks) {
            advance();
            if (current == null) return;
            // The next toast is restarted at elapsed 0 for this frame; advance() has already
            // stored the new startTick.
            elapsed = 0;
        }

        class_327 tr = client.field_1772;

        float slideProgresss = elapsed < SLIDE_TICKS ? (float) elapsed / SLIDE_TICKS : 1f;
        // Moves y from -32 + 2 to 2 over the slide; halfway (elapsed 4) gives y = -14.
        int y = (int) (-TOAST_H * (1f - slideProgresss)) + 2;
        int x = 2;

        float alpha = 1.0F;
        if (elapsed >= SLIDE_TICKS + SHOW_TICKS) {
            alpha = 1.0F - (float)(elapsed - SLIDE_TICKS - SHOW_TICKS) / FADE_TICKS;
        }
        // The clamp keeps alpha in 0..1 when elapsed overshoots between frames.
        alpha = Math.max(0.0F, Math.min(1.0F, alpha));

        // The shader colour must be reset to white afterwards or every later HUD draw inherits
        // this alpha.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        RenderSystem.enableBlend();
        ctx.method_25293(TOAST_BG, x, y, TOAST_W, TOAST_H, 0.0F, 0.0F, TOAST_W, TOAST_H, TOAST_W, TOAST_H);
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // Player heads are shifted 5 pixels right; custom icons are not.
        int headX = x + PAD + (current.headName != null ? 5 : 0);
        int headY = y + 8;
        int textX = headX + HEAD_SIZE + PAD;
        int textRight = x + TOAST_W - PAD;
        int textWidth = textRight - textX;

        // Vertical centering counts only line1 and line2; line3 is drawn below the centered block.
        int lines = 1 + (current.line2 != null ? 1 : 0);
        int blockH = lines * tr.field_2000 + (lines - 1) * 2;
        int textY = y + (TOAST_H - blockH) / 2;

        // A custom icon takes priority over a head; if both are null nothing is drawn in the icon
        // slot.
        class_2960 skin = current.customIcon != null ? current.customIcon : getSkinByName(current.headName);
        if (skin != null) {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
            RenderSystem.enableBlend();
            // Gezicht en daarna de hoedlaag van de skin
            ctx.method_25293(skin, headX, headY, HEAD_SIZE, HEAD_SIZE, 8f, 8f, 8, 8, 64, 64);
            // The second draw at u = 40 overlays the hat layer over the face at u = 8, both 8x8
            // regions of a 64x64 skin.
            ctx.method_25293(skin, headX, headY, HEAD_SIZE, HEAD_SIZE, 40f, 8f, 8, 8, 64, 64);
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        int lineY = textY;
        // Each line is centered horizontally within the space to the right of the icon.
        int lineX = textX + (textWidth - tr.method_1727(current.line1)) / 2;
        ctx.method_25303(tr, current.line1, lineX, lineY, argb(COL_GOLD, 0xFF, alpha));

        if (current.line2 != null) {
            lineY += tr.field_2000 + 2;
            lineX = textX + (textWidth - tr.method_1727(current.line2)) / 2;
            ctx.method_25303(tr, current.line2, lineX, lineY, argb(COL_WHITE, 0xFF, alpha));

            if (current.line3 != null) {
                // The hint line gets 7 pixels spacing instead of 2 to set it apart.
                lineY += tr.field_2000 + 7;
                lineX = textX + (textWidth - tr.method_1727(current.line3)) / 2;
                ctx.method_25303(tr, current.line3, lineX, lineY, argb(COL_HINT, 0xFF, alpha));
            }
        }
    }

    /** Zoekt de skin bij een spelersnaam; valt terug op cache en standaardskin. */
    private static class_2960 getSkinByName(String name) {
        if (name == null) return null;
        class_310 client = class_310.method_1551();
        OnlinePlayer op = ModUserRegistry.findByName(name);
        if (op != null) {
            class_2960 skin = SkinCompat.getSkinTextureForUuid(op.uuid());
            // A found skin is stored by UUID and name so later lookups can fall back to it.
            if (skin != null) { PlayerHeadCache.put(op.uuid(), name, skin); return skin; }
        }
        // Zoek in de spelerslijst van de server
        if (client.method_1562() != null) {
            for (class_640 entry : client.method_1562().method_2880()) {
                // Names are compared case-insensitively against the server's player list.
                if (entry.method_2966().getName().equalsIgnoreCase(name)) {
                    class_2960 skin = SkinCompat.getSkinTextureForUuid(entry.method_2966().getId());
                    if (skin != null) { PlayerHeadCache.put(entry.method_2966().getId(), name, skin); return skin; }
                }
            }
        }
        class_2960 cached = op != null ? PlayerHeadCache.get(op.uuid()) : PlayerHeadCache.getByName(name);
        if (cached != null) return cached;
        // Final fallback is the default skin, keyed by UUID when the player is known.
        return SkinCompat.getDefaultSkinTexture(op != null ? op.uuid() : null);
    }

    private static int argb(int color, int maxAlpha, float alpha) {
        // Masking with 0xFF keeps the alpha byte from spilling into the sign bits.
        int a = ((int)(maxAlpha * alpha)) & 0xFF;
        return (a << 24) | (color & 0xFFFFFF);
    }
}
