/*
 * Shows the online-features menu: a button to the data-sharing screen, a hand-drawn
 * location-sharing row you can click, a hint line, a mobile-notifications button, an account-link
 * button and a back button. Layout stores the row positions in fields, so render and the click
 * handler reuse the same vertical positions. They recompute the horizontal span from the current
 * width with the same formula. The location row and both notification buttons react only when
 * ApiConfig reports sharing on. The account-link button asks LocationApiClient for a URL, opens it
 * on a background thread, and keeps either the URL or a §c-prefixed error in linkUrl; render shows
 * only the error form.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import java.awt.Desktop;
import java.net.URI;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;

import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;

@Environment(EnvType.CLIENT)
public class OnlineFeaturesScreen extends AbstractCompatScreen {

    private final class_437 parent;
    /**
     * Holds the last account-link result: null before or during a request, the URL on success, or
     * a message starting with §c on failure.
     */
    private String        linkUrl   = null;
    private class_4185    koppelAccountBtn;
    private class_4185    mobileNotifyBtn;

    private static final int TITLE_Y  = 14;
    private static final int SEP_Y    = 28;

    /**
     * Vertical positions set during layout and read later by render and the click handler; they
     * stay 0 until layout has run.
     */
    private int locY;
    private int hintY;
    private int koppelY;
    private int linkStatusY;

    public OnlineFeaturesScreen(class_437 parent) {
        super(class_2561.method_43470("Online Features"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int cx     = this.field_22789 / 2;
        // Panel width is 296 px, shrunk to leave 10 px on each side in narrow windows; e.g. width
        // 250 gives fw 230 and left 10.
        int fw     = Math.min(296, this.field_22789 - 20);
        int left   = cx - fw / 2;
        int dataY  = 36;
        locY       = dataY  + 26; // 62
        hintY      = locY   + 16 + 4; // 82
        int mobileY = hintY + 12;  // 94
        // The link button sits 26 px below the notifications button but is pulled up to stay 56 px
        // above the bottom; e.g. height 160 gives min(120, 104) = 104, and the error line then
        // sits at 92.
        koppelY    = Math.min(mobileY + 26, this.field_22790 - 56); // bijv. 120
        linkStatusY = koppelY - 12;

        method_37063(class_4185.method_46430(class_2561.method_43470("Data delen..."),
                b -> field_22787.method_1507(new DataDelenScreen(this)))
                .method_46434(left, dataY, fw, 20).method_46431());

        // Mobiele notificaties — grijs als delen uit staat
        mobileNotifyBtn = class_4185.method_46430(class_2561.method_43470("Mobiele notificaties..."),
                b -> field_22787.method_1507(new MobileNotificationsScreen(this)))
                .method_46434(left, mobileY, fw, 20).method_46431();
        // The enabled state is read from the sharing flag only at layout time.
        mobileNotifyBtn.field_22763 = ApiConfig.get().isSharing();
        method_37063(mobileNotifyBtn);

        // Koppel account knop
        koppelAccountBtn = class_4185.method_46430(class_2561.method_43470("Profiel en notificatie setup"), b -> {
            // Disabling the button first and clearing the old result stop repeated requests and
            // hide a previous error while the request runs.
            b.field_22763 = false;
            linkUrl = null;
            LocationApiClient.requestAccountLink(result -> {
                // Re-enabled in the callback only if sharing is still on.
                b.field_22763 = ApiConfig.get().isSharing();
                if (result.isSuccess()) {
                    linkUrl = result.url;
                    openInBrowser(result.url);
                } else {
                    // The §c prefix is what render tests for before drawing this line in red.
                    linkUrl = "§cFout: " + result.error;
                }
            });
        }).method_46434(left, koppelY, fw, 20).method_46431();
        koppelAccountBtn.field_22763 = ApiConfig.get().isSharing();
        method_37063(koppelAccountBtn);

        method_37063(class_4185.method_46430(class_2561.method_43470("Terug"), b -> method_25419())
                .method_46434(cx - 60, this.field_22790 - 28, 120, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        renderBgCompat(ctx, mouseX, mouseY, delta);

        // Same width formula as layout and the click handler; changing one without the others
        // moves the drawn row away from its hit area.
        int cx   = this.field_22789 / 2;
        int fw   = Math.min(296, this.field_22789 - 20);
        int left = cx - fw / 2;

        ctx.method_27534(this.field_22793, this.field_22785, cx, TITLE_Y, 0xFFFFFF);
        ctx.method_25294(left, SEP_Y, left + fw, SEP_Y + 1, 0x44FFFFFF);

        // ── Locatie delen ─────────────────────────────────────────────────────
        renderLocationRow(ctx, left, fw, locY, mouseX, mouseY);
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("§7Zonder locatie delen zie je alleen jezelf op de map."),
                cx, hintY, 0xFFFFFF);

        // ── "Koppel Account" status ───────────────────────────────────────────
        if (linkUrl != null && linkUrl.startsWith("§c")) {
            ctx.method_27534(this.field_22793, class_2561.method_43470(linkUrl), cx, linkStatusY, 0xFF6666);
        }

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void renderLocationRow(class_332 ctx, int left, int fw, int y, int mx, int my) {
        boolean canToggle = ApiConfig.get().isSharing();
        // Hover uses the same box as the click handler: x inclusive at both edges, y from y up to
        // but not including y + 16, and never while sharing is off.
        boolean hover = canToggle && mx >= left && mx <= left + fw && my >= y && my < y + 16;

        if (hover) ctx.method_25294(left, y, left + fw, y + 16, 0x22FFFFFF);

        int labelColor = canToggle ? 0xCCCCCC : 0x666666;
        ctx.method_27535(this.field_22793, class_2561.method_43470("Locatie delen"), left + 4, y + 4, labelColor);

        class_2561 vText;
        if (!canToggle) {
            vText = class_2561.method_43470("§8[§cUit§8]");
        } else {
            String arrow = hover ? " §7▶" : "";
            class_5250 modeText;
            // Modes 1 and 2 get their own labels; 0 and any other stored value show as off.
            switch (ApiConfig.get().locationSharingMode) {
                case 1 -> modeText = class_2561.method_43470("§8[§aIedereen§8]" + arrow);
                case 2 -> modeText = class_2561.method_43470("§8[§6Vrienden§8]" + arrow);
                default -> modeText = class_2561.method_43470("§8[§cUit§8]" + arrow);
            }
            vText = modeText;
        }
        // Measuring the text lets it be right-aligned 4 px inside the row, so its start moves as
        // the label and the hover arrow change.
        int vw = this.field_22793.method_27525(vText);
        ctx.method_27535(this.field_22793, vText, left + fw - vw - 4, y + 4, 0xFFFFFF);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int fw   = Math.min(296, this.field_22789 - 20);
        int left = this.field_22789 / 2 - fw / 2;
        if (mouseX >= left && mouseX <= left + fw && mouseY >= locY && mouseY < locY + 16
                && ApiConfig.get().isSharing()) {
            // Cycles 0 → 1 → 2 → 0 and saves at once; the modulo also folds a stored value above 2
            // back into range, e.g. 4 becomes 2.
            ApiConfig.get().locationSharingMode = (ApiConfig.get().locationSharingMode + 1) % 3;
            ApiConfig.save();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    /**
     * Runs the platform's open command on a daemon thread, so the screen does not wait on the
     * process and the thread cannot keep the JVM alive.
     */
    private static void openInBrowser(String url) {
        Thread t = new Thread(() -> {
            try {
                // The OS name picks the command: a name containing mac uses open, one containing
                // win uses the rundll32 URL handler, and anything else uses xdg-open.
                String os = System.getProperty("os.name", "").toLowerCase();
                if (os.contains("mac"))      new ProcessBuilder("open", url).start();
                else if (os.contains("win")) new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
                else                         new ProcessBuilder("xdg-open", url).start();
            } catch (Exception e) {
                // If starting the command throws, the AWT desktop browser is tried instead; a
                // failure there is dropped silently.
                try { Desktop.getDesktop().browse(URI.create(url)); } catch (Exception ignored) {}
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
