/*
 * Walks the player through setup one step at a time, starting at SetupState's first pending step,
 * or at the final KLAAR page if none is pending. currentStep drives everything: the buttons are
 * rebuilt from it on each step change, and render uses the same string to pick the step text. On
 * the RUGZAK step the wizard works with RugzakScanner through static fields: it closes itself so
 * the scanner can take over, and the scanner's close callback reopens a fresh wizard a tick later.
 * Only Volgende records progress; skipping or closing leaves SetupState as it was.
 */
package nl.raldetro.sprookjescrafthelper.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nl.raldetro.sprookjescrafthelper.client.SprookjescrafthelperClient;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.AbstractCompatScreen;
import nl.raldetro.sprookjescrafthelper.client.config.ApiConfig;
import nl.raldetro.sprookjescrafthelper.client.config.SetupState;
import nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.RugzakScanner;

/**
 * Step-based onboarding wizard for SprookjesCraft Helper.
 *
 * Steps: WELCOME, RUGZAK, MAP, DATA_DELEN, INSPECT, and finally KLAAR.
 *
 * Each step can be navigated forward with "Volgende →" or skipped with "Overslaan".
 * The RUGZAK step additionally requires a rugzak scan ("Volgende →" disabled until done).
 * Completing a step persists it in {@link SetupState} and advances to the next pending step.
 */
@Environment(EnvType.CLIENT)
public class SetupWizardScreen extends AbstractCompatScreen {

    private static final int PANEL_W = 320;
    private static final int PANEL_H = 200;

    private final class_437 parent;
    /**
     * Compared as a string in buildButtons, render and drawStepIndicator; any name render does not
     * list falls through to the finished page.
     */
    private String currentStep;
    /**
     * Enables Volgende on the RUGZAK step; set from the owned-items registry in init and set by
     * the scan-complete callback.
     */
    private boolean rugzakScanned = false;

    private class_4185 btnNext;
    private class_4185 btnSkip;

    public SetupWizardScreen(class_437 parent) {
        super(class_2561.method_43470("Mod Setup"));
        this.parent = parent;
        String pending = SetupState.firstPendingStep();
        // With nothing pending, the wizard opens directly on the final page.
        this.currentStep = pending != null ? pending : "KLAAR";
    }

