package nl.raldetro.sprookjescrafthelper.client.vendor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_476;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;

/**
 * Scans the player's rugzak (backpack tabs: Items, Hoeden, Eten).
 *
 * This file covers:
 *   • lifecycle (AFTER_INIT / AFTER_RENDER / REMOVE) listeners
 *   • fingerprint-based page scans
 *   • tab auto-navigation by clicking the tab buttons
 *   • page-by-page auto-scrolling via the "Volgende" button
 *   • overlay HUD showing the scan progress
 *   • periodic scan of the player inventory
 */
@Environment(EnvType.CLIENT)
public class RugzakScanner {

    /** Called after every scan page. */
    public static Runnable onScanComplete  = null;
    /** Called once when the rugzak screen closes, then cleared. */
    public static Runnable onRugzakClosed  = null;
    /** Run once on next END_CLIENT_TICK, then cleared. */
    public static Runnable pendingNextTick = null;

    /**
     * When true: after each page scan the scanner clicks "Volgende" or the
     * next incomplete tab, and closes the screen once all tabs are scanned.
     */
    public static boolean autoAdvancePages = false;
    /**
     * When true: as soon as no screen is open, select hotbar slot 8 and use it
     * to open the rugzak. Consume-once: cleared when used or when the rugzak closes.
     */
    public static boolean pendingAutoOpen = false;

    /**
     * Wait after the first slot's item changes before reading the page, so the other slots of the
     * new page have time to arrive; a scan fired on the change itself could read a half-filled
     * page.
     */
    private static final long SCAN_DELAY_MS  = 300L;
    private static final long FLASH_DURATION = 2500L;

    private static class_310               activeClient;
    private static class_476               activeScreen;
    private static String                  lastFingerprint   = "";
    /** time at which a pending page scan fires; < 0 = nothing pending */
    private static long                    pendingScanAt     = -1L;
    /**
     * Only feeds the overlay's two-and-a-half-second "saved" flash; it never gates a scan.
     */
    private static long                    lastScanAt        = -1L;
    /** fires the pending button click after pendingAutoClickAt; < 0 = nothing pending */
    private static long                    pendingAutoClickAt   = -1L;
    /** Slot of the "Volgende" page button to click. */
    private static int                     pendingAutoClickSlot = -1;
    /** When non-null, pendingAutoClickAt clicks the button for this tab instead. */
    private static OwnedItemsRegistry.Tab  pendingAutoClickTab  = null;
    /** < 0 = nothing pending; when elapsed: call activeClient.method_1507(null) to close */
    private static long                    pendingAutoCloseAt   = -1L;

    // ── Inventory auto-scan (every INV_SCAN_INTERVAL ticks) ───────────────────
    private static final int       INV_SCAN_INTERVAL = 60; // ticks
    private static int             tickCounter       = 0;

    // ── Multi-page tab accumulator ─────────────────────────────────────────────
    /** The tab currently being scanned across multiple pages; null if unknown. */
    private static OwnedItemsRegistry.Tab trackedAutoTab  = null;
    /** Per-tab item counts collected over the pages scanned so far. */
    private static final java.util.Map<OwnedItemsRegistry.Tab, java.util.Map<String, Integer>>
        tabScanBuffer = new java.util.HashMap<>();
    /** Tracks the last complete per-tab ID set so removed items can be cleaned up. */
    private static final java.util.Map<OwnedItemsRegistry.Tab, java.util.Set<String>>
        lastCompleteTabScan = new java.util.HashMap<>();

    /** Tabs in the order the auto-advance loop processes them. */
    private static final OwnedItemsRegistry.Tab[] TAB_ORDER = {
        OwnedItemsRegistry.Tab.FOOD,
        OwnedItemsRegistry.Tab.HATS,
        OwnedItemsRegistry.Tab.ITEMS
    };

