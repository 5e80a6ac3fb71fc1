package nl.raldetro.sprookjescrafthelper.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Gedeelde basis voor alle compat-schermen.
 *
 * Subklassen gebruiken de compat-hooks:
 *   - {@code renderBgCompat(ctx, mouseX, mouseY, delta)}
 *   - {@code onScrollCompat(mouseX, mouseY, amount)}
 */
@Environment(EnvType.CLIENT)
public abstract class AbstractCompatScreen extends class_437 {

    /**
     * Height in pixels of one toggle row. renderToggle uses it for both the hover hit box and the
     * highlight fill, so rows laid out with another height will detect hover in the wrong place.
     */
    protected static final int TOGGLE_H = 16;

    protected AbstractCompatScreen(class_2561 title) {
        super(title);
    }

    // ─── Compat-hooks ────────────────────────────────────────────────────────

    /**
     * Tekent de achtergrond van het scherm.
     * Standaard: de standaard achtergrond van het scherm.
     */
    protected void renderBgCompat(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx);
    }

    // Geeft scroll-acties eerst door aan onScrollCompat.
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // The subclass hook gets the scroll first, and returning true stops the event before the
        // superclass handler runs.
        if (onScrollCompat(mouseX, mouseY, amount)) return true;
        return super.method_25401(mouseX, mouseY, amount);
    }

    /** Override dit in subklassen voor scroll-acties. */
    protected boolean onScrollCompat(double mouseX, double mouseY, double amount) {
        return false;
    }

    // ─── Gedeelde helpers ────────────────────────────────────────────────────

    protected void renderToggle(class_332 ctx, String label, boolean value,
                                int left, int fw, int y, int mx, int my) {
        // The horizontal edges are both inclusive but the bottom edge is exclusive, so a pointer
        // at x = left + fw still counts as hover.
        boolean hover = mx >= left && mx <= left + fw && my >= y && my < y + TOGGLE_H;
        if (hover) ctx.method_25294(left, y, left + fw, y + TOGGLE_H, 0x22FFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470(label), left + 4, y + 4, 0xCCCCCC);
        // The value text is right-aligned by subtracting its measured width and a 4-pixel margin.
        // For example, fw 120 and a text width of 20 draw it at left + 96.
        class_2561 vText = class_2561.method_43470(value ? "§aAan" : "§cUit");
        ctx.method_27535(field_22793, vText,
            left + fw - field_22793.method_27525(vText) - 4, y + 4, 0xFFFFFF);
    }
}