    // ── init ──────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // init runs each time this screen is shown, so a wizard reopened after a scan picks up the
        // result from the registry.
        rugzakScanned = OwnedItemsRegistry.hasEverBeenScanned();
        buildButtons();
        registerScanCallback();
    }

    @Override public void method_25432() {
        // openRugzakForPlayer sets autoAdvancePages before it closes this screen, so its callbacks
        // survive that close; any other close clears them so they stop pointing at this instance.
        if (!RugzakScanner.autoAdvancePages) {
            RugzakScanner.onScanComplete = null;
            RugzakScanner.onRugzakClosed = null;
        }
    }

    private void openRugzakForPlayer() {
        class_310 mc = field_22787;
        // Copied into locals so that the close callback needs only the client and the parent, not
        // this screen, to build a new wizard.
        class_437 wizardParent = parent;
        RugzakScanner.autoAdvancePages = true;
        RugzakScanner.pendingAutoOpen = true;
        RugzakScanner.onRugzakClosed = () -> {
            if (!SetupState.isComplete()) {
                // The new wizard works out its step and scan flag afresh and is opened through
                // pendingNextTick, not directly inside the callback; if setup is complete by then,
                // nothing reopens.
                RugzakScanner.pendingNextTick = () ->
                        mc.method_1507(new SetupWizardScreen(wizardParent));
            }
        };
        // Closing to the game hands over to the scanner flagged above; the removal override sees
        // autoAdvancePages already set.
        mc.method_1507(null);
    }

    // ── navigation ────────────────────────────────────────────────────────────

    private void advanceStep() {
        SetupState.markStepDone(currentStep);
        // Asks SetupState for the first pending step rather than the next one in a list.
        String next = SetupState.firstPendingStep();
        if (next == null) {
            currentStep = "KLAAR";
        } else {
            currentStep = next;
        }
        // Reset so that a RUGZAK step reached by advancing starts with Volgende disabled until a
        // scan completes.
        rugzakScanned = false;
        // Buttons capture the step when they are built, so they are cleared and rebuilt, and the
        // scan callback is re-registered so it is only live on RUGZAK.
        method_37067(); // clears all widgets
        buildButtons();
        registerScanCallback();
    }

    private void skipAndClose() {
        // Do NOT persist SetupState — skipping is not the same as completing.
        field_22787.method_1507(parent);
    }

    // ── buttons ───────────────────────────────────────────────────────────────

    private void buildButtons() {
        int cx  = field_22789 / 2;
        int cy  = field_22790 / 2;
        // The navigation row sits 28 pixels above the panel's bottom and the step actions 28
        // pixels higher; Overslaan spans cx - 116 to cx - 6, and Volgende spans cx + 6 to cx +
        // 116.
        int bot = cy + PANEL_H / 2 - 28;

        boolean isLast  = "KLAAR".equals(currentStep);
        boolean isRugzak = "RUGZAK".equals(currentStep);
        String nextLabel = isLast ? "Klaar!" : "Volgende →";
        // RUGZAK: "Volgende" stays disabled until the rugzak has been scanned
        boolean nextEnabled = !isRugzak || rugzakScanned;

        btnNext = class_4185.method_46430(class_2561.method_43470(nextLabel), btn -> {
                    if (isLast) {
                        field_22787.method_1507(parent);
                    } else {
                        advanceStep();
                    }
                })
                .method_46434(cx + 6, bot, 110, 20).method_46431();
        // Set after building; on RUGZAK the scan callback turns this flag on directly, without a
        // rebuild.
        btnNext.field_22763 = nextEnabled;

        // The final page has only the Klaar button, which returns to the parent without marking
        // anything.
        if (!isLast) {
            btnSkip = class_4185.method_46430(class_2561.method_43470("Overslaan"), btn -> skipAndClose())
                    .method_46434(cx - 116, bot, 110, 20).method_46431();
            method_37063(btnSkip);
        }
        method_37063(btnNext);

        // Step-specific action buttons (above nav row)
        if (isRugzak && !rugzakScanned) {
            method_37063(class_4185.method_46430(
                    class_2561.method_43470("Rugzak automatisch openen →"),
                    btn -> openRugzakForPlayer())
                    .method_46434(cx - PANEL_W / 2 + 10, bot - 28, PANEL_W - 20, 20).method_46431());
        }

        if ("DATA_DELEN".equals(currentStep)) {
            method_37063(class_4185.method_46430(dataDelenLabel(), btn -> {
                        // Switching off goes through a confirmation screen with this wizard as its
                        // parent; switching on takes effect at once, is saved, and the label is
                        // refreshed in place.
                        if (ApiConfig.get().shareData) {
                            field_22787.method_1507(new ConfirmDataShareDisableScreen(this));
                        } else {
                            ApiConfig.get().shareData = true;
                            ApiConfig.save();
                            LocationApiClient.scheduleDataShareEnable();
                            btn.method_25355(dataDelenLabel());
                        }
                    })
                    .method_46434(cx - PANEL_W / 2 + 10, bot - 28, PANEL_W - 20, 20).method_46431());
        }

        if ("INSPECT".equals(currentStep)) {
            method_37063(class_4185.method_46430(inspectLabel(), btn -> {
                        // Each click flips the setting, saves it and relabels the button; moving
                        // on with Volgende keeps whatever value is set.
                        ApiConfig.get().enableInspect = !ApiConfig.get().enableInspect;
                        ApiConfig.save();
                        btn.method_25355(inspectLabel());
                    })
                    .method_46434(cx - PANEL_W / 2 + 10, bot - 28, PANEL_W - 20, 20).method_46431());
        }
    }

    private void registerScanCallback() {
        if ("RUGZAK".equals(currentStep)) {
            // Captures this instance and updates only the flag and the button; renderRugzak shows
            // the scanned text from the next frame on.
            RugzakScanner.onScanComplete = () -> {
                rugzakScanned = true;
                if (btnNext != null) btnNext.field_22763 = true;
            };
        } else {
            // Cleared on other steps so that a later scan cannot enable a button that belongs to
            // another step.
            RugzakScanner.onScanComplete = null;
        }
    }

    // ── rendering ─────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        renderBgCompat(ctx, mouseX, mouseY, delta);

        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int x  = cx - PANEL_W / 2;
        int y  = cy - PANEL_H / 2;

        drawPanel(ctx, x, y, PANEL_W, PANEL_H);
        drawStepIndicator(ctx, cx, y + 14);

        switch (currentStep) {
            case "WELCOME"     -> renderWelcome(ctx, cx, y);
            case "RUGZAK"      -> renderRugzak(ctx, cx, y);
            case "MAP"         -> renderMap(ctx, cx, y);
            case "DATA_DELEN"  -> renderDataDelen(ctx, cx, y);
            case "INSPECT"     -> renderInspect(ctx, cx, y);
            // Covers KLAAR and any step name this switch does not list.
            default            -> renderKlaar(ctx, cx, y);
        }

        // Widgets are drawn after the panel and text so they appear on top.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void renderWelcome(class_332 ctx, int cx, int y) {
        ctx.method_27534(field_22793, class_2561.method_43470("§e§lWelkom bij SprookjesCraft Helper!"), cx, y + 30, 0xFFFFFF);
        drawWrapped(ctx, cx, y + 50,
                "§7Bedankt voor het installeren van de mod!",
                "§7Loop de eerste configuratiestappen door",
                "§7om je op weg te helpen.",
                "",
                "§7Alle instellingen kun je later aanpassen",
                "§7in het settings menu van de mod.");
    }

    private void renderRugzak(class_332 ctx, int cx, int y) {
        ctx.method_27534(field_22793, class_2561.method_43470("§e§lJe rugzak scannen"), cx, y + 30, 0xFFFFFF);
        if (rugzakScanned) {
            drawWrapped(ctx, cx, y + 50,
                    "§a✓ Rugzak gescand!",
                    "",
                    "§7Klik op §fVolgende §7om verder te gaan.");
        } else {
            drawWrapped(ctx, cx, y + 50,
                    "§7De mod onthoudt welke items je hebt.",
                    "§7Zo zie je in winkels §fen op de kaart",
                    "§fwat je al bezit§7.",
                    "",
                    "§7Klik op de knop hieronder. De mod",
                    "§7opent je rugzak en bladert automatisch",
                    "§7door alle pagina's.");
        }
    }

    private void renderMap(class_332 ctx, int cx, int y) {
        ctx.method_27534(field_22793, class_2561.method_43470("§e§lDe kaart"), cx, y + 30, 0xFFFFFF);
        String mapKey = SprookjescrafthelperClient.openMapKey.method_16007().getString();
        drawWrapped(ctx, cx, y + 50,
                "§7Druk op §e" + mapKey + " §7om de interactieve kaart te openen.",
                "",
                "§7• §fScroll §7om in/uit te zoomen",
                "§7• §fLinker zijbalk §7voor attracties, shows en speeltuinen",
                "§7• §fRechter zijbalk §7voor filter- en weergave-opties");
    }

    private void renderDataDelen(class_332 ctx, int cx, int y) {
        ctx.method_27534(field_22793, class_2561.method_43470("§e§lData delen"), cx, y + 30, 0xFFFFFF);
        drawWrapped(ctx, cx, y + 50,
                "§7Door data delen in te schakelen:",
                "",
                "§7• §fHelp mee §7om verkooppunten en item-",
                "§7  informatie up-to-date te houden",
                "§7• §fZichtbaar §7op de live kaart voor",
                "§7  vrienden of iedereen (ook uit te zetten)",
                "§7• §fPersoonlijk profiel §7met statistieken",
                "§7  en mobiele notificaties via NTFY");
    }

    private void renderInspect(class_332 ctx, int cx, int y) {
        ctx.method_27534(field_22793, class_2561.method_43470("§e§lSpeler inspecteren"), cx, y + 30, 0xFFFFFF);
        String inspectKey = SprookjescrafthelperClient.inspectPlayerKey.method_16007().getString();
        drawWrapped(ctx, cx, y + 50,
                "§7Kijk naar een speler en druk op §e" + inspectKey,
                "§7om zijn huidige items te bekijken.",
                "",
                "§7Zet het uit als je de functie",
                "§7niet wilt gebruiken.");
    }

    private void renderKlaar(class_332 ctx, int cx, int y) {
        ctx.method_27534(field_22793, class_2561.method_43470("§a§lSetup voltooid!"), cx, y + 30, 0xFFFFFF);
        drawWrapped(ctx, cx, y + 50,
                "§7Je bent helemaal klaar.",
                "",
                "§7Neem een kijkje in §eSC Helper Instellingen",
                "§7(via ESC) om alle opties te ontdekken:",
                "§7timers, keybinds, medewerker-instellingen",
                "§7en meer online features zoals locatie-",
                "§7delen en mobiele notificaties.");
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private void drawPanel(class_332 ctx, int x, int y, int w, int h) {
        // The fill is inset by one pixel and the 2-pixel border rectangles overlap it, so the
        // edges stay in the border colour.
        ctx.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1A1A2E);
        ctx.method_25294(x,         y,           x + w,     y + 2,     0xFF5E81F4);
        ctx.method_25294(x,         y + h - 2,   x + w,     y + h,     0xFF5E81F4);
        ctx.method_25294(x,         y,           x + 2,     y + h,     0xFF5E81F4);
        ctx.method_25294(x + w - 2, y,           x + w,     y + h,     0xFF5E81F4);
    }

    private void drawStepIndicator(class_332 ctx, int cx, int dotY) {
        int total = SetupState.ALL_STEPS.length;
        int dotW  = 8;
        int gap   = 12;
        // Row width is total * 20 - 12, with no gap after the last dot; with five steps that is
        // 88, so the dots start at cx - 44 and repeat every 20 pixels.
        int startX = cx - (total * (dotW + gap) - gap) / 2;

        for (int i = 0; i < total; i++) {
            String step = SetupState.ALL_STEPS[i];
            boolean done    = SetupState.isStepDone(step);
            boolean current = step.equals(currentStep);
            // A finished step shows as done even when it is the current one.
            int color = done    ? 0xFF5CB85C
                      : current ? 0xFF5E81F4
                      :           0xFF555555;
            int dotX = startX + i * (dotW + gap);
            ctx.method_25294(dotX, dotY, dotX + dotW, dotY + dotW, color);
        }
    }

    private void drawWrapped(class_332 ctx, int cx, int startY, String... lines) {
        // Lines are centred, not wrapped; each takes the font height plus 2, and an empty string
        // still takes up its row, which gives the blank lines in the step texts.
        int lineH = field_22793.field_2000 + 2;
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].isEmpty()) {
                ctx.method_27534(field_22793, class_2561.method_43470(lines[i]), cx, startY + i * lineH, 0xFFFFFF);
            }
        }
    }

    // ── label helpers ─────────────────────────────────────────────────────────

    private static class_2561 dataDelenLabel() {
        // Read from the config on every call, so relabelling after a click shows the new value.
        boolean on = ApiConfig.get().shareData;
        return class_2561.method_43470("Data delen: " + (on ? "§aAan" : "§cUit"));
    }

    private static class_2561 inspectLabel() {
        boolean on = ApiConfig.get().enableInspect;
        return class_2561.method_43470("Speler inspecteren: " + (on ? "§aAan" : "§cUit"));
    }

    // ── input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25421() { return false; }

    /**
     * Escape ends up here too and returns to the parent.
     */
    @Override
    public void method_25419() {
        // Closing without completing — do NOT persist SetupState.
        skipAndClose();
    }
}