    // ─── Registration ─────────────────────────────────────────────────────────
    public static void register() {
        // All state is static, so only one rugzak screen is tracked at a time; opening a new one
        // overwrites the previous references and restarts fingerprint and page accumulation.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!WorldContext.isOnSprookjescraft()) return;
            if (!(screen instanceof class_476 container)) return;
            String title = container.method_25440().getString().toLowerCase();
            if (!title.contains("rugzak")) return;

            activeClient = client;
            activeScreen = container;
            // Cleared so that the first non-empty fingerprint on this screen always counts as a
            // change and schedules a scan.
            lastFingerprint = "";
            pendingScanAt = -1L;
            tabScanBuffer.clear();

            // Auto mode: reset tab completion and schedule a click on the
            // first incomplete tab.
            if (autoAdvancePages) {
                // Auto mode rescans every tab from scratch; without this reset the loop would see
                // every tab as done and close at once.
                OwnedItemsRegistry.resetTabCompletion();
                for (OwnedItemsRegistry.Tab t : TAB_ORDER) {
                    if (!OwnedItemsRegistry.isTabComplete(t)) {
                        trackedAutoTab = t;
                        pendingAutoClickTab = t;
                        pendingAutoClickSlot = -1;
                        // The tab click waits 700 ms so the screen's buttons are present before
                        // findTabSlot searches them by name.
                        pendingAutoClickAt = System.currentTimeMillis() + 700L;
                        break;
                    }
                }
            }

            ScreenEvents.afterRender(screen).register(
                (s, context, mouseX, mouseY, tickDelta) ->
                    renderOverlay(client, context, (class_476) s));

            // Only clears state if the closing screen is still the tracked one, so a stale remove
            // callback cannot wipe a newer session.
            ScreenEvents.remove(screen).register(s -> {
                if (activeScreen == s) {
                    activeScreen = null;
                    activeClient = null;
                    pendingScanAt        = -1L;
                    pendingAutoClickAt   = -1L;
                    pendingAutoClickSlot = -1;
                    pendingAutoClickTab  = null;
                    pendingAutoCloseAt   = -1L;
                    // Closing ends every automatic sequence: auto-open and auto-advance are
                    // one-shot and must be set again by the caller.
                    pendingAutoOpen      = false;
                    autoAdvancePages     = false;
                    trackedAutoTab       = null;
                    // The callback is cleared before it runs, so it fires at most once even if it
                    // opens the rugzak again and sets a new callback.
                    Runnable cb = onRugzakClosed;
                    onRugzakClosed = null;
                    if (cb != null) cb.run();
                }
            });
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // ── pending next-tick action ──────────────────────────────────────
            if (pendingNextTick != null) {
                // Cleared before running so a Runnable that schedules another one keeps it for the
                // next tick instead of losing it.
                Runnable r = pendingNextTick;
                pendingNextTick = null;
                r.run();
            }

            // ── auto-open rugzak: select hotbar slot 8 and use it ─────────────
            if (pendingAutoOpen && client.field_1755 == null && client.field_1724 != null) {
                pendingAutoOpen = false;
                // Hotbar index 8 is the ninth, right-most slot; the item there is assumed to open
                // the rugzak.
                client.field_1724.method_31548().field_7545 = 8;
                client.field_1761.method_2919(client.field_1724, class_1268.field_5808);
            }

            // ── fingerprint change → schedule scan after delay ────────────────
            if (activeScreen != null && client.field_1755 == activeScreen) {
                String fp = getFingerprint(activeScreen);
                // An empty fingerprint (empty first slot or no id tag) never schedules a scan, and
                // the same id seen twice schedules only once.
                if (!fp.isEmpty() && !fp.equals(lastFingerprint)) {
                    lastFingerprint = fp;
                    pendingScanAt = System.currentTimeMillis() + SCAN_DELAY_MS;
                }
            }
            // ── execute pending scan ──────────────────────────────────────────
            if (pendingScanAt > 0 && System.currentTimeMillis() >= pendingScanAt) {
                pendingScanAt = -1L;
                if (activeScreen != null) {
                    scanPage(activeClient, activeScreen);
                    lastScanAt = System.currentTimeMillis();
                    if (onScanComplete != null) onScanComplete.run();
                }
            }

            // ── auto-advance: fire pending page-buttons ───────────────────────
            if (pendingAutoClickAt > 0L && System.currentTimeMillis() >= pendingAutoClickAt) {
                pendingAutoClickAt = -1L;
                int savedSlot = pendingAutoClickSlot;
                // Either a tab or a slot is pending, never both: a non-null tab wins and the saved
                // slot is ignored.
                OwnedItemsRegistry.Tab tabToClick = pendingAutoClickTab;
                pendingAutoClickSlot = -1;
                pendingAutoClickTab  = null;

                if (activeScreen != null && activeClient != null
                        && activeClient.field_1724 != null) {
                    class_1707 handler = activeScreen.method_17577();
                    int slotCount = handler.method_17388() * 9;

                    int clickSlot;
                    if (tabToClick != null) {
                        clickSlot = findTabSlot(handler, slotCount, tabToClick);
                        if (clickSlot < 0) System.out.println("[SCH] Tab-slot niet gevonden voor: " + tabToClick);
                    } else {
                        clickSlot = savedSlot;
                    }

                    // A slot outside the container's rows, or -1 for "not found", is never
                    // clicked; the tab scan below is still scheduled.
                    if (clickSlot >= 0 && clickSlot < slotCount) {
                        activeClient.field_1761.method_2906(
                            handler.field_7763, clickSlot, 0,
                            class_1713.field_7790, activeClient.field_1724);
                    }
                    // For tab switches schedule a scan directly so we don't rely
                    // solely on fingerprint detection. Page-scroll clicks
                    // (tabToClick == null) rely on fingerprint only.
                    if (tabToClick != null) {
                        // A tab switch may bring a page whose first item matches the old
                        // fingerprint, so a scan is forced here; the extra 400 ms gives the tab
                        // content time to load.
                        pendingScanAt = System.currentTimeMillis() + SCAN_DELAY_MS + 400L;
                    }
                }
            }

            // ── auto-advance: close screen when navigation was exhausted ──────
            if (pendingAutoCloseAt > 0L && System.currentTimeMillis() >= pendingAutoCloseAt) {
                pendingAutoCloseAt = -1L;
                // Closing through the client fires the REMOVE listener, which resets state and
                // runs onRugzakClosed.
                if (activeClient != null) activeClient.method_1507(null);
            }

            // Auto-scan player inventory every INV_SCAN_INTERVAL ticks
            if (client.field_1724 == null) return;

            // With 60 ticks and the usual 20 ticks per second, the inventory is scanned about
            // every three seconds; the counter halts while there is no player.
            tickCounter++;
            if (tickCounter < INV_SCAN_INTERVAL) return;
            tickCounter = 0;

            scanPlayerInventory(client);
        });
    }

    // ─── Inventory scanning ───────────────────────────────────────────────────
    private static void scanPlayerInventory(class_310 client) {
        if (client.field_1724 == null) return;
        class_1661 inv = client.field_1724.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_7960()) continue;
            class_2487 nbt = ItemNbtCompat.getNbt(stack);
            if (nbt == null || !nbt.method_10545("husk-item-id")) continue;
            String id = nbt.method_10558("husk-item-id");
            if (id.isEmpty()) continue;
            // Inventory items are only added; nothing here removes or counts them, unlike the tab
            // scans.
            OwnedItemsRegistry.addItem(id, OwnedItemsRegistry.buildData(stack, nbt));
        }
    }

    // ─── Fingerprint ──────────────────────────────────────────────────────────

    private static String getFingerprint(class_476 screen) {
        class_1707 handler = screen.method_17577();
        // Only slot 0 is sampled: pages whose first item has the same id produce the same
        // fingerprint, so such a page change is not detected.
        class_1799 probe = handler.method_7611(0).method_7677();
        if (probe.method_7960()) return "";
        class_2487 nbt = ItemNbtCompat.getNbt(probe);
        if (nbt == null) return "";
        // The entry id is preferred over the item id when both are present.
        if (nbt.method_10545("husk-item-entry-id")) return nbt.method_10558("husk-item-entry-id");
        if (nbt.method_10545("husk-item-id"))       return nbt.method_10558("husk-item-id");
        return "";
    }

    // ─── Page scan ────────────────────────────────────────────────────────────

    private static void scanPage(class_310 client, class_476 screen) {
        if (client == null || screen == null) return;
        class_1707 handler = screen.method_17577();
        // Container rows times nine gives the top inventory only, so the player's own slots are
        // never scanned as rugzak content.
        int slotCount = handler.method_17388() * 9;

        OwnedItemsRegistry.Tab activeTab = detectActiveTab(handler, slotCount);
        // When detection fails, fall back to the tab we were previously
        // accumulating so those items are counted under the right tab.
        if (activeTab == null && autoAdvancePages) activeTab = trackedAutoTab;

        boolean hasNext = hasNextPage(handler, slotCount);

        java.util.Map<String, Integer> pageCounts = new java.util.HashMap<>();
        for (int i = 0; i < slotCount; i++) {
            class_1799 stack = handler.method_7611(i).method_7677();
            if (stack.method_7960()) continue;
            class_2487 nbt = ItemNbtCompat.getNbt(stack);
            if (nbt == null || !nbt.method_10545("husk-item-id")) continue;
            String id = nbt.method_10558("husk-item-id");
            if (id.isEmpty()) continue;
            // Counts stacks, not item amounts: two slots with the same id give 2 regardless of
            // stack sizes.
            pageCounts.merge(id, 1, Integer::sum);
            OwnedItemsRegistry.addItem(id, OwnedItemsRegistry.buildData(stack, nbt));
        }
        java.util.Set<String> currentIds = pageCounts.keySet();

        if (activeTab != null) {
            java.util.Map<String, Integer> buf =
                tabScanBuffer.computeIfAbsent(activeTab, k -> new java.util.HashMap<>());
            // Pages are summed into the tab buffer; e.g. 3 hats on page one and 2 of the same on
            // page two give 5.
            pageCounts.forEach((id, n) -> buf.merge(id, n, Integer::sum));
            // A tab counts as complete only on a page with no next button; closing mid-tab leaves
            // the buffer to be cleared at the next open.
            if (!hasNext) {
                // Accumulate: snapshot of all IDs in this tab after merging
                java.util.Set<String> completeSnapshot = buf.keySet();
                // Remove physical-item markers for IDs that were in the last
                // complete scan of this tab but are absent now — item was deleted.
                java.util.Set<String> previous = lastCompleteTabScan.get(activeTab);
                // The first complete scan of a tab after start only records a baseline; removals
                // are detected from the second one on.
                if (previous != null) {
                    // Removed: IDs that were physically owned but disappeared
                    java.util.Set<String> removed = new java.util.HashSet<>(previous);
                    removed.removeAll(completeSnapshot);
                    if (!removed.isEmpty()) {
                        OwnedItemsRegistry.removePhysical(removed);
                        System.out.println("[SCH] " + removed.size() + " item(s) verwijderd na volledige scan van tab: " + activeTab);
                    }
                }
                // Remember this snapshot for future comparisons
                lastCompleteTabScan.put(activeTab, new java.util.HashSet<>(completeSnapshot));
                // Only update aggregate counts after all pages are collected
                OwnedItemsRegistry.updateCounts(buf);
                tabScanBuffer.remove(activeTab);
                OwnedItemsRegistry.markTabComplete(activeTab);
                LocationApiClient.pushOwnedItems();
            }
            // else: page not last — silently accumulate, wait for next page
        }

        System.out.println("[SCH] Rugzak gescand: tab=" + activeTab
            + " volgende=" + hasNext + " items=" + currentIds.size());

        // ── auto-advance: pick next button and schedule a click ───────────────
        if (autoAdvancePages) {
            // If "Volgende" is detected through the slot-53 fallback but no slot has that name, no
            // click is scheduled and auto mode stalls on this page.
            if (hasNext) {
                int nextSlot = findSlotByName(handler, slotCount, "volgende");
                if (nextSlot >= 0) {
                    pendingAutoClickSlot = nextSlot;
                    pendingAutoClickTab  = null;
                    pendingAutoClickAt   = System.currentTimeMillis() + 400L;
                }
            } else if (!OwnedItemsRegistry.isFullyScanned()) {
                // Not all tabs are scanned yet — jump to the next incomplete tab.
                for (OwnedItemsRegistry.Tab t : TAB_ORDER) {
                    if (!OwnedItemsRegistry.isTabComplete(t)) {
                        trackedAutoTab       = t;
                        pendingAutoClickTab  = t;
                        pendingAutoClickSlot = -1;
                        pendingAutoClickAt   = System.currentTimeMillis() + 600L;
                        break;
                    }
                }
            } else {
                // All tabs scanned — close the screen; onRugzakClosed runs on REMOVE.
                pendingAutoCloseAt = System.currentTimeMillis() + 800L;
            }
        }
    }

    /**
     * Returns the active tab by checking which tab-button slot carries the
     * Enchantments marker. Returns null if the active tab cannot be determined.
     */
    private static OwnedItemsRegistry.Tab detectActiveTab(class_1707 handler, int slotCount) {
        // slots 48/49/50 = FOOD/HATS/ITEMS tab buttons
        int[]                        slots = {48, 49, 50};
        // Parallel to slots: index k of one array matches index k of the other.
        OwnedItemsRegistry.Tab[]     tabs  = {OwnedItemsRegistry.Tab.FOOD, OwnedItemsRegistry.Tab.HATS, OwnedItemsRegistry.Tab.ITEMS};
        for (int k = 0; k < slots.length; k++) {
            // Smaller containers without these slots simply give null.
            if (slots[k] >= slotCount) continue;
            class_2487 nbt = ItemNbtCompat.getNbt(handler.method_7611(slots[k]).method_7677());
            if (nbt != null && nbt.method_10545("Enchantments")) return tabs[k];
        }
        return null;
    }

    /**
     * Returns true if there is a next page. Checks for the "Volgende" item
     * at any slot; falls back to the slot-53 CMD=15 check.
     */
    private static boolean hasNextPage(class_1707 handler, int slotCount) {
        if (findSlotByName(handler, slotCount, "volgende") >= 0) return true;
        // Fallback for a next button whose name lacks "volgende": slot 53, the last slot of a
        // six-row container, with model data 15.
        if (53 >= slotCount) return false;
        class_2487 nbt = ItemNbtCompat.getNbt(handler.method_7611(53).method_7677());
        return nbt != null && nbt.method_10550("CustomModelData") == 15;
    }

    /**
     * Finds a slot whose display name contains {@code nameFragment} (case-insensitive).
     * Returns -1 if not found.
     */
    private static int findSlotByName(class_1707 handler, int slotCount, String nameFragment) {
        String needle = nameFragment.toLowerCase();
        for (int i = 0; i < slotCount; i++) {
            class_1799 stack = handler.method_7611(i).method_7677();
            if (stack.method_7960()) continue;
            class_2487 nbt = ItemNbtCompat.getNbt(stack);
            // Skip husk items
            if (nbt != null && nbt.method_10545("husk-item-id")) continue;
            String name = stack.method_7964().getString().toLowerCase();
            if (name.contains(needle)) return i;
        }
        return -1;
    }

    /**
     * Finds the tab-switcher button for {@code targetTab} in the current rugzak
     * by matching its display name against the tab keyword.
     */
    private static int findTabSlot(class_1707 handler, int slotCount, OwnedItemsRegistry.Tab targetTab) {
        // Matching is by substring, so the first non-husk slot whose name contains "items" wins,
        // whatever its purpose.
        String keyword = switch (targetTab) {
            case FOOD  -> "eten";
            case HATS  -> "hoeden";
            case ITEMS -> "items";
        };
        return findSlotByName(handler, slotCount, keyword);
    }

    // ─── Overlay HUD ─────────────────────────────────────────────────────────

    /**
     * Renders the scan-progress overlay at the top of the rugzak screen.
     */
    private static void renderOverlay(class_310 client, class_332 context,
                                       class_476 screen) {
        // Nothing to show once all tabs are complete.
        if (OwnedItemsRegistry.isFullyScanned()) return;

        class_1707 handler = screen.method_17577();
        int slotCount = handler.method_17388() * 9;
        OwnedItemsRegistry.Tab currentTab = detectActiveTab(handler, slotCount);
        boolean hasNext = hasNextPage(handler, slotCount);
        // Drives the spinner versus arrow icon for the current tab.
        boolean scanPending = pendingScanAt > 0L;
        boolean justScanned = lastScanAt > 0
            && (System.currentTimeMillis() - lastScanAt) < FLASH_DURATION;
        int sw = client.method_22683().method_4486();

        // ── Per-tab status bar ─────────────────────────────────────────────
        StringBuilder sb = new StringBuilder("\u00A77Rugzak scannen:  ");
        OwnedItemsRegistry.Tab[] allTabs = OwnedItemsRegistry.Tab.values();
        // Uses the enum's declaration order, which may differ from TAB_ORDER.
        for (int i = 0; i < allTabs.length; i++) {
            OwnedItemsRegistry.Tab tab = allTabs[i];
            if (OwnedItemsRegistry.isTabComplete(tab)) {
                sb.append("\u00A7a\u2713 ").append(tab.displayName);
            } else if (tab == currentTab) {
                sb.append(scanPending ? "\u00A7e\u27F3 " : "\u00A7e\u2192 ").append(tab.displayName);
            } else {
                sb.append("\u00A78").append(tab.displayName);
            }
            if (i < allTabs.length - 1) sb.append("\u00A77  |  ");
        }
        String statusLine = sb.toString();

        // ── Action hint line ───────────────────────────────────────────────
        String hintLine;
        if (autoAdvancePages) {
            hintLine = "\u00A7b\u27F3 Automatisch scannen actief \u2014 even wachten...";
        } else if (justScanned && currentTab != null && OwnedItemsRegistry.isTabComplete(currentTab)) {
            hintLine = "\u00A7a\u2713 Opgeslagen! Ga naar de volgende tab.";
        } else if (justScanned) {
            hintLine = "\u00A7a\u2713 Pagina opgeslagen.";
        } else if (currentTab != null && !OwnedItemsRegistry.isTabComplete(currentTab) && hasNext) {
            hintLine = "\u00A77Klik \u00A7f'Volgende' \u00A77tot de knop verdwijnt \u2014 dan is deze tab klaar.";
        } else if (currentTab != null && !OwnedItemsRegistry.isTabComplete(currentTab) && !hasNext && !scanPending) {
            hintLine = "\u00A77Wacht even, pagina wordt gescand...";
        } else {
            hintLine = "\u00A77Klik op een tab die nog niet groen is.";
        }

        // ── Draw background + text ─────────────────────────────────────────
        int lineH = client.field_1772.field_2000 + 2;
        int pad   = 5;
        int bgH   = lineH * 2 + pad * 2;
        int statusW = client.field_1772.method_27525(class_2561.method_43470(statusLine));
        int hintW   = client.field_1772.method_27525(class_2561.method_43470(hintLine));
        int bgW   = Math.max(statusW, hintW) + pad * 2;
        // Centered horizontally in the scaled window width.
        int bgX   = (sw - bgW) / 2;
        int bgY   = 6;

        // The fill spans one pixel past the box on every side; 0x99 alpha gives a translucent
        // black.
        context.method_25294(bgX - 1, bgY - 1, bgX + bgW + 1, bgY + bgH + 1, 0x99000000);
        context.method_27535(client.field_1772, class_2561.method_43470(statusLine), bgX + pad, bgY + pad,           0xFFFFFFFF);
        context.method_27535(client.field_1772, class_2561.method_43470(hintLine),   bgX + pad, bgY + pad + lineH,  0xFFFFFFFF);
    }

}
