/*
 * Draws a full-screen map of cached terrain colours with park markers, two slide-in side panels
 * and hover tooltips, and turns mouse input into panning, zooming, warping and navigation targets.
 * rebuildTexture samples MapTileCache into a fixed 512×512 image and records the view centre it
 * was built at. Each frame, render draws that image offset by how far centerX/centerZ have moved
 * since, so a drag only shifts the picture; the costly resampling runs on release, zoom, sidebar
 * jumps or cache changes. Render stores the hovered marker in the currentlyHovered* fields, and
 * the click handler acts on those values from the last frame. Left clicks on markers are queued in
 * pendingClickAction and run on release only if the pointer moved at most 8 px, while panel open
 * states and marker filters are static and are saved to a twelve-line preferences file on close.
 */
package nl.raldetro.sprookjescrafthelper.client.map;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_333;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import nl.raldetro.sprookjescrafthelper.client.WorldContext;
import nl.raldetro.sprookjescrafthelper.client.api.LocationApiClient;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkBookingTracker;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkEntry;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkIcons;
import nl.raldetro.sprookjescrafthelper.client.bosrijk.BosrijkRegistry;
import nl.raldetro.sprookjescrafthelper.client.compat.IdentifierCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.ItemNbtCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.SkinCompat;
import nl.raldetro.sprookjescrafthelper.client.compat.TextCompat;
import nl.raldetro.sprookjescrafthelper.client.config.ConfigManager;
import nl.raldetro.sprookjescrafthelper.client.config.RideEntry;
import nl.raldetro.sprookjescrafthelper.client.config.RoutePoint;
import nl.raldetro.sprookjescrafthelper.client.config.TriggerPos;
import nl.raldetro.sprookjescrafthelper.client.config.WarpEntry;
import nl.raldetro.sprookjescrafthelper.client.friends.FriendsTracker;
import nl.raldetro.sprookjescrafthelper.client.hud.PlayerItemPreviewOverlay;
import nl.raldetro.sprookjescrafthelper.client.hud.RideIcons;
import nl.raldetro.sprookjescrafthelper.client.online.ModUserRegistry;
import nl.raldetro.sprookjescrafthelper.client.online.OnlinePlayer;
import nl.raldetro.sprookjescrafthelper.client.online.PlayerHeadCache;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundEntry;
import nl.raldetro.sprookjescrafthelper.client.playground.PlaygroundRegistry;
import nl.raldetro.sprookjescrafthelper.client.show.ShowEntry;
import nl.raldetro.sprookjescrafthelper.client.show.ShowRegistry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosEntry;
import nl.raldetro.sprookjescrafthelper.client.sprookjesbos.SprookjesbosRegistry;
import nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager;
import nl.raldetro.sprookjescrafthelper.client.tracker.RideTracker;
import nl.raldetro.sprookjescrafthelper.client.tracker.SessionTracker;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntEntry;
import nl.raldetro.sprookjescrafthelper.client.twinkelpunt.TwinkelpuntRegistry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorEntry;
import nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry;
import nl.raldetro.sprookjescrafthelper.client.warp.WarpRegistry;

/**
 * Full-screen interactive map that renders cached terrain color data as a live
 * GPU texture, rebuilt when new chunks are cached or the view changes.
 * Pan with left-drag, zoom with scroll wheel, close with ESC or M.
 */
@Environment(EnvType.CLIENT)
public class MapScreen extends class_437 {

    /**
     * Side length in pixels of both the backing image and the on-screen map square; worldToPixel
     * measures from IMG / 2 = 256 and rebuildTexture samples IMG × IMG pixels.
     */
    private static final int IMG = 512;
    /**
     * Bounds for zoom, enforced by the scroll handler; zoom is pixels per block, so at 1.0 one
     * pixel covers one block and at 16.0 one block spans 16 pixels.
     */
    private static final double ZOOM_MIN = 1.0;
    private static final double ZOOM_MAX = 16.0;

    // World position of the image center
    private double centerX;
    /**
     * Together with centerX this is the view centre in world blocks; drags, sidebar jumps and the
     * player-moved check in render rewrite it, and worldToPixel measures every marker from it.
     */
    private double centerZ;
    // World position the current texture was built at (for shift calculation)
    private double textureCenterX;
    /**
     * Written only by rebuildTexture; render multiplies the gap between the view centre and these
     * values by zoom to offset the stale image, e.g. zoom 2 and a centre 10 blocks higher in X
     * draws the image 20 px to the left.
     */
    private double textureCenterZ;
    private double zoom = 2.0; // blocks-per-pixel = 1/zoom
    /**
     * True from a left press on the map until its release; while set, render skips texture
     * rebuilds and the drag handler moves the view.
     */
    private boolean dragging = false;
    /**
     * View centre when the press began; the drag handler places the centre from this start point
     * plus the whole cursor offset, instead of adding up per-event deltas.
     */
    private double dragStartX = 0;
    private double dragStartZ = 0;
    /**
     * Cursor position at press time, the origin for both the pan offset and dragDistanceSq.
     */
    private double dragMouseX = 0;
    private double dragMouseY = 0;
    /** Distance² moved since drag started — used to classify a release as click vs drag */
    private double dragDistanceSq = 0;
    /** Drags smaller than this² threshold are treated as clicks, not panning */
    private static final double CLICK_MAX_DRAG_SQ = 8.0 * 8.0; // 8px dead-zone
    /** Queued action to run on mouse-release if no drag occurred (click-to-warp) */
    private Runnable pendingClickAction = null;

    /**
     * Texture object made from mapImage on the first rebuild and registered under MAP_TEXTURE_ID;
     * later rebuilds refresh it in place, and closing the screen closes it and clears both fields.
     */
    private class_1043 mapTexture;
    /**
     * IMG × IMG pixel buffer reused across rebuilds; every rebuild overwrites every pixel, so
     * nothing from an earlier view survives.
     */
    private class_1011 mapImage;
    /**
     * Key under which mapTexture is registered and by which render draws it; both places must use
     * this same id.
     */
    private static final class_2960 MAP_TEXTURE_ID =
            IdentifierCompat.of("sprookjescrafthelper", "map_view");

    // Sentinel values to force a rebuild on first render
    private int lastRebuildPlayerX = Integer.MIN_VALUE;
    /**
     * Player block X/Z at the last rebuild; render recentres and rebuilds once the player is more
     * than 16 blocks from this on either axis.
     */
    private int lastRebuildPlayerZ = Integer.MIN_VALUE;

    /**
     * Sheet whose slices (u 0, 2 and 198; v 66 or 86) back every sidebar and filter row.
     */
    private static final class_2960 WIDGETS =
            IdentifierCompat.of("minecraft", "textures/gui/widgets.png");

    // ── Sidebar ───────────────────────────────────────────────────
    private static final int SIDEBAR_W              = 120;
    /**
     * Height of every sidebar row, category separators included; drawing, click mapping and the
     * scroll limit all step by this value and must stay in step.
     */
    private static final int SIDEBAR_ENTRY_H        = 20;
    /**
     * Size of the narrow pull tabs drawn beside the sidebar and the filter panel on narrow
     * screens.
     */
    private static final int TAB_W                  = 14;
    private static final int TAB_H                  = 40;
    /**
     * Value of field_22789 at and above which both panels sit beside the map for good and their
     * tabs disappear; below it they overlay the map and slide in and out.
     */
    private static final int WIDE_THRESHOLD         = 800;
    /**
     * Width of the filter panel; its rows are FILTER_ENTRY_H tall and, in both drawing and the
     * click handler, start 22 px from the top.
     */
    private static final int FILTER_W               = 130;
    private static final int FILTER_ENTRY_H         = 22;

    /**
     * Pixels scrolled in the sidebar list, clamped to 0..maxScroll by the scroll handler and reset
     * to 0 whenever the active tab changes.
     */
    private int sidebarScroll = 0;
    /**
     * Static, so the choice survives closing and reopening the screen within a run; it is also the
     * first line of the preferences file.
     */
    private static boolean sidebarOpen = true;
    /**
     * Only matters on narrow screens, where it decides whether the filter panel slides in; stored
     * as the third preference line.
     */
    private static boolean filterOpen  = false;
    /** Per-category visibility filters for map markers. Persisted in the UI preferences file. */
    private static boolean showVendors      = true;
    /**
     * Each of these flags is toggled by one filter row and hides both drawing and hover testing of
     * its category, except that the navigation-target ride, vendor or twinkelpunt stays drawn.
     */
    private static boolean showAttractions  = true;
    private static boolean showTwinkelpunten = true;
    private static boolean showShows        = true;
    private static boolean showPlaygrounds  = true;
    private static boolean showWarps        = true;
    /**
     * Governs the heads of other users and their tooltip, since hoveredOnlinePlayer is only
     * searched while this is on.
     */
    private static boolean showOnlineUsers  = true;
    private static boolean showBosrijk      = true;
    private static boolean showSprookjesbos = true;
    /** Which sidebar tab is shown. 0 = Attracties, 1 = Sprookjesbos, 2 = Vrienden, 3 = Bosrijk. */
    private static int sidebarActiveTab = 0;

    /**
     * Vendor marker under the cursor in the last frame; the click handler uses it for right-click
     * navigation and to queue opening the inventory panel.
     */
    private VendorEntry       currentlyHoveredVendor       = null;
    /** Vendor whose inventory panel is open (click on map marker). */
    private VendorEntry           expandedVendor          = null;
    /** Twinkelpunt currently under the cursor (null if none). */
    private TwinkelpuntEntry      currentlyHoveredTwinkelpunt = null;
    // Popup panel geometry — set each frame while panel is visible
    private int expandedPanelX, expandedPanelY, expandedPanelW, expandedPanelH;
    /** Item currently hovered inside the panel (null if cursor is on empty slot). */
    private VendorEntry.VendorItem hoveredPanelItem = null;
    /** Ride whose stats popup is open. */
    private RideEntry             expandedRide        = null;
    // Ride popup geometry — set each frame while the panel is open
    private int expandedRidePanelX, expandedRidePanelY, expandedRidePanelW, expandedRidePanelH;
    /** Reset to −1 each frame the ride panel is drawn. */
    private int expandedRideNavY = -1;
    /** Ride currently hovered on the map (null if none). */
    private RideEntry             currentlyHoveredRide = null;
    /** Show currently hovered on the map (null if none). */
    private ShowEntry             currentlyHoveredShow = null;
    /** Playground currently hovered on the map (null if none). */
    private PlaygroundEntry       currentlyHoveredPlayground = null;
    /** Warp currently hovered on the map (null if none). */
    private WarpEntry             currentlyHoveredWarp = null;
    /** Bosrijk cottage currently hovered on the map (null if none). */
    private BosrijkEntry          currentlyHoveredBosrijk = null;
    /** Sprookjesbos signpost currently hovered on the map (null if none). */
    private SprookjesbosEntry     currentlyHoveredSprookje = null;
    /** Horizontal slide offset in pixels: 0 = fully visible, otherwise shifted off-screen. Animated each frame. */
    private float sidebarAnimOffset = 0;
    /**
     * Filter-panel counterpart of sidebarAnimOffset, but positive: when shut it equals field_22789
     * minus the panel's open X, which puts the panel's left edge exactly at field_22789.
     */
    private float filterAnimOffset  = 0;

    /** Status tooltip for the hovered friends-tab entry (null = none). Drawn atop everything else. */
    private String hoveredFriendTooltip       = null;
    /** Tooltip string for the sidebar entry the mouse is currently hovering (null = none). Drawn atop everything else. */
    private String hoveredSidebarEntryTooltip = null;
    /** Online player currently hovered on the map (null if none). */
    private OnlinePlayer currentlyHoveredOnlinePlayer = null;

    // ── Persistent UI preferences ─────────────────────────────────
    private static final Path PREFS_FILE = FabricLoader.getInstance()
            .getConfigDir().resolve("sprookjescrafthelper/ui_prefs.txt");

    // =============================================================
    //  Helpers for responsive layout
    // =============================================================

    private boolean isWideScreen() { return field_22789 >= WIDE_THRESHOLD; }

    /** Left edge X of sidebar at open (animOffset = 0). */
    private int sidebarBaseX(int mapLeft) {
        // Wide screens put the 120 px panel 4 px left of the map; e.g. field_22789 = 800 gives
        // mapLeft 144 and a panel spanning 20..140. Narrow screens lay it over the map's left
        // edge, never closer than 2 px to the screen edge.
        return isWideScreen() ? mapLeft - SIDEBAR_W - 4 : Math.max(2, mapLeft + 2);
    }

    /** Left edge X of filter panel at open (animOffset = 0). */
    private int filterBaseX(int mapLeft) {
        // Wide screens start the panel 4 px right of the map (660..790 for width 800); narrow
        // screens right-align it 2 px inside the map's right edge or the screen edge, whichever is
        // further left.
        return isWideScreen()
                ? mapLeft + IMG + 4
                : Math.min(field_22789 - 2, mapLeft + IMG - 2) - FILTER_W;
    }

    public MapScreen() {
        super(class_333.field_18967);
    }

    /**
     * Set-up step: centres the view on the player, restores the saved preferences, places the
     * slide-in panels directly at their resting offsets and builds the first texture, so the first
     * frame already has an image to draw.
     */
    @Override
    protected void method_25426() {
        assert field_22787 != null;
        // Without a player the centre keeps its default of 0, 0.
        if (field_22787.field_1724 != null) {
            centerX = field_22787.field_1724.method_23317();
            centerZ = field_22787.field_1724.method_23321();
        }
        // Load persisted UI preferences
        try {
            // A missing file keeps the static defaults; any read or parse failure is swallowed,
            // keeping whatever values were applied before it.
            if (Files.exists(PREFS_FILE)) {
                // One value per line in a fixed order; trimming the whole text first means a
                // trailing newline does not add an empty entry, and missing trailing lines fall
                // back to the defaults, so shorter files still load.
                String[] lines = Files.readString(PREFS_FILE).trim().split("\\n");
                // Boolean.parseBoolean gives false for anything but a case-insensitive "true", so
                // a garbled line switches its flag off rather than throwing.
                sidebarOpen       = lines.length > 0 ? Boolean.parseBoolean(lines[0].trim()) : true;
                showVendors       = lines.length > 1 ? Boolean.parseBoolean(lines[1].trim()) : true;
                filterOpen        = lines.length > 2 ? Boolean.parseBoolean(lines[2].trim()) : false;
                showAttractions   = lines.length > 3 ? Boolean.parseBoolean(lines[3].trim()) : true;
                showTwinkelpunten = lines.length > 4 ? Boolean.parseBoolean(lines[4].trim()) : true;
                showShows         = lines.length > 5 ? Boolean.parseBoolean(lines[5].trim()) : true;
                // Tab index stored as int; a boolean value is read as 1/0
                if (lines.length > 6) {
                    // Non-numeric text falls back to boolean parsing: "true" becomes 1 and
                    // anything else 0.
                    try { sidebarActiveTab = Integer.parseInt(lines[6].trim()); }
                    catch (NumberFormatException ignored) {
                        sidebarActiveTab = Boolean.parseBoolean(lines[6].trim()) ? 1 : 0;
                    }
                }
                showPlaygrounds   = lines.length > 7  ? Boolean.parseBoolean(lines[7].trim())  : true;
                showWarps         = lines.length > 8  ? Boolean.parseBoolean(lines[8].trim())  : true;
                showOnlineUsers   = lines.length > 9  ? Boolean.parseBoolean(lines[9].trim())  : true;
                showBosrijk       = lines.length > 10 ? Boolean.parseBoolean(lines[10].trim()) : true;
                // After this, a stored 1 or 2 becomes 0, 3 becomes 2 and 4 becomes 3; 0 and any
                // other number keep their value.
                showSprookjesbos  = lines.length > 11 ? Boolean.parseBoolean(lines[11].trim()) : true;
                // Remap stored tab indices
                if (sidebarActiveTab >= 1 && sidebarActiveTab <= 2) sidebarActiveTab = 0;
                else if (sidebarActiveTab == 3) sidebarActiveTab = 2;
                else if (sidebarActiveTab == 4) sidebarActiveTab = 3;
            }
        } catch (Exception ignored) {}
        // Initialize animation offsets based on persisted open state
        int initMapLeft         = (field_22789 - IMG) / 2;
        // Same centring as render, so the starting offsets match the first frame's layout.
        int initSidebarBaseX    = sidebarBaseX(initMapLeft);
        int initFilterBaseLeft  = filterBaseX(initMapLeft);
        // A shut panel on a narrow screen starts fully off-screen, with no slide on the first
        // frame: the sidebar offset -(base + 120) puts its right edge at x 0, the filter offset
        // puts its left edge at field_22789. Wide screens start at 0 because they ignore the open
        // flags.
        sidebarAnimOffset = (!sidebarOpen && !isWideScreen())
                ? -(initSidebarBaseX + SIDEBAR_W) : 0;
        filterAnimOffset  = (!filterOpen  && !isWideScreen())
                ? (field_22789 - initFilterBaseLeft) : 0;
        // Builds the first image now so render has a texture on its very first frame.
        rebuildTexture();
    }

    public boolean method_25421() { return false; }

    /**
     * Per-frame pass: refresh the texture if needed, draw terrain, player heads and markers,
     * compute hover state into the currentlyHovered* fields, draw the panels and HUD, then
     * tooltips and popups. Hover must be settled here because the click handler reads it
     * afterwards.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // field_22787 is read throughout; the assert only fires with assertions enabled.
        assert field_22787 != null;

        // Rebuild texture when terrain data is dirty or player has moved far from the last rebuild position
        if (!dragging && field_22787.field_1724 != null) {
            // Player block coordinates, truncated toward zero, compared with the position saved by
            // the last rebuild.
            int ppx = (int) field_22787.field_1724.method_23317();
            int ppz = (int) field_22787.field_1724.method_23321();
            // A dirty cache takes priority over the distance check, and at most one rebuild
            // happens per frame; the flag is cleared before the image is resampled from the cache.
            if (MapTileCache.isDirty()) {
                MapTileCache.clearDirty();
                rebuildTexture();
            } else if (Math.abs(ppx - lastRebuildPlayerX) > 16 || Math.abs(ppz - lastRebuildPlayerZ) > 16) {
                // Snap to player position so view recenters, then generate new tiles
                centerX = field_22787.field_1724.method_23317();
                // Recentring drops any manual pan: after dragging away, walking 17 blocks from
                // where the last rebuild saw the player snaps the view back onto them.
                centerZ = field_22787.field_1724.method_23321();
                rebuildTexture();
            }
        }

        // Dims the whole screen behind the map with translucent black (alpha 0xCC).
        context.method_25294(0, 0, field_22789, field_22790, 0xCC000000);

        int mapLeft = (field_22789 - IMG) / 2;
        // The map square is centred on the screen; every marker position is mapLeft/mapTop plus a
        // worldToPixel result.
        int mapTop = (field_22790 - IMG) / 2;

        // Draw the cached map texture, shifted by how far the view center moved since it was built.
        int shiftX = (int) Math.round((centerX - textureCenterX) * zoom);
        // Pixel offset of the current view from the image's build centre; zero right after a
        // rebuild and growing while dragging, e.g. zoom 4 and a centre 5 blocks higher in Z gives
        // shiftY 20.
        int shiftY = (int) Math.round((centerZ - textureCenterZ) * zoom);
        if (mapTexture != null) {
            // Same scissor call the sidebar uses, limited to the map square, so the offset image
            // cannot spill past it; method_44380 ends it.
            context.method_44379(mapLeft, mapTop, mapLeft + IMG, mapTop + IMG);
            RenderSystem.setShader(class_757::method_34542);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            // Image drawn at its build position minus the shift, so a view centre moved to higher
            // X slides the picture left; the strip it uncovers stays empty until the release
            // rebuild.
            context.method_25290(MAP_TEXTURE_ID, mapLeft - shiftX, mapTop - shiftY, 0, 0, IMG, IMG, IMG, IMG);
            RenderSystem.disableBlend();
            context.method_44380();
        }

        // Border
        context.method_49601(mapLeft - 1, mapTop - 1, IMG + 2, IMG + 2, 0xFF888888);

        // ── Player head, rotated by yaw ────────────────
        boolean playerHovered = false;
        if (field_22787.field_1724 != null) {
            int[] p = worldToPixel(field_22787.field_1724.method_23317(), field_22787.field_1724.method_23321());
            // Own position through the same mapping as markers; no clip is applied, so the head
            // can sit outside the map square when the view is panned away.
            int px = mapLeft + p[0], py = mapTop + p[1];
            final int HEAD = 8;
            // hx/hy are the unrotated top-left corner of the 8 px head, used only for the hover
            // test below.
            int hx = px - HEAD / 2, hy = py - HEAD / 2;
            // Own skin comes straight from SkinCompat each frame, without PlayerHeadCache.
            class_2960 skin = SkinCompat.getSkinTexture(field_22787.field_1724);
            // Draw coordinates relative to the translated head centre, so the rotation pivots
            // around the middle of the head.
            int hcx = -(HEAD / 2), hcy = -(HEAD / 2);
            context.method_51448().method_22903();
            // Translate to head center and rotate by yaw
            context.method_51448().method_46416(px, py, 0);
            // Interpolated yaw plus 180° drives the rotation, so the head turns smoothly between
            // ticks.
            context.method_51448().method_22907(
                class_7833.field_40718.rotationDegrees(field_22787.field_1724.method_5705(delta) + 180F));
            // White outline behind the head
            context.method_25294(hcx - 1, hcy - 1, hcx + HEAD + 1, hcy + HEAD + 1, 0xFFFFFFFF);
            // Colour reset to opaque white so the skin is not tinted by an earlier draw.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            // Face layer (base head)
            context.method_25293(skin, hcx, hcy, HEAD, HEAD, 8, 8, 8, 8, 64, 64);
            // Overlay layer
            context.method_25293(skin, hcx, hcy, HEAD, HEAD, 40, 8, 8, 8, 64, 64);
            RenderSystem.disableBlend();
            context.method_51448().method_22909();
            // Own icon hover state (ignored while a vendor panel is open)
            playerHovered = expandedVendor == null
                    && mouseX >= hx && mouseX < hx + HEAD && mouseY >= hy && mouseY < hy + HEAD;
        }

        // ── Online mod users ───────────────────────────────────────────
        OnlinePlayer hoveredOnlinePlayer = null;
        // Starts just above the 64 px² limit so the first head within 8 px is taken and closer
        // ones replace it.
        double onlineHovDistSq = 65.0;
        if (showOnlineUsers) {
            final int OHEAD = 6;
            for (OnlinePlayer op : ModUserRegistry.getAll()) {
                // Players without a location are skipped, as is the local player by UUID.
                if (!op.hasLocation()) continue;
                if (field_22787.field_1724 != null && op.uuid().equals(field_22787.field_1724.method_5667())) continue;
                // A freshly resolved skin is cached for later frames; when none resolves, the
                // cached one stands in, and with neither the head is skipped.
                class_2960 opSkin = SkinCompat.getSkinTextureForUuid(op.uuid());
                if (opSkin != null) PlayerHeadCache.put(op.uuid(), op.name(), opSkin);
                else opSkin = PlayerHeadCache.get(op.uuid());
                if (opSkin == null) continue;
                int[] opPx = worldToPixel(op.x(), op.z());
                // Other heads are 6 px, placed by their top-left corner, and are not rotated.
                int ohx = mapLeft + opPx[0] - OHEAD / 2, ohy = mapTop + opPx[1] - OHEAD / 2;
                boolean isTracked = op.uuid().equals(NavigationManager.getTrackedPlayerUuid());
                // Cyan outline and label mark the player NavigationManager is tracking; everyone
                // else gets gold.
                int outlineColor = isTracked ? 0xFF00EEFF : 0xFFFFD700;
                context.method_25294(ohx - 1, ohy - 1, ohx + OHEAD + 1, ohy + OHEAD + 1, outlineColor);
                RenderSystem.setShaderColor(1, 1, 1, 1);
                RenderSystem.enableBlend();
                context.method_25293(opSkin, ohx, ohy, OHEAD, OHEAD, 8, 8, 8, 8, 64, 64);
                context.method_25293(opSkin, ohx, ohy, OHEAD, OHEAD, 40, 8, 8, 8, 64, 64);
                RenderSystem.disableBlend();
                if (zoom >= 1.0)
                    context.method_27535(field_22787.field_1772,
                            class_2561.method_43470((isTracked ? "§b▶ " : "§f") + op.name()),
                            ohx + OHEAD + 2, ohy, isTracked ? 0xFF00EEFF : 0xFFFFFFFF);
                // Distance is measured to the head centre; the nearest head within 8 px wins.
                double odx = mouseX - (ohx + OHEAD / 2.0), ody = mouseY - (ohy + OHEAD / 2.0);
                double odistSq = odx * odx + ody * ody;
                if (odistSq <= 64 && odistSq < onlineHovDistSq) {
                    hoveredOnlinePlayer = op;
                    onlineHovDistSq = odistSq;
                }
            }
        }

        // Determine current context once — used for filtering all markers
        boolean inPark           = WorldContext.isPark();
        // Marker world names go through markerDimension and are compared case-insensitively with
        // this; when it is null, no marker is filtered by world.
        String  currentDim       = WorldContext.getUploadDimension(); // normalized, e.g. "park"
        // Current navigation target, used to keep the matching ride and vendor visible while their
        // filters are off.
        RideEntry navTarget      = NavigationManager.getTarget();

        // Find nav-target vendor (looked up by name) — shown even when the vendor filter is off
        VendorEntry navVendor = null;
        // The vendor is matched to the target by case-insensitive name; the first match in
        // registry order wins.
        if (navTarget != null) {
            for (VendorEntry v : VendorRegistry.getAll()) {
                // The vendor's name is compared without a null check, unlike the rides.
                if (v.name.equalsIgnoreCase(navTarget.name)) { navVendor = v; break; }
            }
        }

        // ── Compute panel states + animation FIRST (needed for hover filter) ──
        // The panels are only shown inside a park world.
        boolean showSidebar     = WorldContext.isPark();
        // Both panels exist only in a park world; elsewhere the sidebar snaps shut and the filter
        // panel is not drawn.
        boolean showFilter      = WorldContext.isPark();
        int     sidebarBaseX    = sidebarBaseX(mapLeft);
        // Wide screens force the sidebar open regardless of sidebarOpen.
        boolean sidebarEffectivelyOpen = showSidebar && (sidebarOpen || isWideScreen());
        float   sidebarTarget   = sidebarEffectivelyOpen ? 0f : -(sidebarBaseX + SIDEBAR_W);
        if (!showSidebar) {
            sidebarAnimOffset = sidebarTarget; // snap closed, don't animate outside park
        } else {
            // Eases a quarter of the remaining distance per frame and snaps once under 0.5 px;
            // e.g. closing from 0 toward -200 goes -50, -87.5, -115.6 and so on.
            sidebarAnimOffset += (sidebarTarget - sidebarAnimOffset) * 0.25f;
            if (Math.abs(sidebarTarget - sidebarAnimOffset) < 0.5f) sidebarAnimOffset = sidebarTarget;
        }
        // Offset truncated to int for layout; the tab sits at the panel's right edge, so a shut
        // panel (offset -(base + 120)) leaves the tab at x 0..TAB_W.
        int     sidebarLeft  = sidebarBaseX + (int) sidebarAnimOffset;
        int     tabX         = sidebarLeft + SIDEBAR_W;
        // Both tabs are TAB_H tall and vertically centred on the screen.
        int     tabY         = field_22790 / 2 - TAB_H / 2;
        int     filterBaseLeft    = filterBaseX(mapLeft);
        boolean filterEffectivelyOpen = filterOpen || isWideScreen();
        // The filter slides right when shut; unlike the sidebar it keeps animating outside the
        // park.
        float   filterTarget      = filterEffectivelyOpen ? 0f : (float)(field_22789 - filterBaseLeft);
        filterAnimOffset += (filterTarget - filterAnimOffset) * 0.25f;
        if (Math.abs(filterTarget - filterAnimOffset) < 0.5f) filterAnimOffset = filterTarget;
        int     filterLeft        = filterBaseLeft + (int) filterAnimOffset;
        // The filter tab hangs off the panel's left edge, so when shut it sits at field_22789 -
        // TAB_W.
        int     filterTabX        = filterLeft - TAB_W;
        int     filterTabY        = tabY;

        // ── Hover detection (only when cursor is not over any UI panel) ────
        // If the mouse is over the sidebar or filter panel, skip map markers
        // so they don't show tooltips through the panel.
        boolean mouseOverSidebar = showSidebar
                && mouseX >= sidebarLeft && mouseX <= tabX + TAB_W
                && mouseY >= 0 && mouseY <= field_22790;
        // Panel hover regions span the full screen height and include the pull tab even when the
        // panel is slid shut, in which case only the tab strip remains on-screen.
        boolean mouseOverFilter  = showFilter
                && mouseX >= filterTabX && mouseX <= filterLeft + FILTER_W
                && mouseY >= 0 && mouseY <= field_22790;

        // Heads were searched before the panel regions were known, so their hover is dropped here
        // when the cursor is over a panel.
        currentlyHoveredOnlinePlayer = (!mouseOverSidebar && !mouseOverFilter) ? hoveredOnlinePlayer : null;

        // Find the marker closest to cursor (within 8 px)
        // Pass 1 — rides
        RideEntry     hoveredRide          = null;
        VendorEntry   hoveredVendor        = null;
        TwinkelpuntEntry hoveredTwinkelpunt = null;
        ShowEntry     hoveredShow          = null;
        PlaygroundEntry hoveredPlayground  = null;
        WarpEntry       hoveredWarp        = null;
        BosrijkEntry  hoveredBosrijk       = null;
        SprookjesbosEntry hoveredSprookje  = null;
        // One best distance is shared by all eight passes: a later category replaces an earlier
        // one only when strictly closer, so ties go to the earlier pass, rides first and sprookjes
        // last.
        double hoveredDistSq = 65.0;
        // Markers are hover-tested only in a park world and never through a panel.
        if (inPark && !mouseOverSidebar && !mouseOverFilter) {
            for (RideEntry ride : ConfigManager.getConfig().rides) {
                // Rides without an entrance or a name are neither hoverable nor drawn.
                if (ride.entrance == null || ride.name == null) continue;
                // Navigation-target rides always shown; others only when filter is on
                boolean isNavRide = navTarget != null && ride.name.equals(navTarget.name);
                if (!showAttractions && !isNavRide) continue;
                // Same-world filter
                if (ride.world != null && currentDim != null
                        && !markerDimension(ride.world).equalsIgnoreCase(currentDim)) continue;
                // Entrances are block coordinates; +0.5 aims at the block centre, matching how
                // they are drawn.
                int[] p = worldToPixel(ride.entrance.x + 0.5, ride.entrance.z + 0.5);
                // Off-map culling with a margin of 60 px left and right and 10 px above and below;
                // the marker drawing below uses the same bounds, so a drawn marker is also
                // hoverable.
                if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                int sx = mapLeft + p[0], sy = mapTop + p[1];
                double dx = mouseX - sx, dy = mouseY - sy;
                double distSq = dx * dx + dy * dy;
                // Within 8 px (64 px²) and closer than anything found so far.
                if (distSq <= 64.0 && distSq < hoveredDistSq) {
                    // Clears the results of categories searched earlier so only one marker stays
                    // hovered; later categories need no clearing because their passes have not run
                    // yet.
                    hoveredRide = ride; hoveredVendor = null; hoveredTwinkelpunt = null;
                    hoveredDistSq = distSq;
                }
            }
            // Pass 2 — vendors
            // With the vendor filter off, only the navigation-target vendor is hoverable.
            if (showVendors || navVendor != null) {
                for (VendorEntry vendor : VendorRegistry.getAll()) {
                    // Identity comparison with navVendor, which was picked from
                    // VendorRegistry.getAll() as well.
                    boolean isNav = vendor == navVendor;
                    if (!showVendors && !isNav) continue;
                    if (vendor.world != null && currentDim != null
                            && !markerDimension(vendor.world).equalsIgnoreCase(currentDim)) continue;
                    int[] p = worldToPixel(vendor.x, vendor.z);
                    if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                    int sx = mapLeft + p[0], sy = mapTop + p[1];
                    double dx = mouseX - sx, dy = mouseY - sy;
                    double distSq = dx * dx + dy * dy;
                    if (distSq <= 64.0 && distSq < hoveredDistSq) {
                        hoveredVendor = vendor; hoveredRide = null; hoveredTwinkelpunt = null;
                        hoveredDistSq = distSq;
                    }
                }
            }
            // Pass 3 — twinkelpunten
            if (showTwinkelpunten) {
                // Unlike rides and vendors, a twinkelpunt is hoverable only while
                // showTwinkelpunten is on, even when it is the navigation target.
                for (TwinkelpuntEntry tp : TwinkelpuntRegistry.getAll()) {
                    if (tp.world != null && currentDim != null
                            && !markerDimension(tp.world).equalsIgnoreCase(currentDim)) continue;
                    int[] p = worldToPixel(tp.x, tp.z);
                    if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                    int sx = mapLeft + p[0], sy = mapTop + p[1];
                    double dx = mouseX - sx, dy = mouseY - sy;
                    double distSq = dx * dx + dy * dy;
                    if (distSq <= 64.0 && distSq < hoveredDistSq) {
                        hoveredTwinkelpunt = tp; hoveredRide = null; hoveredVendor = null;
                        hoveredDistSq = distSq;
                    }
                }
            }
            // Pass 4 — shows
            if (showShows) {
                for (ShowEntry show : ShowRegistry.getAll()) {
                    if (show.world != null && currentDim != null
                            && !markerDimension(show.world).equalsIgnoreCase(currentDim)) continue;
                    int[] p = worldToPixel(show.x, show.z);
                    if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                    int sx = mapLeft + p[0], sy = mapTop + p[1];
                    double dx = mouseX - sx, dy = mouseY - sy;
                    double distSq = dx * dx + dy * dy;
                    if (distSq <= 64.0 && distSq < hoveredDistSq) {
                        // From this pass on, the clear lists grow to cover every category searched
                        // earlier.
                        hoveredShow = show; hoveredPlayground = null;
                        hoveredRide = null; hoveredVendor = null; hoveredTwinkelpunt = null;
                        hoveredDistSq = distSq;
                    }
                }
            }
            // Pass 5 — playgrounds
            if (showPlaygrounds) {
                for (PlaygroundEntry pg : PlaygroundRegistry.getAll()) {
                    if (pg.world != null && currentDim != null
                            && !markerDimension(pg.world).equalsIgnoreCase(currentDim)) continue;
                    int[] p = worldToPixel(pg.x, pg.z);
                    if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                    int sx = mapLeft + p[0], sy = mapTop + p[1];
                    double dx = mouseX - sx, dy = mouseY - sy;
                    double distSq = dx * dx + dy * dy;
                    if (distSq <= 64.0 && distSq < hoveredDistSq) {
                        hoveredPlayground = pg; hoveredShow = null; hoveredRide = null;
                        hoveredVendor = null; hoveredTwinkelpunt = null;
                        hoveredDistSq = distSq;
                    }
                }
            }
            // Pass 6 — warp-only entries (warps without a matching attraction/show/playground/sprookje).
            //          Warps that match such a name are skipped here because that
            //          entry already represents them.
            if (showWarps) {
                // allAttractionNames builds a new set on each call, and the warp list is fetched
                // again for drawing later in the same frame.
                for (WarpEntry warp : WarpRegistry.getUnmatched(allAttractionNames())) {
                    if (warp.world != null && currentDim != null
                            && !markerDimension(warp.world).equalsIgnoreCase(currentDim)) continue;
                    int[] p = worldToPixel(warp.x, warp.z);
                    if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                    int sx = mapLeft + p[0], sy = mapTop + p[1];
                    double dx = mouseX - sx, dy = mouseY - sy;
                    double distSq = dx * dx + dy * dy;
                    if (distSq <= 64.0 && distSq < hoveredDistSq) {
                        hoveredWarp = warp;
                        hoveredRide = null; hoveredVendor = null; hoveredTwinkelpunt = null;
                        hoveredShow = null; hoveredPlayground = null; hoveredBosrijk = null;
                        hoveredDistSq = distSq;
                    }
                }
            }
            // Pass 7 — Bosrijk cottages
            if (showBosrijk) {
                for (BosrijkEntry cottage : BosrijkRegistry.getAll()) {
                    if (cottage.world != null && currentDim != null
                            && !markerDimension(cottage.world).equalsIgnoreCase(currentDim)) continue;
                    int[] p = worldToPixel(cottage.x, cottage.z);
                    if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                    int sx = mapLeft + p[0], sy = mapTop + p[1];
                    double dx = mouseX - sx, dy = mouseY - sy;
                    double distSq = dx * dx + dy * dy;
                    if (distSq <= 64.0 && distSq < hoveredDistSq) {
                        hoveredBosrijk = cottage;
                        hoveredWarp = null; hoveredRide = null; hoveredVendor = null;
                        hoveredTwinkelpunt = null; hoveredShow = null; hoveredPlayground = null;
                        hoveredDistSq = distSq;
                    }
                }
            }
            // Pass 8 — Sprookjesbos signposts
            if (showSprookjesbos) {
                for (SprookjesbosEntry sprookje : SprookjesbosRegistry.getAll()) {
                    if (sprookje.world != null && currentDim != null
                            && !markerDimension(sprookje.world).equalsIgnoreCase(currentDim)) continue;
                    int[] p = worldToPixel(sprookje.x, sprookje.z);
                    if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                    int sx = mapLeft + p[0], sy = mapTop + p[1];
                    double dx = mouseX - sx, dy = mouseY - sy;
                    double distSq = dx * dx + dy * dy;
                    if (distSq <= 64.0 && distSq < hoveredDistSq) {
                        hoveredSprookje = sprookje;
                        hoveredBosrijk = null; hoveredWarp = null; hoveredRide = null;
                        hoveredVendor = null; hoveredTwinkelpunt = null; hoveredShow = null;
                        hoveredPlayground = null;
                        hoveredDistSq = distSq;
                    }
                }
            }
        }
        // Published for the click handler, the marker tooltip and the tooltip section later in
        // this frame; outside a park or over a panel all of these become null.
        currentlyHoveredRide           = hoveredRide;
        currentlyHoveredVendor         = hoveredVendor;
        currentlyHoveredTwinkelpunt    = hoveredTwinkelpunt;
        currentlyHoveredShow           = hoveredShow;
        currentlyHoveredPlayground     = hoveredPlayground;
        currentlyHoveredWarp           = hoveredWarp;
        currentlyHoveredBosrijk        = hoveredBosrijk;
        currentlyHoveredSprookje       = hoveredSprookje;

        // Draw all ride entrance markers
        if (inPark) {
        // Uses the same entrance, name, filter and world checks as the hover pass.
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (ride.entrance == null || ride.name == null) continue;
            boolean isNav = navTarget != null && ride.name.equals(navTarget.name);
            if (!showAttractions && !isNav) continue;
            if (ride.world != null && currentDim != null
                    && !markerDimension(ride.world).equalsIgnoreCase(currentDim)) continue;
            boolean isHovered = (ride == hoveredRide);
            // Recomputed rather than reused from the hover pass, which may have been skipped over
            // a panel.
            int[] p = worldToPixel(ride.entrance.x + 0.5, ride.entrance.z + 0.5);
            int sx = mapLeft + p[0], sy = mapTop + p[1];
            if (p[0] >= -60 && p[0] <= IMG + 60 && p[1] >= -10 && p[1] <= IMG + 10) {
                // Navigation target: drawDot radius 3 gives a 7×7 yellow square with an arrowed
                // label; other rides get a 5×5 green square and a white label offset one pixel
                // less.
                if (isNav) {
                    drawDot(context, sx, sy, 0xFFFFDD00, 3);
                    if (zoom >= 1.0)
                        context.method_27535(field_22787.field_1772,
                                class_2561.method_43470("§e▶ " + ride.name), sx + 5, sy - 4, 0xFFFFDD00);
                } else {
                    drawDot(context, sx, sy, 0xFF55FF55, 2);
                    if (zoom >= 1.0)
                        context.method_27535(field_22787.field_1772,
                                class_2561.method_43470("§f" + ride.name), sx + 4, sy - 4, 0xFFFFFFFF);
                }
            }
        }

        // Draw vendor markers
        if (showVendors || navVendor != null) {
        for (VendorEntry vendor : VendorRegistry.getAll()) {
            boolean isNav = vendor == navVendor;
            // With the vendor filter off, only the navigation vendor is drawn.
            if (!showVendors && !isNav) continue;
            if (vendor.world != null && currentDim != null
                    && !markerDimension(vendor.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(vendor.x, vendor.z);
            if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
            int sx = mapLeft + p[0], sy = mapTop + p[1];
            // Vendors are a ◆ glyph offset (-3, -4) from the marker point, yellow for the
            // navigation target and orange otherwise; only that target gets a name label.
            int iconColor = isNav ? 0xFFFFDD00 : 0xFFFF8800;
            context.method_27535(field_22787.field_1772,
                    class_2561.method_43470("◆"), sx - 3, sy - 4, iconColor);
            if (isNav)
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("§6▶ " + vendor.name), sx + 5, sy - 4, 0xFFFFDD00);
        }
        }

        // Draw twinkelpunt markers
        TwinkelpuntEntry navTwinkelpunt = null;
        // The twinkelpunt target is found by position, not name: whatever
        // TwinkelpuntRegistry.findNearest returns for the target position with 2.0 as its last
        // argument, or null.
        if (NavigationManager.isActive()) {
            // Find which twinkelpunt (if any) is the navigation target by matching position.
            net.minecraft.class_243 navPos = NavigationManager.getTargetPos();
            navTwinkelpunt = TwinkelpuntRegistry.findNearest(navPos.field_1352, navPos.field_1351, navPos.field_1350, 2.0);
        }
        // Culling happens before the filter test here, and the navigation twinkelpunt is drawn
        // even when showTwinkelpunten is off.
        for (TwinkelpuntEntry tp : TwinkelpuntRegistry.getAll()) {
            if (tp.world != null && currentDim != null
                    && !markerDimension(tp.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(tp.x, tp.z);
            if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
            int sx = mapLeft + p[0], sy = mapTop + p[1];
            boolean isNav = tp == navTwinkelpunt;
            if (!showTwinkelpunten && !isNav) continue;
            boolean isHovered = (tp == hoveredTwinkelpunt);
            int color = isNav ? 0xFFFFDD00 : 0xFF00EEFF;
            // Unlabelled ✦ glyph; only the navigation target gets a name, falling back to
            // "Twinkelpunt".
            context.method_51439(field_22787.field_1772,
                    class_2561.method_43470("✦"), sx - 3, sy - 6, color, false);
            if (isNav)
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("§e▶ " + (tp.name != null ? tp.name : "Twinkelpunt")),
                        sx + 6, sy - 4, 0xFFFFDD00);
        }

        // Draw show markers (pink star)
        if (showShows) {
        for (ShowEntry show : ShowRegistry.getAll()) {
            if (show.world != null && currentDim != null
                    && !markerDimension(show.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(show.x, show.z);
            if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
            int sx = mapLeft + p[0], sy = mapTop + p[1];
            boolean isHovered = (show == currentlyHoveredShow);
            int color = 0xFFDD88FF; // pink
            context.method_27535(field_22787.field_1772,
                    class_2561.method_43470("★"), sx - 3, sy - 6, color);
            if (zoom >= 1.0)
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("§d" + show.name), sx + 6, sy - 4, 0xFFDD88FF);
        }

        } // end showShows

        // Playground polygon/area outlines
        if (showPlaygrounds)
        for (PlaygroundEntry pg : PlaygroundRegistry.getAll()) {
            // Outlines skip the off-map culling used for markers, so every edge is drawn whatever
            // the view.
            if (pg.world != null && currentDim != null
                    && !markerDimension(pg.world).equalsIgnoreCase(currentDim)) continue;
            if (pg.area == null || pg.area.isEmpty()) continue;
            int lineColor = 0xAA55FF55; // semi-transparent green
            // A polygon needs at least three vertices, each an int pair of block x and z; the
            // modulo joins the last vertex back to the first.
            if (pg.area.polygon != null && pg.area.polygon.size() >= 3) {
                // Draw polygon edges as line segments
                java.util.List<int[]> poly = pg.area.polygon;
                for (int i = 0; i < poly.size(); i++) {
                    int[] a = poly.get(i);
                    int[] b = poly.get((i + 1) % poly.size());
                    // Vertices are block coordinates, shifted +0.5 to the block centre like ride
                    // entrances.
                    int[] pa = worldToPixel(a[0] + 0.5, a[1] + 0.5);
                    int[] pb = worldToPixel(b[0] + 0.5, b[1] + 0.5);
                    drawMapLine(context, mapLeft + pa[0], mapTop + pa[1],
                                        mapLeft + pb[0], mapTop + pb[1], lineColor);
                }
            } else {
                // Legacy AABB — draw a rectangle outline
                int[] p1 = worldToPixel(pg.area.x1, pg.area.z1);
                // Rectangle from the two stored corners; the four edges are drawn in screen space,
                // so corner order does not matter.
                int[] p2 = worldToPixel(pg.area.x2, pg.area.z2);
                int sx1 = mapLeft + p1[0], sy1 = mapTop + p1[1];
                int sx2 = mapLeft + p2[0], sy2 = mapTop + p2[1];
                drawMapLine(context, sx1, sy1, sx2, sy1, lineColor); // top
                drawMapLine(context, sx2, sy1, sx2, sy2, lineColor); // right
                drawMapLine(context, sx2, sy2, sx1, sy2, lineColor); // bottom
                drawMapLine(context, sx1, sy2, sx1, sy1, lineColor); // left
            }
        }

        // Playground markers (green triangle)
        if (showPlaygrounds)
        for (PlaygroundEntry pg : PlaygroundRegistry.getAll()) {
            if (pg.world != null && currentDim != null
                    && !markerDimension(pg.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(pg.x, pg.z);
            // Playground markers reuse the same cull bounds; their outlines above were drawn first
            // so the ▲ sits on top.
            if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
            int sx = mapLeft + p[0], sy = mapTop + p[1];
            boolean isHovered = (pg == currentlyHoveredPlayground);
            context.method_27535(field_22787.field_1772,
                    class_2561.method_43470("▲"), sx - 3, sy - 4, 0xFF55FF55);
            if (zoom >= 1.0)
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("§a" + pg.name), sx + 6, sy - 4, 0xFF55FF55);
        }

        // Bosrijk cottage markers
        if (showBosrijk) {
            for (BosrijkEntry cottage : BosrijkRegistry.getAll()) {
                if (cottage.world != null && currentDim != null
                        && !markerDimension(cottage.world).equalsIgnoreCase(currentDim)) continue;
                int[] p = worldToPixel(cottage.x, cottage.z);
                if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                int sx = mapLeft + p[0], sy = mapTop + p[1];
                // Colour depends on BosrijkBookingTracker: orange for the player's own cottage,
                // light blue otherwise; cottages get no map label.
                boolean isOwn = BosrijkBookingTracker.isPlayersEntry(cottage);
                int color = isOwn ? 0xFFFFAA00 : 0xFF88CCFF; // orange = player's own, light blue = others
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("⌂"), sx - 3, sy - 7, color);
            }
        }

        // Sprookjesbos signpost markers
        if (showSprookjesbos) {
            for (SprookjesbosEntry sprookje : SprookjesbosRegistry.getAll()) {
                if (sprookje.world != null && currentDim != null
                        && !markerDimension(sprookje.world).equalsIgnoreCase(currentDim)) continue;
                int[] p = worldToPixel(sprookje.x, sprookje.z);
                if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
                int sx = mapLeft + p[0], sy = mapTop + p[1];
                // Yellow ● with a yellow label, the same colour the navigation target uses
                // elsewhere.
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("●"), sx - 3, sy - 6, 0xFFFFDD00); // yellow dot
                if (zoom >= 1.0) {
                    context.method_27535(field_22787.field_1772,
                            class_2561.method_43470("§e" + sprookje.name), sx + 6, sy - 4, 0xFFFFDD00);
                }
            }
        }

        // Warp-only entries (no matching attraction/show/playground/sprookje).
        // Shown as a cyan ⊕ so they're distinguishable from regular ride markers.
        if (showWarps) {
        // Warp markers are drawn last, after every other category.
        for (WarpEntry warp : WarpRegistry.getUnmatched(allAttractionNames())) {
            if (warp.world != null && currentDim != null
                    && !markerDimension(warp.world).equalsIgnoreCase(currentDim)) continue;
            int[] p = worldToPixel(warp.x, warp.z);
            if (p[0] < -60 || p[0] > IMG + 60 || p[1] < -10 || p[1] > IMG + 10) continue;
            int sx = mapLeft + p[0], sy = mapTop + p[1];
            boolean isHovered = (warp == currentlyHoveredWarp);
            // Draw the glyph at 1.5× scale
            context.method_51448().method_22903();
            // The glyph is translated to (sx - 4, sy - 7) and then scaled 1.5×, so it grows from
            // that corner rather than from the marker point.
            context.method_51448().method_46416(sx - 4, sy - 7, 0f);
            context.method_51448().method_22905(1.5f, 1.5f, 1f);
            context.method_27535(field_22787.field_1772,
                    class_2561.method_43470("⊕"), 0, 0, 0xFF00CCFF);
            context.method_51448().method_22909();
            if (zoom >= 1.0)
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("§b" + warp.fullName), sx + 8, sy - 4, 0xFF00CCFF);
        }
        } // end showWarps

        // Small marker hover tooltip (warps); rides, shows, playgrounds and
        // twinkelpunten use their rich tooltips further below.
        if (inPark) {
            // Runs inside the park block only; it draws nothing while a ride, show, playground,
            // twinkelpunt or vendor is hovered, leaving those to their own tooltips.
            drawMarkerTooltip(context, mouseX, mouseY);
        }
        } // end if (inPark)

        // ── Draw panels with full-context visibility (hover always computed above) ──
        if (showSidebar) {
            // Panels are drawn after every marker at depth 300, below the 400 used for tooltips
            // and the 450 used for popups.
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 300);
            drawSidebar(context, mouseX, mouseY, sidebarLeft);
            // Pull tabs exist only on narrow screens; wide screens keep both panels open.
            if (!isWideScreen()) drawSidebarTab(context, mouseX, mouseY, tabX, tabY);
            context.method_51448().method_22909();
        }

        if (showFilter) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 300);
            drawFilterPanel(context, mouseX, mouseY, filterLeft);
            if (!isWideScreen()) drawFilterTab(context, mouseX, mouseY, filterTabX, filterTabY);
            context.method_51448().method_22909();
        }

        // Cardinal direction labels
        context.method_27535(field_22787.field_1772, class_2561.method_43470("§7N"), mapLeft + IMG / 2 - 2, mapTop + 2, 0xFFFFFFFF);
        context.method_27535(field_22787.field_1772, class_2561.method_43470("§7S"), mapLeft + IMG / 2 - 2, mapTop + IMG - 10, 0xFFFFFFFF);
        context.method_27535(field_22787.field_1772, class_2561.method_43470("§7W"), mapLeft + 2, mapTop + IMG / 2 - 4, 0xFFFFFFFF);
        context.method_27535(field_22787.field_1772, class_2561.method_43470("§7O"), mapLeft + IMG - 8, mapTop + IMG / 2 - 4, 0xFFFFFFFF);

        // HUD — bottom-right, stacked upward
        String[] hud = buildHud();
        // HUD lines are right-aligned 2 px inside the map and stacked upward from 10 px above its
        // bottom.
        int hudX = mapLeft + IMG - 2, hudY = mapTop + IMG - 10;
        for (int i = hud.length - 1; i >= 0; i--) {
            // The last entry sits at hudY and each earlier one 10 px higher; with four lines the
            // first sits at hudY - 30.
            context.method_27535(field_22787.field_1772, class_2561.method_43470(hud[i]),
                    hudX - field_22787.field_1772.method_1727(hud[i]),
                    hudY - (hud.length - 1 - i) * 10, 0xFFAAAAAA);
        }

        // Instructions at very bottom, centered between sidebar and map right edge
        int instrLeft   = tabX + (isWideScreen() ? 2 : 16);
        int instrRight  = mapLeft + IMG - 2;
        int instrCenter = (instrLeft + instrRight) / 2;
        context.method_27534(field_22787.field_1772,
                class_2561.method_43470("§7Scroll: zoom  •  Slepen: pan  •  ESC/M: sluiten"),
                instrCenter, field_22790 - 14, 0x88FFFFFF);

        // Tile download progress indicator at top-center of screen
        int[] progress = LocationApiClient.getMapTileDownloadProgress();
        // A non-null progress array is read as done (index 0) and total (index 1); the
        // missing-tiles warning shows only when it is null.
        int pending = LocationApiClient.getMapTilePendingCount();
        if (progress != null) {
            // Long multiplication keeps the product from overflowing before dividing; e.g. 37 of
            // 120 gives 30 % by integer division, and a zero total shows 0 %.
            int pct = progress[1] > 0 ? (int)((long) progress[0] * 100 / progress[1]) : 0;
            String progressStr = "§eKaart downloaden: §f" + progress[0] + " / " + progress[1] + " §7(" + pct + "%)";
            context.method_27534(field_22787.field_1772,
                    class_2561.method_43470(progressStr),
                    field_22789 / 2, 4, 0xFFFFFFFF);
        } else if (pending > 0) {
            String pendingStr = "§c⚠ §e" + pending + " tiles ontbreken §7— opnieuw proberen...";
            context.method_27534(field_22787.field_1772,
                    class_2561.method_43470(pendingStr),
                    field_22789 / 2, 4, 0xFFFFFFFF);
        }

        // Base-class rendering before the tooltip overlays, so the tooltips stay on top.
        super.method_25394(context, mouseX, mouseY, delta);

        // ── Ride hover tooltip ────
        if (hoveredRide != null && expandedRide == null) {
            // With method_25442() true, the ride's full route is drawn, clipped to the map, before
            // its tooltip; ride hover tooltips are suppressed while a ride panel is open.
            if (class_437.method_25442()) drawFullRouteForRide(context, hoveredRide.name, mapLeft, mapTop);
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            drawRideTooltip(context, mouseX, mouseY, hoveredRide);
            context.method_51448().method_22909();
        }

        // ── Vendor hover tooltip ───────────────────────────────────────
        if (hoveredVendor != null && expandedVendor == null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            drawVendorTooltip(context, mouseX, mouseY, hoveredVendor);
            context.method_51448().method_22909();
        }

        // ── Twinkelpunt hover tooltip ──────────────────────────────────
        if (hoveredTwinkelpunt != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            drawTwinkelpuntTooltip(context, mouseX, mouseY, hoveredTwinkelpunt);
            context.method_51448().method_22909();
        }

        // ── Show hover tooltip ───────────────────────────────────────────────
        if (currentlyHoveredShow != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            drawShowTooltip(context, mouseX, mouseY, currentlyHoveredShow);
            context.method_51448().method_22909();
        }

        // ── Playground hover tooltip ─────────────────────────────────────────
        if (currentlyHoveredPlayground != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            drawPlaygroundTooltip(context, mouseX, mouseY, currentlyHoveredPlayground);
            context.method_51448().method_22909();
        }

        // ── Bosrijk hover tooltip ─────────────────────────────────────────────
        if (currentlyHoveredBosrijk != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            drawBosrijkTooltip(context, mouseX, mouseY, currentlyHoveredBosrijk);
            context.method_51448().method_22909();
        }

        // ── Sprookjesbos hover tooltip ────────────────────────────────────────
        if (currentlyHoveredSprookje != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            drawSprookjeTooltip(context, mouseX, mouseY, currentlyHoveredSprookje);
            context.method_51448().method_22909();
        }

        // ── Online player hover tooltip ───────────────────────────────────────
        if (currentlyHoveredOnlinePlayer != null && hoveredRide == null && hoveredVendor == null && hoveredTwinkelpunt == null && hoveredShow == null && hoveredPlayground == null && hoveredBosrijk == null && currentlyHoveredSprookje == null) {
            // This tooltip yields to every hovered marker kind listed in the condition; with
            // method_25442() true, the rest of their ride route from the point nearest them is
            // drawn first.
            if (class_437.method_25442()) drawOnlinePlayerRoute(context, currentlyHoveredOnlinePlayer, mapLeft, mapTop);
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            drawOnlinePlayerTooltip(context, mouseX, mouseY, currentlyHoveredOnlinePlayer);
            context.method_51448().method_22909();
        }

        // ── Own player hover tooltip ───────────────────────────────────
        if (playerHovered && hoveredRide == null && hoveredVendor == null && hoveredTwinkelpunt == null) {
            // Route draw — Shift overlay
            boolean shiftHeld = class_437.method_25442();
            // Own route appears only while RideTracker reports RIDING; see drawOwnPlayerRoute.
            if (shiftHeld) drawOwnPlayerRoute(context, mapLeft, mapTop);
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            // The same shift flag selects drawDenseTooltip's lighter background, so the route
            // beneath shows through more.
            drawDenseTooltip(context, mouseX, mouseY, List.of(class_2561.method_43470("Dit ben jij")), shiftHeld);
            context.method_51448().method_22909();
        }

        // ── Friend-status tooltip (offline / no location) ─────────────
        if (hoveredFriendTooltip != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            // Friend and truncated-name tooltips are set during drawSidebar earlier in this frame
            // and drawn here so they sit above the map content.
            context.method_51438(field_22793, class_2561.method_43470(hoveredFriendTooltip), mouseX, mouseY);
            context.method_51448().method_22909();
        }

        // ── Sidebar entry name tooltip (shown when name is truncated) ──
        if (hoveredSidebarEntryTooltip != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            context.method_51438(field_22793, class_2561.method_43470(hoveredSidebarEntryTooltip), mouseX, mouseY);
            context.method_51448().method_22909();
        }

        // ── Vendor item panel popup ────────────────────────────────────
        if (expandedVendor != null) {
            // 2D panel
            context.method_51448().method_22903();
            // The vendor panel sits highest; the preview overlay is drawn after it at depth 400.
            context.method_51448().method_46416(0, 0, 450);
            drawVendorItemPanel(context, mouseX, mouseY);
            context.method_51448().method_22909();
            // Item preview overlay
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 400);
            PlayerItemPreviewOverlay.renderOverlay(context, mouseX, mouseY);
            context.method_51448().method_22909();
        } else {
            // With no panel open the preview item is reset every frame, so the overlay has nothing
            // stale to show.
            PlayerItemPreviewOverlay.mapHoveredItem = net.minecraft.class_1799.field_8037;
        }

        // ── Ride stats panel popup ─────────────────────────────────────
        if (expandedRide != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 450);
            drawRidePanel(context, mouseX, mouseY);
            context.method_51448().method_22909();
        }
    }

    /**
     * Click dispatch in strict priority: vendor-panel items, right-click actions by marker kind,
     * then left-click handling that closes the vendor panel, queues a marker action, hits a UI
     * element or starts a drag. The hover fields come from the last render, so clicks act on what
     * was highlighted on screen.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // ── Clicks on an item in the open vendor panel ───
        if (expandedVendor != null && hoveredPanelItem != null) {
            // While the preview overlay is active, left and right clicks first try to cycle its
            // slot; only when cycling returns false does the click fall through to navigation.
            if (PlayerItemPreviewOverlay.isActive(class_310.method_1551())) {
                if (button == 0 && PlayerItemPreviewOverlay.cyclePreviewSlot(false)) return true;
                if (button == 1 && PlayerItemPreviewOverlay.cyclePreviewSlot(true)) return true;
            }
            assert field_22787 != null;
            VendorEntry.VendorItem vi = hoveredPanelItem;
            // The stack is rebuilt so navigation can carry its display name as the temporary item
            // label.
            net.minecraft.class_1799 stack = reconstructStack(vi);
            if (button == 0) {
                // LMB — navigate to this vendor and close panel
                navigateToVendorAndClose(expandedVendor, stack.method_7964().getString());
                return true;
            }
            if (button == 1) {
                // RMB — find nearest vendor for this item and navigate
                double px = field_22787.field_1724 != null ? field_22787.field_1724.method_23317() : 0.0;
                double py = field_22787.field_1724 != null ? field_22787.field_1724.method_23318() : 0.0;
                double pz = field_22787.field_1724 != null ? field_22787.field_1724.method_23321() : 0.0;
                VendorEntry nearest = VendorRegistry.findNearestVendorForItem(stack, px, py, pz);
                if (nearest != null) {
                    navigateToVendorAndClose(nearest, stack.method_7964().getString());
                    return true;
                }
            }
        }

        // ── Right-click on a warp: warp immediately ────────
        if (currentlyHoveredWarp != null && button == 1) {
            // Right-click on a warp marker warps at once; a left click on it is queued instead and
            // waits for the release.
            executeWarp(currentlyHoveredWarp.warpName);
            return true;
        }

        // ── Right-click on a ride entrance: navigate ──
        if (button == 1 && currentlyHoveredVendor == null && currentlyHoveredTwinkelpunt == null) {
            RideEntry navTarget = NavigationManager.getTarget();
            // The ride hit test is redone here rather than read from currentlyHoveredRide: rides
            // with an entrance and a name are tested in config order and the first entrance within
            // 8 px is chosen, not the nearest.
            for (RideEntry ride : ConfigManager.getConfig().rides) {
                if (ride.entrance == null || ride.name == null) continue;
                int[] p = worldToPixel(ride.entrance.x + 0.5, ride.entrance.z + 0.5);
                // Screen position rebuilt with the same centring render uses.
                int sx = (field_22789 - IMG) / 2 + p[0], sy = (field_22790 - IMG) / 2 + p[1];
                double dx = mouseX - sx, dy = mouseY - sy;
                if (dx * dx + dy * dy <= 64.0) {
                    navigateAndClose(ride);
                    return true;
                }
            }
        }

        // ── Right-click: navigate immediately ──────────────────────────
        if (button == 1 && currentlyHoveredVendor != null) {
            navigateToVendorAndClose(currentlyHoveredVendor);
            return true;
        }

        // ── Right-click over a twinkelpunt → navigate ──────────────────
        if (button == 1 && currentlyHoveredTwinkelpunt != null) {
            navigateToTwinkelpuntAndClose(currentlyHoveredTwinkelpunt);
            return true;
        }

        // ── Right-click over a show → navigate ───────────────────────────────
        if (button == 1 && currentlyHoveredShow != null) {
            // Shows, playgrounds, sprookjes and cottages are wrapped in a throwaway RideEntry so
            // NavigationManager can target them; casting to int truncates toward zero, e.g. -3.7
            // becomes -3.
            RideEntry proxy = new RideEntry();
            proxy.name     = currentlyHoveredShow.name;
            proxy.entrance = new TriggerPos((int) currentlyHoveredShow.x, (int) currentlyHoveredShow.y, (int) currentlyHoveredShow.z);
            NavigationManager.setTarget(proxy);
            method_25419(); // close map
            return true;
        }

        // ── Right-click over a playground → navigate ──────────────────────────
        if (button == 1 && currentlyHoveredPlayground != null) {
            RideEntry proxy = new RideEntry();
            proxy.name     = currentlyHoveredPlayground.name;
            proxy.entrance = new TriggerPos((int) currentlyHoveredPlayground.x,
                    (int) currentlyHoveredPlayground.y, (int) currentlyHoveredPlayground.z);
            NavigationManager.setTarget(proxy);
            method_25419(); // close map
            return true;
        }

        // ── Right-click over an online player → navigate to them ──────
        if (button == 1 && currentlyHoveredOnlinePlayer != null) {
            // Tracks a moving player rather than a fixed point; the map closes afterwards like the
            // other navigation actions.
            NavigationManager.setTrackedPlayer(
                    currentlyHoveredOnlinePlayer.uuid(),
                    currentlyHoveredOnlinePlayer.name());
            method_25419(); // close map
            return true;
        }

        // ── Right-click over a Sprookjesbos signpost → navigate ──────────────
        if (button == 1 && currentlyHoveredSprookje != null) {
            RideEntry proxy = new RideEntry();
            proxy.name     = currentlyHoveredSprookje.name;
            proxy.entrance = new TriggerPos((int) currentlyHoveredSprookje.x, (int) currentlyHoveredSprookje.y, (int) currentlyHoveredSprookje.z);
            NavigationManager.setTarget(proxy);
            method_25419(); // close map
            return true;
        }

        // ── Right-click over a Bosrijk cottage → navigate ─────────────────
        if (button == 1 && currentlyHoveredBosrijk != null) {
            RideEntry proxy = new RideEntry();
            proxy.name     = currentlyHoveredBosrijk.displayName();
            proxy.entrance = new TriggerPos((int) currentlyHoveredBosrijk.x, (int) currentlyHoveredBosrijk.y, (int) currentlyHoveredBosrijk.z);
            NavigationManager.setTarget(proxy);
            method_25419(); // close map
            return true;
        }

        // ── Left-click: defer action until mouse-release; if no drag, execute it ──
        if (button == 0) {
            // Queue click action (warp / navigate) — only fires if no drag occurs.
            // Priority: warpName from an explicit warp entry > warp found via ride/show/playground name match.
            pendingClickAction = null;
            // An open vendor panel captures every left click: outside its stored bounds it closes,
            // inside it is swallowed (item clicks were handled above), and no drag starts.
            if (expandedVendor != null) {
                // Click outside the panel closes it; clicks inside are absorbed
                boolean inside = mouseX >= expandedPanelX && mouseX <= expandedPanelX + expandedPanelW
                        && mouseY >= expandedPanelY && mouseY <= expandedPanelY + expandedPanelH;
                if (!inside) expandedVendor = null;
                return true;
            } else if (currentlyHoveredWarp != null) {
                final String wn = currentlyHoveredWarp.warpName;
                // The warp name is copied into a final before the lambda, so the action uses what
                // was hovered at press time, not what is hovered on release.
                pendingClickAction = () -> executeWarp(wn);
            } else if (currentlyHoveredRide != null) {
                // A ride queues an action only when WarpRegistry has a matching warp; otherwise
                // pendingClickAction stays null and the click goes on to the UI checks and a plain
                // drag.
                WarpEntry w = WarpRegistry.findMatchForRide(currentlyHoveredRide);
                if (w != null) { final String wn = w.warpName; final RideEntry r = currentlyHoveredRide; pendingClickAction = () -> executeWarp(wn, r); }
            } else if (currentlyHoveredShow != null) {
                WarpEntry w = WarpRegistry.findMatchByName(currentlyHoveredShow.name);
                // Shows, playgrounds and sprookjes look their warp up by name and pass a proxy
                // target, so auto-navigation can follow the warp.
                if (w != null) { final String wn = w.warpName; RideEntry proxy = new RideEntry(); proxy.name = currentlyHoveredShow.name; proxy.entrance = new TriggerPos((int) currentlyHoveredShow.x, (int) currentlyHoveredShow.y, (int) currentlyHoveredShow.z); pendingClickAction = () -> executeWarp(wn, proxy); }
            } else if (currentlyHoveredPlayground != null) {
                WarpEntry w = WarpRegistry.findMatchByName(currentlyHoveredPlayground.name);
                if (w != null) { final String wn = w.warpName; RideEntry proxy = new RideEntry(); proxy.name = currentlyHoveredPlayground.name; proxy.entrance = new TriggerPos((int) currentlyHoveredPlayground.x, (int) currentlyHoveredPlayground.y, (int) currentlyHoveredPlayground.z); pendingClickAction = () -> executeWarp(wn, proxy); }
            } else if (currentlyHoveredSprookje != null) {
                // Click a Sprookjesbos signpost → warp + navigate
                WarpEntry w = WarpRegistry.findMatchByName(currentlyHoveredSprookje.name);
                if (w != null) { final String wn = w.warpName; RideEntry proxy = new RideEntry(); proxy.name = currentlyHoveredSprookje.name; proxy.entrance = new TriggerPos((int) currentlyHoveredSprookje.x, (int) currentlyHoveredSprookje.y, (int) currentlyHoveredSprookje.z); pendingClickAction = () -> executeWarp(wn, proxy); }
            } else if (currentlyHoveredBosrijk != null) {
                // Click a Bosrijk cottage on the map → warp to bosrijk + navigate to the cottage
                WarpEntry bosrijkWarp = WarpRegistry.findMatchByName("Bosrijk");
                // Every cottage shares the single warp found under the name Bosrijk; the cottage
                // itself becomes the follow-up navigation target.
                if (bosrijkWarp != null) {
                    final String wn = bosrijkWarp.warpName;
                    final RideEntry autoNav = new RideEntry();
                    autoNav.name = currentlyHoveredBosrijk.displayName();
                    autoNav.entrance = new TriggerPos((int) currentlyHoveredBosrijk.x, (int) currentlyHoveredBosrijk.y, (int) currentlyHoveredBosrijk.z);
                    pendingClickAction = () -> executeWarp(wn, autoNav);
                }
            } else if (currentlyHoveredVendor != null && !currentlyHoveredVendor.hideInventory) {
                // Vendors with hideInventory set get no left-click action; for the others the
                // queued action opens the inventory panel on release.
                final VendorEntry fv = currentlyHoveredVendor;
                pendingClickAction = () -> expandedVendor = fv;
            }

            // Tab / filter / sidebar clicks are handled immediately, only when no marker action was queued
            if (pendingClickAction == null) {
                // No hover action — check UI handles, then start potential drag
                int mapLeft    = (field_22789 - IMG) / 2;
                int mapTop     = (field_22790 - IMG) / 2;
                // Layout recomputed from the stored animation offsets so hit areas match what the
                // last frame drew.
                int sidebarLeft   = sidebarBaseX(mapLeft) + (int) sidebarAnimOffset;
                int tabX          = sidebarLeft + SIDEBAR_W;
                int tabY          = field_22790 / 2 - TAB_H / 2;
                int filterBaseLeft   = filterBaseX(mapLeft);
                int filterLeft       = filterBaseLeft + (int) filterAnimOffset;

                if (!isWideScreen()) {
                    // Tab hit boxes include both edges, like the tab drawing code's hover test.
                    if (mouseX >= tabX && mouseX <= tabX + TAB_W
                            && mouseY >= tabY && mouseY <= tabY + TAB_H) {
                        // Only the flag flips here; render then slides the panel toward its new
                        // target.
                        sidebarOpen = !sidebarOpen;
                        return true;
                    }
                    int filterTabX = filterLeft - TAB_W;
                    int filterTabY = tabY;
                    if (mouseX >= filterTabX && mouseX <= filterTabX + TAB_W
                            && mouseY >= filterTabY && mouseY <= filterTabY + TAB_H) {
                        filterOpen = !filterOpen;
                        return true;
                    }
                }

                // Filter panel entry clicks
                if ((filterOpen || isWideScreen())
                        && mouseX >= filterLeft && mouseX <= filterLeft + FILTER_W
                        && mouseY >= 0 && mouseY <= field_22790) {
                    // Row i covers y from 22 + 22·i up to, but not including, 44 + 22·i; e.g. y 70
                    // is row 2, twinkelpunten. The order must match the labels array in
                    // drawFilterPanel.
                    int headerH = 22;
                    int ry0 = headerH,      ry1 = headerH + FILTER_ENTRY_H,  ry2 = headerH + 2 * FILTER_ENTRY_H, ry3 = headerH + 3 * FILTER_ENTRY_H, ry4 = headerH + 4 * FILTER_ENTRY_H, ry5 = headerH + 5 * FILTER_ENTRY_H;
                    int ry6 = headerH + 6 * FILTER_ENTRY_H, ry7 = headerH + 7 * FILTER_ENTRY_H, ry8 = headerH + 8 * FILTER_ENTRY_H;
                    if      (mouseY >= ry0 && mouseY < ry0 + FILTER_ENTRY_H) { showVendors       = !showVendors;       return true; }
                    else if (mouseY >= ry1 && mouseY < ry1 + FILTER_ENTRY_H) { showAttractions   = !showAttractions;   return true; }
                    else if (mouseY >= ry2 && mouseY < ry2 + FILTER_ENTRY_H) { showTwinkelpunten = !showTwinkelpunten; return true; }
                    else if (mouseY >= ry3 && mouseY < ry3 + FILTER_ENTRY_H) { showShows         = !showShows;         return true; }
                    else if (mouseY >= ry4 && mouseY < ry4 + FILTER_ENTRY_H) { showPlaygrounds   = !showPlaygrounds;   return true; }
                    else if (mouseY >= ry5 && mouseY < ry5 + FILTER_ENTRY_H) { showSprookjesbos  = !showSprookjesbos;  return true; }
                    else if (mouseY >= ry6 && mouseY < ry6 + FILTER_ENTRY_H) { showWarps         = !showWarps;         return true; }
                    else if (mouseY >= ry7 && mouseY < ry7 + FILTER_ENTRY_H) { showOnlineUsers   = !showOnlineUsers;   return true; }
                    else if (mouseY >= ry8 && mouseY < ry8 + FILTER_ENTRY_H) { showBosrijk       = !showBosrijk;       return true; }
                    return true; // consume click inside filter panel
                }

                // Sidebar list entries
                int mapTopUI = (field_22790 - IMG) / 2;
                // On narrow screens a shut sidebar takes no entry clicks; its tab was handled
                // above.
                if ((sidebarOpen || isWideScreen()) && mouseX >= sidebarLeft && mouseX <= sidebarLeft + SIDEBAR_W
                        && mouseY >= 0 && mouseY <= field_22790) {
                    handleSidebarClick(mouseX, mouseY, sidebarLeft, mapTopUI);
                    return true;
                }

                // No hover action, no UI click → start drag from map body
                dragging = true;
                // The drag starts from the current centre, and dragDistanceSq is reset so a fresh
                // press counts as a click until the cursor strays more than 8 px.
                dragStartX = centerX;
                dragStartZ = centerZ;
                dragMouseX = mouseX;
                dragMouseY = mouseY;
                dragDistanceSq = 0;
                return true;
            } else {
                // Hover action was queued — start drag as well; click fires on mouse-up
                // only if the mouse hasn't moved more than CLICK_MAX_DRAG_SQ.
                dragging = true;
                dragStartX = centerX;
                dragStartZ = centerZ;
                dragMouseX = mouseX;
                dragMouseY = mouseY;
                dragDistanceSq = 0;
                return true;
            }
        }
        // Right clicks that hit nothing, and other buttons, go to the base class.
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Pans by turning the cursor offset since the press into blocks: e.g. zoom 2 and a 40 px drag
     * to the right lowers centerX by 20 blocks, so the terrain follows the cursor.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && dragging) {
            double ddx = mouseX - dragMouseX;
            double ddy = mouseY - dragMouseY;
            // Straight-line distance from the press point, not path length: moving away and back
            // to within 8 px still counts as a click on release.
            dragDistanceSq = ddx * ddx + ddy * ddy;
            double bpp = 1.0 / zoom;
            centerX = dragStartX - ddx * bpp;
            centerZ = dragStartZ - ddy * bpp;
            return true; // no rebuild during drag — skips all expensive tile work
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Ends a drag: runs the queued marker action when the press stayed within 8 px, then rebuilds
     * once around the new centre.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            // If the mouse barely moved the press was a click — execute the queued action.
            if (dragDistanceSq <= CLICK_MAX_DRAG_SQ && pendingClickAction != null) {
                pendingClickAction.run();
            }
            // Only rebuild once here, on release
            pendingClickAction = null;
            // The rebuild happens on every left release that ended a drag, click or not.
            rebuildTexture();
            return true;
        }
        // Any other release also drops a queued action, so it cannot fire on a later release.
        pendingClickAction = null;
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Over the open sidebar the wheel scrolls its list; anywhere else it zooms by ×1.25 in or ×0.8
     * out per notch, clamped to 1..16, and rebuilds at once, e.g. 2 → 2.5 → 3.125.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        int mapLeft = (field_22789 - IMG) / 2;
        int sidebarLeft = sidebarBaseX(mapLeft) + (int) sidebarAnimOffset;
        if ((sidebarOpen || isWideScreen()) && mouseX >= sidebarLeft && mouseX <= sidebarLeft + SIDEBAR_W) {
            // Compute total content height from same values used for rendering
            int listSize = sidebarActiveTab == 1 ? SprookjesbosRegistry.getAll().size()
                         : sidebarActiveTab == 2 ? FriendsTracker.getOnlineFriends().size()
                         : sidebarActiveTab == 3 ? BosrijkRegistry.getAll().size()
                         : ConfigManager.getConfig().rides.size()
                           + ShowRegistry.getAll().size()
                           + PlaygroundRegistry.getAll().size() + 3;
            // The tab-0 count includes three category separator rows; drawSidebar's scroll thumb
            // uses the same formula, and both must agree.
            int totalEntries = listSize + 1; // +1 for spacer row
            int headerH = 40;
            int contentHeight = headerH + totalEntries * SIDEBAR_ENTRY_H;
            int visibleH = field_22790 - headerH - 20; // minus top/bottom buttons
            // This reduces to rows × 20 minus the visible height; e.g. 19 rows (380 px) with
            // field_22790 = 300 leaves 240 px visible and a limit of 140.
            int maxScroll = Math.max(0, contentHeight - headerH - visibleH);
            // One notch moves two rows (40 px); positive amounts move toward the top.
            sidebarScroll = (int) Math.max(0, Math.min(maxScroll, sidebarScroll - amount * SIDEBAR_ENTRY_H * 2));
            return true;
        }
        zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom * (amount > 0 ? 1.25 : 0.8)));
        rebuildTexture();
        return true;
    }

    /**
     * Four-argument form that forwards only the vertical amount to the three-argument handler
     * above; horizontal scrolling is ignored.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return method_25401(mouseX, mouseY, vertical);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // M and Escape both close through method_25419, so preferences are saved and the texture
        // released either way.
        if (keyCode == 77 /* GLFW_KEY_M */ || keyCode == 256 /* GLFW_KEY_ESCAPE */) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Clean-up before the base close: flushes MapTileCache, frees the texture and writes the
     * twelve preference lines in the order the set-up step reads them; write failures are ignored.
     */
    @Override
    public void method_25419() {
        MapTileCache.flushDirty();
        if (mapTexture != null) {
            // The texture is closed and both references cleared; a later rebuild would allocate
            // fresh ones.
            mapTexture.close();
            mapTexture = null;
            mapImage = null;
        }
        // Persist UI preferences
        try {
            // Creates the sprookjescrafthelper config folder if needed before writing.
            Files.createDirectories(PREFS_FILE.getParent());
            // Line order is the file format; index 6 is the tab number, the only line that is not
            // a boolean.
            Files.writeString(PREFS_FILE,
                    sidebarOpen + "\n"
                    + showVendors + "\n"
                    + filterOpen + "\n"
                    + showAttractions + "\n"
                    + showTwinkelpunten + "\n"
                    + showShows + "\n"
                    + sidebarActiveTab + "\n"
                    + showPlaygrounds + "\n"
                    + showWarps + "\n"
                    + showOnlineUsers + "\n"
                    + showBosrijk + "\n"
                    + showSprookjesbos);
        } catch (Exception ignored) {}
        super.method_25419();
    }

    // ── Sidebar rendering ─────────────────────────────────────────

    private void drawSidebar(class_332 context, int mouseX, int mouseY, int left) {
        // Draws the sidebar at x left: top tabs, a clipped scrolling list for the active tab, a
        // scroll thumb and bottom tabs. Every row advances entryTop even when skipped as
        // off-screen, so positions stay aligned with handleSidebarClick's walk over the same
        // lists.
        assert field_22787 != null;
        // Reset here each frame; a hovered truncated name sets it again below.
        hoveredSidebarEntryTooltip = null;

        int screenH = field_22790;
        int w = SIDEBAR_W;
        // The list starts 40 px down, below the 20 px tab bar; handleSidebarClick uses the same
        // 40.
        int headerH = 40;

        // Panel background
        context.method_25294(left, 0, left + w, screenH, 0xAA000000);

        // Tab bar at top — two tabs (Attracties | Vrienden), height = 20
        int tw0 = w / 2;
        // The top bar splits the width in half: tab 0 on the left, tab 2 on the right; the bottom
        // bar holds tabs 1 and 3.
        drawTabButton(context, mouseX, mouseY, left,      0, tw0,      20, sidebarActiveTab == 0, "Attracties");
        drawTabButton(context, mouseX, mouseY, left + tw0, 0, w - tw0, 20, sidebarActiveTab == 2, "Vrienden");
        context.method_25294(left, 20, left + w, 21, 0x55FFFFFF); // divider

        // Scissor for scrollable content between tab bars
        int listBottom = screenH - 20;
        // Clips to the list area between the two tab bars, cutting rows that are scrolled partly
        // out.
        context.method_44379(left, headerH, left + w, listBottom);
        RenderSystem.enableBlend();

        // Scrolling moves every row up from the y-40 origin.
        int entryTop = headerH - sidebarScroll;

        if (sidebarActiveTab == 0) {
            // ── Attractions tab ───────────────────────────────────
            final int bw = w - 4, bx = left + 2;
            // Rides category
            entryTop = drawCategorySeparator(context, left, entryTop, w, "■ Ritten", 0xFF55FF55, headerH, screenH);
            for (RideEntry ride : ConfigManager.getConfig().rides) {
                // Row y is captured before advancing, and the advance happens before the
                // visibility skip, so later rows keep their places.
                final int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                // Skips rows wholly above the list or starting below the screen; the clip handles
                // partial ones.
                if (ey + SIDEBAR_ENTRY_H < headerH || ey > screenH) continue;
                boolean hovered = mouseX >= left && mouseX <= left + w && mouseY >= ey && mouseY <= ey + SIDEBAR_ENTRY_H;
                // v selects the WIDGETS row, 86 when hovered and 66 otherwise; the three draws are
                // a 2 px left cap, a middle stretched over bw - 4 px and a 2 px right cap.
                int v = hovered ? 86 : 66;
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                context.method_25293(WIDGETS, bx,          ey, 2,    SIDEBAR_ENTRY_H, 0f,  v, 2,   20, 256, 256);
                context.method_25293(WIDGETS, bx + 2,      ey, bw-4, SIDEBAR_ENTRY_H, 2f,  v, 196, 20, 256, 256);
                context.method_25293(WIDGETS, bx + bw - 2, ey, 2,    SIDEBAR_ENTRY_H, 198f,v, 2,   20, 256, 256);
                class_2960 icon = RideIcons.getSmallIconTexture(ride.name);
                // Rides without a small icon fall back to RideIcons.PLACEHOLDER.
                if (icon == null) icon = RideIcons.PLACEHOLDER;
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                context.method_25290(icon, bx + 3, ey + 4, 0, 0, 12, 12, 12, 12);
                // 20 px are reserved for the icon; a shortened name ends in '…', and that is what
                // enables the full-name tooltip.
                String name = truncate(ride.name, bw - 20);
                if (hovered && name.endsWith("\u2026")) hoveredSidebarEntryTooltip = ride.name;
                int textColor = hovered ? 0xFFFFFFFF : 0xFFCCCCCC;
                context.method_27535(field_22787.field_1772, class_2561.method_43470(name), bx + 18, ey + 6, textColor);
            }

            // Shows category
            entryTop = drawCategorySeparator(context, left, entryTop, w, "★ Shows", 0xFFDD88FF, headerH, screenH);
            for (ShowEntry show : ShowRegistry.getAll()) {
                final int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                if (ey + SIDEBAR_ENTRY_H < headerH || ey > screenH) continue;
                boolean hovered = mouseX >= left && mouseX <= left + w && mouseY >= ey && mouseY <= ey + SIDEBAR_ENTRY_H;
                int v = hovered ? 86 : 66;
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                context.method_25293(WIDGETS, bx,          ey, 2,    SIDEBAR_ENTRY_H, 0f,  v, 2,   20, 256, 256);
                context.method_25293(WIDGETS, bx + 2,      ey, bw-4, SIDEBAR_ENTRY_H, 2f,  v, 196, 20, 256, 256);
                context.method_25293(WIDGETS, bx + bw - 2, ey, 2,    SIDEBAR_ENTRY_H, 198f,v, 2,   20, 256, 256);
                context.method_27535(field_22787.field_1772, class_2561.method_43470("★"), bx + 3, ey + 6, 0xFFDD88FF);
                String name = truncate(show.name, bw - 20);
                if (hovered && name.endsWith("\u2026")) hoveredSidebarEntryTooltip = show.name;
                int textColor = hovered ? 0xFFFFFFFF : 0xFFCCCCCC;
                context.method_27535(field_22787.field_1772, class_2561.method_43470(name), bx + 14, ey + 6, textColor);
            }

            // Playgrounds category
            entryTop = drawCategorySeparator(context, left, entryTop, w, "▲ Speeltuinen", 0xFF55FF55, headerH, screenH);
            for (PlaygroundEntry pg : PlaygroundRegistry.getAll()) {
                final int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                if (ey + SIDEBAR_ENTRY_H < headerH || ey > screenH) continue;
                boolean hovered = mouseX >= left && mouseX <= left + w && mouseY >= ey && mouseY <= ey + SIDEBAR_ENTRY_H;
                int v = hovered ? 86 : 66;
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                context.method_25293(WIDGETS, bx,          ey, 2,    SIDEBAR_ENTRY_H, 0f,  v, 2,   20, 256, 256);
                context.method_25293(WIDGETS, bx + 2,      ey, bw-4, SIDEBAR_ENTRY_H, 2f,  v, 196, 20, 256, 256);
                context.method_25293(WIDGETS, bx + bw - 2, ey, 2,    SIDEBAR_ENTRY_H, 198f,v, 2,   20, 256, 256);
                context.method_27535(field_22787.field_1772, class_2561.method_43470("▲"), bx + 3, ey + 6, 0xFF55FF55);
                String name = truncate(pg.name, bw - 20);
                if (hovered && name.endsWith("\u2026")) hoveredSidebarEntryTooltip = pg.name;
                int textColor = hovered ? 0xFFFFFFFF : 0xFFCCCCCC;
                context.method_27535(field_22787.field_1772, class_2561.method_43470(name), bx + 14, ey + 6, textColor);
            }
        } else if (sidebarActiveTab == 1) {
            // ── Sprookjesbos tab (Sprookjesbos signposts) ─────────
            final int bw = w - 4, bx = left + 2;
            // This tab has no category separator and no icon, so names get 10 px of margin instead
            // of 20.
            List<SprookjesbosEntry> sprookjes = SprookjesbosRegistry.getAll();
            // An empty list shows a placeholder line instead of rows.
            if (sprookjes.isEmpty()) {
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("Geen sprookjes geconfigureerd"),
                        left + 4, entryTop + 6, 0xFF777777);
            } else {
                for (SprookjesbosEntry sprookje : sprookjes) {
                    final int ey = entryTop;
                    entryTop += SIDEBAR_ENTRY_H;
                    if (ey + SIDEBAR_ENTRY_H < headerH || ey > screenH) continue;
                    boolean hovered = mouseX >= left && mouseX <= left + w && mouseY >= ey && mouseY <= ey + SIDEBAR_ENTRY_H;
                    int v = hovered ? 86 : 66;
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    context.method_25293(WIDGETS, bx,          ey, 2,    SIDEBAR_ENTRY_H, 0f,  v, 2,   20, 256, 256);
                    context.method_25293(WIDGETS, bx + 2,      ey, bw-4, SIDEBAR_ENTRY_H, 2f,  v, 196, 20, 256, 256);
                    context.method_25293(WIDGETS, bx + bw - 2, ey, 2,    SIDEBAR_ENTRY_H, 198f,v, 2,   20, 256, 256);
                    String name = truncate(sprookje.name, bw - 10);
                    if (hovered && name.endsWith("\u2026")) hoveredSidebarEntryTooltip = sprookje.name;
                    int textColor = hovered ? 0xFFFFFFFF : 0xFFCCCCCC;
                    context.method_27535(field_22787.field_1772, class_2561.method_43470(name), bx + 4, ey + 6, textColor);
                }
            }
        } else if (sidebarActiveTab == 3) {
            // ── Bosrijk tab ───────────────────────────────────────
            List<BosrijkEntry> cottages = BosrijkRegistry.getAll();
            if (cottages.isEmpty()) {
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("Geen huisjes geconfigureerd"),
                        left + 6, entryTop + 6, 0xFF777777);
            } else {
                for (BosrijkEntry cottage : cottages) {
                    final int ey = entryTop;
                    entryTop += SIDEBAR_ENTRY_H;
                    if (ey + SIDEBAR_ENTRY_H < headerH || ey > screenH) continue;
                    // The player's own cottage, per BosrijkBookingTracker, gets orange tones in
                    // both the glyph fallback and the name.
                    boolean isOwn = BosrijkBookingTracker.isPlayersEntry(cottage);
                    boolean hovered = mouseX >= left && mouseX <= left + w && mouseY >= ey && mouseY <= ey + SIDEBAR_ENTRY_H;
                    final int bw = w - 4, bx = left + 2;
                    int v = hovered ? 86 : 66;
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    context.method_25293(WIDGETS, bx,          ey, 2,    SIDEBAR_ENTRY_H, 0f,  v, 2,   20, 256, 256);
                    context.method_25293(WIDGETS, bx + 2,      ey, bw-4, SIDEBAR_ENTRY_H, 2f,  v, 196, 20, 256, 256);
                    context.method_25293(WIDGETS, bx + bw - 2, ey, 2,    SIDEBAR_ENTRY_H, 198f,v, 2,   20, 256, 256);
                    // Cottage type icon (if available) or fallback ⌂ glyph
                    net.minecraft.class_2960 cottageIcon = BosrijkIcons.getIconTexture(cottage.type);
                    // The type icon is a 32×32 source drawn at 16×16, 2 px below the row top.
                    final int iy = ey + 2;
                    if (cottageIcon != null) {
                        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                        RenderSystem.enableBlend();
                        context.method_25293(cottageIcon, bx + 2, iy, 16, 16, 0f, 0f, 32, 32, 32, 32);
                        RenderSystem.disableBlend();
                    } else {
                        int iconColor = isOwn ? 0xFFFFAA00 : 0xFF88CCFF;
                        context.method_27535(field_22787.field_1772,
                                class_2561.method_43470("⌂"), bx + 3, ey + 6, iconColor);
                    }
                    String name = truncate(cottage.displayName(), bw - 22);
                    int textColor = isOwn
                            ? (hovered ? 0xFFFFCC44 : 0xFFFFAA00)
                            : (hovered ? 0xFFFFFFFF : 0xFFCCCCCC);
                    context.method_27535(field_22787.field_1772, class_2561.method_43470(name), bx + 20, ey + 6, textColor);
                    // The ↗ hint marks hovered rows, since clicking one centres the map on that
                    // cottage and sets it as navigation target.
                    if (hovered) {
                        context.method_27535(field_22787.field_1772,
                                class_2561.method_43470("↗"),
                                bx + bw - 11, ey + 6, 0xFF00CCFF);
                    }
                }
            }

        } else if (sidebarActiveTab == 2) {
            // ── Friends tab — online friends ──────────
            hoveredFriendTooltip = null;
            java.util.List<String> friends = FriendsTracker.getOnlineFriends();
            if (friends.isEmpty()) {
                context.method_27535(field_22787.field_1772, class_2561.method_43470("Geen vrienden online"),
                        left + 6, entryTop + 6, 0xFF777777);
            } else {
                for (String friendName : friends) {
                    final int ey = entryTop;
                    entryTop += SIDEBAR_ENTRY_H;
                    if (ey + SIDEBAR_ENTRY_H < headerH || ey > screenH) continue;
                    // Friends are matched to mod users by name; hasMod means the friend is in
                    // ModUserRegistry, hasLocation that a position is shared.
                    OnlinePlayer op = ModUserRegistry.findByName(friendName);
                    boolean hasMod      = op != null;
                    boolean hasLocation = op != null && op.hasLocation();
                    boolean hovered = mouseX >= left && mouseX <= left + w && mouseY >= ey && mouseY <= ey + SIDEBAR_ENTRY_H;
                    final int bw = w - 4, bx = left + 2;
                    // Only friends with a location get the hovered look, since only they can be
                    // centred on.
                    int v = (hovered && hasLocation) ? 86 : 66;
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    context.method_25293(WIDGETS, bx,          ey, 2,    SIDEBAR_ENTRY_H, 0f,  v, 2,   20, 256, 256);
                    context.method_25293(WIDGETS, bx + 2,      ey, bw-4, SIDEBAR_ENTRY_H, 2f,  v, 196, 20, 256, 256);
                    context.method_25293(WIDGETS, bx + bw - 2, ey, 2,    SIDEBAR_ENTRY_H, 198f,v, 2,   20, 256, 256);
                    // Player head — by UUID if the friend has the mod, otherwise looked up by name
                    final int iy = ey + 4;
                    class_2960 skin = null;
                    if (hasMod) {
                        skin = SkinCompat.getSkinTextureForUuid(op.uuid());
                        if (skin != null) PlayerHeadCache.put(op.uuid(), friendName, skin);
                        else skin = PlayerHeadCache.get(op.uuid());
                    } else {
                        // Tab-list fallback: look up skin by player name
                        if (field_22787.method_1562() != null) {
                            // Without a mod entry the head is found by scanning method_2880 for a
                            // case-insensitive name match; a found skin is cached, and the head is
                            // then read from PlayerHeadCache by name.
                            Optional<class_640> entry = field_22787.method_1562().method_2880().stream()
                                    .filter(e -> e.method_2966().getName().equalsIgnoreCase(friendName))
                                    .findFirst();
                            if (entry.isPresent()) {
                                class_2960 tex = SkinCompat.getSkinTextureForUuid(entry.get().method_2966().getId());
                                if (tex != null) PlayerHeadCache.put(entry.get().method_2966().getId(), friendName, tex);
                            }
                        }
                        skin = PlayerHeadCache.getByName(friendName);
                    }
                    if (skin != null) {
                        // Heads of friends without a location are drawn at 45 % alpha; the colour
                        // is reset to opaque afterwards so later draws are not faded.
                        float headAlpha = hasLocation ? 1f : 0.45f;
                        RenderSystem.setShaderColor(1f, 1f, 1f, headAlpha);
                        RenderSystem.enableBlend();
                        context.method_25293(skin, bx + 3, iy, 12, 12, 8, 8, 8, 8, 64, 64);
                        context.method_25293(skin, bx + 3, iy, 12, 12, 40, 8, 8, 8, 64, 64);
                        RenderSystem.disableBlend();
                        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    } else {
                        context.method_27535(field_22787.field_1772,
                                class_2561.method_43470("♟"), bx + 5, ey + 6, 0xFF555555);
                    }
                    String displayName = truncate(friendName, bw - 22);
                    // Name colour: light grey, or white on hover, with a location; mid grey for
                    // mod users without one; dark grey without the mod.
                    int textColor = hasLocation
                            ? (hovered ? 0xFFFFFFFF : 0xFFCCCCCC)
                            : (hasMod ? 0xFF888888 : 0xFF555555);
                    context.method_27535(field_22787.field_1772, class_2561.method_43470(displayName), bx + 18, ey + 6, textColor);
                    if (hasLocation && hovered) {
                        context.method_27535(field_22787.field_1772, class_2561.method_43470("↗"),
                                bx + bw - 11, ey + 6, 0xFF00CCFF);
                    }
                    // Store tooltip — drawn after super.method_25394() in the deferred layer
                    if (hovered && !hasLocation) {
                        // Explains why a friend cannot be centred: a mod user listed by
                        // method_2871 but not sharing, one on a named server, one on an unknown
                        // other server, or a friend without the mod.
                        if (hasMod) {
                            // In tab list → not sharing location; elsewhere → different server
                            boolean inTabList = field_22787.method_1562() != null
                                    && field_22787.method_1562().method_2871(op.uuid()) != null;
                            if (inTabList)          hoveredFriendTooltip = friendName + " deelt locatie niet";
                            else if (op.server() != null) hoveredFriendTooltip = friendName + " speelt op " + op.server();
                            else                    hoveredFriendTooltip = friendName + " speelt op een andere server";
                        } else {
                            hoveredFriendTooltip = friendName + " heeft Sprookjescraft Helper niet geïnstalleerd";
                        }
                    }
                }
            }
        }

        // End-of-list spacer + scroll thumb
        drawSpacerButton(context, left, entryTop, w);
        RenderSystem.disableBlend();
        // The clip ends before the scrollbar and bottom tabs so they are not cut.
        context.method_44380();
        // Same row count as the scroll handler's; the +1 below counts the trailing spacer slot.
        int listSize = sidebarActiveTab == 1 ? SprookjesbosRegistry.getAll().size()
                     : sidebarActiveTab == 2 ? FriendsTracker.getOnlineFriends().size()
                     : sidebarActiveTab == 3 ? BosrijkRegistry.getAll().size()
                     : ConfigManager.getConfig().rides.size()
                       + ShowRegistry.getAll().size()
                       + PlaygroundRegistry.getAll().size() + 3;
        int totalH = (listSize + 1) * SIDEBAR_ENTRY_H;
        int visH = listBottom - headerH;
        // The thumb appears only when content exceeds the view; its height is proportional but at
        // least one row, e.g. visH 240 and totalH 380 give 151 px, and at the 140 px limit its top
        // is 40 + 140·89/140 = 129.
        if (totalH > visH) {
            int thumbH = Math.max(SIDEBAR_ENTRY_H, visH * visH / totalH);
            int thumbTop = headerH + (int)((long) sidebarScroll * (visH - thumbH) / (totalH - visH));
            context.method_25294(left + w - 3, headerH, left + w - 1, listBottom, 0x44FFFFFF);
            context.method_25294(left + w - 3, thumbTop, left + w - 1, thumbTop + thumbH, 0xAAFFFFFF);
        }

        // Bottom tab bar — two tabs (Sprookjesbos | Bosrijk), height = 20
        int sbW = w * 3 / 5;
        // The bottom bar splits 3:2, giving Sprookjesbos 72 px and Bosrijk 48 px at SIDEBAR_W 120.
        context.method_25294(left, listBottom, left + w, listBottom + 1, 0x55FFFFFF); // divider
        drawTabButton(context, mouseX, mouseY, left,      listBottom, sbW,     20, sidebarActiveTab == 1, "Sprookjesbos");
        context.method_25294(left + sbW, listBottom, left + sbW + 1, listBottom + 20, 0x33FFFFFF); // divider
        drawTabButton(context, mouseX, mouseY, left + sbW, listBottom, w - sbW, 20, sidebarActiveTab == 3, "Bosrijk");
    }

    /**
     * Draws one tab: the active tab gets the lightest fill and a 1 px underline, inactive ones
     * lighten on hover; the label is centred and grey unless active.
     */
    private void drawTabButton(class_332 context, int mouseX, int mouseY, int x, int y, int w, int h, boolean active, String label) {
        assert field_22787 != null;
        boolean hov = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = active ? 0xCC555555 : (hov ? 0xCC3A3A3A : 0xCC222222);
        context.method_25294(x, y, x + w, y + h, bg);
        if (active) context.method_25294(x, y + h - 1, x + w, y + h, 0xFFAAAAAA);
        context.method_27534(field_22787.field_1772,
                class_2561.method_43470(active ? "§f" + label : "§7" + label),
                x + w / 2, y + (h - 8) / 2, active ? 0xFFFFFFFF : 0xFFAAAAAA);
    }

    /** Returns the Y after drawing the separator (same as advancing entryTop by SIDEBAR_ENTRY_H). */
    private int drawCategorySeparator(class_332 context, int left, int entryTop, int w, String label, int textColor, int headerH, int screenH) {
        // Takes one full row slot like an entry, even off-screen, so rows below stay aligned with
        // the click walk; returns the advanced y.
        final int ey = entryTop;
        entryTop += SIDEBAR_ENTRY_H;
        if (ey + SIDEBAR_ENTRY_H < headerH || ey > screenH) return entryTop;
        final int bx = left + 2;
        final int bw = w - 4;
        // Dark amber fill with a gold border; the label carries the §6 colour code.
        context.method_25294(bx, ey, bx + bw, ey + SIDEBAR_ENTRY_H, 0xCC1A1200);
        context.method_49601(bx, ey, bw, SIDEBAR_ENTRY_H, 0xFFCC9900);
        assert field_22787 != null;
        context.method_27534(field_22787.field_1772,
                class_2561.method_43470("\u00A76" + label), left + w / 2, ey + 6, textColor);
        return entryTop;
    }

    /** Truncates {@code s} to fit within {@code maxPx} pixels, appending '…' if trimmed. */
    private String truncate(String s, int maxPx) {
        assert field_22787 != null;
        // Returns s unchanged if it fits; otherwise drops one character at a time until s + '…'
        // fits, keeping at least one character, so a very narrow maxPx still yields something like
        // "A…".
        if (field_22787.field_1772.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && field_22787.field_1772.method_1727(s + "\u2026") > maxPx)
            s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    /**
     * Draws the narrow sidebar pull tab with "Lijst" rotated -90° around the tab centre; its hover
     * box matches the click handler's inclusive test.
     */
    private void drawSidebarTab(class_332 context, int mouseX, int mouseY, int tx, int ty) {
        assert field_22787 != null;
        boolean hovered = mouseX >= tx && mouseX <= tx + TAB_W
                && mouseY >= ty && mouseY <= ty + TAB_H;
        context.method_25294(tx, ty, tx + TAB_W, ty + TAB_H, hovered ? 0xCC555555 : 0xCC333333);
        context.method_49601(tx, ty, TAB_W, TAB_H, 0xFF888888);

        String label = "Lijst";
        int labelW = field_22787.field_1772.method_1727(label);

        context.method_51448().method_22903();
        context.method_51448().method_46416(tx + TAB_W / 2f, ty + TAB_H / 2f, 0);
        context.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-90f));
        context.method_27535(field_22787.field_1772,
                class_2561.method_43470("§7" + label), -labelW / 2, -4, 0xFFCCCCCC);
        context.method_51448().method_22909();
    }

    // ── Filter panel rendering ────────────────────────────────────

    private void drawFilterPanel(class_332 context, int mouseX, int mouseY, int left) {
        // Draws the filter panel's nine rows from parallel arrays; index order must match the
        // toggle order in the click handler, with rows FILTER_ENTRY_H apart below the 22 px
        // header.
        assert field_22787 != null;
        int screenH  = field_22790;
        final int w  = FILTER_W;
        int headerH  = 22;

        // Background
        context.method_25294(left, 0, left + w, screenH, 0xAA000000);

        // Header
        context.method_27534(field_22787.field_1772,
                class_2561.method_43470("§7Filters"), left + w / 2, (headerH - 8) / 2, 0xFFAAAAAA);

        // Filter entries: label, on/off state, icon glyph, icon color
        String[]  labels    = {"Verkooppunten", "Rides", "Twinkelpunten", "Shows", "Speeltuinen", "Sprookjesbos", "Warps", "Online spelers", "Bosrijk huisjes"};
        boolean[] states    = {showVendors, showAttractions, showTwinkelpunten, showShows, showPlaygrounds, showSprookjesbos, showWarps, showOnlineUsers, showBosrijk};
        // A null icon marks the online-players row, which shows the own skin's head instead of a
        // glyph.
        String[]  icons     = {"◆",    "■",        "✦",              "★",      "▲",           "●",             "⊕",       null,             "⌂"};
        int[]     iconColors= {0xFFFF8800, 0xFF55FF55, 0xFF00EEFF, 0xFFDD88FF, 0xFF55FF55, 0xFFFFDD00, 0xFF00CCFF, 0xFFFFD700,       0xFF88CCFF};
        // Per-row nudges for the ● and ⊕ glyphs, which share the 1.5× scale of the others.
        int[]     iconOffsetX={0, 0, 0, 0, 0, 2, 2, 0, 0};
        int[]     iconOffsetY={0, 0, 0, 0, 0, -2, -2, 0, 0};

        for (int i = 0; i < labels.length; i++) {
            int ry = headerH + i * FILTER_ENTRY_H;
            boolean on      = states[i];
            // The y range is half-open, as in the click handler, so a boundary pixel belongs to
            // one row only.
            boolean hov     = mouseX >= left && mouseX <= left + w && mouseY >= ry && mouseY < ry + FILTER_ENTRY_H;

            final int bx = left + 2;
            final int bw = w - 4;
            int v = hov ? 86 : 66;
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            context.method_25293(WIDGETS, bx,          ry, 2,    FILTER_ENTRY_H, 0f,  v, 2,   20, 256, 256);
            context.method_25293(WIDGETS, bx + 2,      ry, bw-4, FILTER_ENTRY_H, 2f,  v, 196, 20, 256, 256);
            context.method_25293(WIDGETS, bx + bw - 2, ry, 2,    FILTER_ENTRY_H, 198f,v, 2,   20, 256, 256);

            int textY = ry + 7;
            int iconX   = bx + 4;
            int labelX  = bx + 22;

            // The 10 px head is centred vertically in the 22 px row; without a skin a ● in gold or
            // grey stands in.
            if (icons[i] == null) {
                // Player head — use current player's skin
                class_2960 skin = field_22787.field_1724 != null
                        ? SkinCompat.getSkinTexture(field_22787.field_1724) : null;
                if (skin != null) {
                    int headSize = 10;
                    int headY = ry + (FILTER_ENTRY_H - headSize) / 2;
                    RenderSystem.enableBlend();
                    context.method_25293(skin, iconX, headY, headSize, headSize, 8, 8, 8, 8, 64, 64);
                    context.method_25293(skin, iconX, headY, headSize, headSize, 40, 8, 8, 8, 64, 64);
                    RenderSystem.disableBlend();
                } else {
                    context.method_27535(field_22787.field_1772,
                            class_2561.method_43470("●"), iconX, textY, on ? 0xFFFFD700 : 0xFF555555);
                }
            } else {
                context.method_51448().method_22903();
                float scale = 1.5f;
                // Glyphs are scaled 1.5× from a point one pixel above the text line, plus any
                // per-row nudge.
                context.method_51448().method_46416(iconX + iconOffsetX[i], textY - 1 + iconOffsetY[i], 0);
                context.method_51448().method_22905(scale, scale, 1f);
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470(icons[i]), 0, 0, on ? iconColors[i] : 0xFF555555);
                context.method_51448().method_22909();
            }

            // Disabled rows grey out both icon and label.
            int labelColor = on ? 0xFFFFFFFF : 0xFF888888;
            context.method_27535(field_22787.field_1772,
                    class_2561.method_43470(labels[i]), labelX, textY, labelColor);
        }
    }

    /**
     * Mirror of drawSidebarTab for the filter panel, labelled "Filter".
     */
    private void drawFilterTab(class_332 context, int mouseX, int mouseY, int tx, int ty) {
        assert field_22787 != null;
        boolean hovered = mouseX >= tx && mouseX <= tx + TAB_W
                && mouseY >= ty && mouseY <= ty + TAB_H;
        context.method_25294(tx, ty, tx + TAB_W, ty + TAB_H, hovered ? 0xCC555555 : 0xCC333333);
        context.method_49601(tx, ty, TAB_W, TAB_H, 0xFF888888);

        String label = "Filter";
        int labelW = field_22787.field_1772.method_1727(label);

        context.method_51448().method_22903();
        context.method_51448().method_46416(tx + TAB_W / 2f, ty + TAB_H / 2f, 0);
        context.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-90f));
        context.method_27535(field_22787.field_1772,
                class_2561.method_43470("§7" + label), -labelW / 2, -4, 0xFFCCCCCC);
        context.method_51448().method_22909();
    }

    private void drawSpacerButton(class_332 context, int left, int ey, int w) {
        // intentionally empty
    }

    /**
     * Maps a click inside the sidebar to a tab switch or a list row by walking the rows in the
     * same order and spacing as drawSidebar; rows centre the map on their target at zoom 4.
     */
    private void handleSidebarClick(double mouseX, double mouseY, int left, int top) {
        int headerH = 40;

        // Bottom tab bar: two tabs (Sprookjesbos | Bosrijk), height = 20
        if (mouseY >= field_22790 - 20) {
            int sbW  = SIDEBAR_W * 3 / 5; // 72 px
            // The left 72 px select tab 1 and the rest tab 3; switching resets the scroll, and
            // re-clicking the active tab changes nothing.
            int newTab = (mouseX < left + sbW) ? 1 : 3;
            if (sidebarActiveTab != newTab) { sidebarActiveTab = newTab; sidebarScroll = 0; }
            return;
        }

        // Top tab bar: two tabs (Attracties | Vrienden), height = 20
        if (mouseY >= 0 && mouseY < 20) {
            int tw0 = SIDEBAR_W / 2;
            // Top bar: left half selects tab 0, right half tab 2.
            int newTab = (mouseX < left + tw0) ? 0 : 2;
            if (sidebarActiveTab != newTab) { sidebarActiveTab = newTab; sidebarScroll = 0; }
            return;
        }

        // Rows start at y 40 minus the scroll, the origin drawSidebar uses, so unscrolled clicks
        // between y 20 and 40 match no row.
        int entryTop = headerH - sidebarScroll;

        if (sidebarActiveTab == 0) {
            // Skip rides category separator
            entryTop += SIDEBAR_ENTRY_H;
            // Each category separator is skipped by one row height, exactly as
            // drawCategorySeparator consumes one, so clicks on a separator match no row.
            for (RideEntry ride : ConfigManager.getConfig().rides) {
                int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                if (mouseY >= ey && mouseY < ey + SIDEBAR_ENTRY_H) {
                    // Rides without an entrance consume the click without moving the map.
                    if (ride.entrance != null) {
                        centerX = ride.entrance.x + 0.5;
                        centerZ = ride.entrance.z + 0.5;
                        // Every sidebar jump sets zoom 4 (4 px per block) and rebuilds at once.
                        zoom    = 4.0;
                        rebuildTexture();
                    }
                    return;
                }
            }
            // Skip shows category separator
            entryTop += SIDEBAR_ENTRY_H;
            for (ShowEntry show : ShowRegistry.getAll()) {
                int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                if (mouseY >= ey && mouseY < ey + SIDEBAR_ENTRY_H) {
                    centerX = show.x;
                    centerZ = show.z;
                    zoom    = 4.0;
                    rebuildTexture();
                    return;
                }
            }
            // Skip playgrounds category separator
            entryTop += SIDEBAR_ENTRY_H;
            for (PlaygroundEntry pg : PlaygroundRegistry.getAll()) {
                int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                if (mouseY >= ey && mouseY < ey + SIDEBAR_ENTRY_H) {
                    centerX = pg.x;
                    centerZ = pg.z;
                    zoom    = 4.0;
                    rebuildTexture();
                    return;
                }
            }
        } else if (sidebarActiveTab == 1) {
            // Sprookjesbos signposts — click to center the map on it
            for (SprookjesbosEntry sprookje : SprookjesbosRegistry.getAll()) {
                int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                if (mouseY >= ey && mouseY < ey + SIDEBAR_ENTRY_H) {
                    centerX = sprookje.x;
                    centerZ = sprookje.z;
                    zoom    = 4.0;
                    rebuildTexture();
                    return;
                }
            }
        } else if (sidebarActiveTab == 2) {
            // Friends tab — center on the friend if their location is known
            java.util.List<String> friends = FriendsTracker.getOnlineFriends();
            for (String friendName : friends) {
                int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                if (mouseY >= ey && mouseY < ey + SIDEBAR_ENTRY_H) {
                    OnlinePlayer op = ModUserRegistry.findByName(friendName);
                    // Friends without a shared location consume the click without moving the map.
                    if (op != null && op.hasLocation()) {
                        centerX = op.x();
                        centerZ = op.z();
                        zoom    = 4.0;
                        rebuildTexture();
                    }
                    return;
                }
            }
        } else {
            // Bosrijk tab — center on cottage and set as navigation target
            for (BosrijkEntry cottage : BosrijkRegistry.getAll()) {
                int ey = entryTop;
                entryTop += SIDEBAR_ENTRY_H;
                if (mouseY >= ey && mouseY < ey + SIDEBAR_ENTRY_H) {
                    centerX = cottage.x;
                    centerZ = cottage.z;
                    zoom    = 4.0;
                    rebuildTexture();
                    RideEntry proxy = new RideEntry();
                    proxy.name     = cottage.displayName();
                    proxy.entrance = new TriggerPos((int) cottage.x, (int) cottage.y, (int) cottage.z);
                    // Cottage rows also set the cottage as navigation target but, unlike map
                    // right-clicks, keep the map open.
                    NavigationManager.setTarget(proxy);
                    return;
                }
            }
        }
    }

    /**
     * Sets the ride as target, then closes through method_25419, which also saves preferences and
     * frees the texture.
     */
    private void navigateAndClose(RideEntry ride) {
        NavigationManager.setTarget(ride);
        method_25419(); // close map and flush dirty tiles
    }

    /** Issues the warp command immediately and closes the map. */
    private void executeWarp(String warpName) {
        // Warp with no follow-up navigation target.
        executeWarp(warpName, null);
    }

    /**
     * Issues the warp command immediately and closes the map.
     * If {@code autoNavTarget} is non-null and auto-navigation after warp is enabled in
     * ApiConfig, it is set as the active navigation target.
     */
    private void executeWarp(String warpName, RideEntry autoNavTarget) {
        // Closes first, then passes "warp " plus the name to the player's field_3944.method_45730;
        // nothing is sent without a player. The follow-up target is set only when ApiConfig's
        // autoNavAfterWarp is on.
        method_25419(); // close map immediately
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.field_3944.method_45730("warp " + warpName);
            // Auto-navigate after warp if enabled
            if (autoNavTarget != null && nl.raldetro.sprookjescrafthelper.client.config.ApiConfig.get().autoNavAfterWarp) {
                nl.raldetro.sprookjescrafthelper.client.tracker.NavigationManager.setTarget(autoNavTarget);
            }
        }
    }

    /**
     * Returns the set of all attraction/show/playground/sprookje names currently
     * known to the registries — used by {@link WarpRegistry#getUnmatched} to
     * decide which warps deserve their own standalone marker on the map.
     */
    private java.util.Set<String> allAttractionNames() {
        // A new set on each call; ride names are null-checked, names from the other registries are
        // added as they are.
        java.util.Set<String> names = new java.util.HashSet<>();
        for (RideEntry r : ConfigManager.getConfig().rides) {
            if (r.name != null) names.add(r.name);
        }
        for (ShowEntry s : ShowRegistry.getAll())               names.add(s.name);
        for (PlaygroundEntry p : PlaygroundRegistry.getAll())   names.add(p.name);
        for (SprookjesbosEntry sp : SprookjesbosRegistry.getAll()) names.add(sp.name);
        return names;
    }

    // ── Marker hover tooltip ──────────────────────────────────────

    /**
     * Renders a small tooltip for a hovered warp marker.
     * Rides, shows, playgrounds, twinkelpunten and vendors have their own richer tooltips elsewhere.
     */
    private void drawMarkerTooltip(class_332 context, double mouseX, double mouseY) {
        assert field_22787 != null;
        // Returns when any rich-tooltip kind is hovered, so only a hovered warp produces a line
        // here.
        if (currentlyHoveredRide != null || currentlyHoveredShow != null
                || currentlyHoveredPlayground != null || currentlyHoveredTwinkelpunt != null
                || currentlyHoveredVendor != null) return;

        String line = null;
        if (currentlyHoveredWarp != null) {
            line = "§7\ue100 §o§fWarp naar §e" + currentlyHoveredWarp.fullName;
        } else if (currentlyHoveredVendor != null) {
            line = "§7LMB §f» Inventory  §8|  §7RMB §f» Navigeren";
        }
        if (line == null) return;

        // Single-line box: text width plus 4 px padding each side, 16 px tall, placed 12 px right
        // of and above the cursor, flipped left at the right screen edge and below the cursor at
        // the top.
        int pad = 4;
        int w = field_22787.field_1772.method_1727(line) + pad * 2;
        int h = 8 + pad * 2;
        int tx = (int) mouseX + 12;
        int ty = (int) mouseY - h - 4;
        if (tx + w > field_22789) tx = (int) mouseX - w - 4;
        if (ty < 0)               ty = (int) mouseY + 14;

        context.method_51448().method_22903();
        // Depth 450 puts this box level with the popups.
        context.method_51448().method_46416(0, 0, 450);
        context.method_25294(tx - 1, ty - 1, tx + w + 1, ty + h + 1, 0xFF000000);
        context.method_25294(tx,     ty,     tx + w,     ty + h,     0xDD101018);
        context.method_27535(field_22787.field_1772, class_2561.method_43470(line),
                tx + pad, ty + pad, 0xFFFFFFFF);
        context.method_51448().method_22909();
    }

    // ── Vendor item panel ─────────────────────────────────────────

    private void drawVendorItemPanel(class_332 context, int mouseX, int mouseY) {
        // Draws the open vendor's inventory as a centred 9-column slot grid, stores its bounds for
        // the click handler, and sets hoveredPanelItem and the preview item; because this runs in
        // render, the click handler sees the slot under the cursor from the last frame.
        assert field_22787 != null;
        // 2D GUI panel — same coordinate constants for draw and hit-detection.
        java.util.List<VendorEntry.VendorItem> items = expandedVendor.items;
        final int COLS    = 9;
        final int SLOT    = 18;
        final int PAD_X   = 7;
        final int TITLE_H = 17;
        final int PAD_B   = 7;

        // Ceiling division with at least one row; e.g. 10 items give 2 rows and a height of 17 +
        // 36 + 7 = 60, while an empty list still shows one empty row.
        int rows   = Math.max(1, (items.size() + COLS - 1) / COLS);
        int panelW = COLS * SLOT + PAD_X * 2;           // 176
        int panelH = TITLE_H + rows * SLOT + PAD_B;
        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790  - panelH) / 2;

        // Store geometry so mouseClicked() can do accurate hit-detection
        expandedPanelX = panelX;
        expandedPanelY = panelY;
        expandedPanelW = panelW;
        expandedPanelH = panelH;

        // ── Panel background — Minecraft container look ──────
        // Fill: classic MC gray (0xFFC6C6C6)
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xFFC6C6C6);
        // Outer border
        context.method_25294(panelX,             panelY,             panelX + panelW,     panelY + 1,          0xFF555555);
        context.method_25294(panelX,             panelY,             panelX + 1,          panelY + panelH,     0xFF555555);
        context.method_25294(panelX,             panelY + panelH - 1, panelX + panelW,   panelY + panelH,     0xFFFFFFFF);
        context.method_25294(panelX + panelW - 1, panelY,            panelX + panelW,     panelY + panelH,     0xFFFFFFFF);
        // Inner bevel highlight (top-left) and shadow (bottom-right)
        context.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 2, 0xFFFFFFFF);
        context.method_25294(panelX + 1, panelY + 1, panelX + 2, panelY + panelH - 1, 0xFFFFFFFF);
        context.method_25294(panelX + 1, panelY + panelH - 2, panelX + panelW - 1, panelY + panelH - 1, 0xFF373737);
        context.method_25294(panelX + panelW - 2,  panelY + 1, panelX + panelW - 1, panelY + panelH - 1, 0xFF373737);

        // ── Title ─────────────────────────────────────────────────────
        context.method_51433(field_22793, expandedVendor.name,
                panelX + PAD_X + 1, panelY + 6, 0xFF404040, false);

        // Thin separator below title
        context.method_25294(panelX + PAD_X, panelY + TITLE_H - 2, panelX + panelW - PAD_X, panelY + TITLE_H - 1, 0xFF8B8B8B);

        // ── Item grid — classic MC slot look ──────────────────────────
        int gridX = panelX + PAD_X;
        int gridY = panelY + TITLE_H;
        // Cleared before the grid loop so it stays null unless the cursor is over a filled slot
        // this frame.
        hoveredPanelItem = null;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < COLS; col++) {
                int sx = gridX + col * SLOT;
                int sy = gridY + row * SLOT;

                // Slot: dark top/left edge, light bottom/right edge, medium fill
                context.method_25294(sx,          sy,          sx + SLOT,      sy + 1,          0xFF373737);
                context.method_25294(sx,          sy,          sx + 1,         sy + SLOT,       0xFF373737);
                context.method_25294(sx,          sy + SLOT - 1, sx + SLOT,    sy + SLOT,       0xFFFFFFFF);
                context.method_25294(sx + SLOT-1, sy,          sx + SLOT,      sy + SLOT,       0xFFFFFFFF);
                context.method_25294(sx + 1,      sy + 1,      sx + SLOT - 1,  sy + SLOT - 1,  0xFF8B8B8B);

                // Slot index is row-major; slots past the item count are drawn empty.
                int i = row * COLS + col;
                if (i >= items.size()) continue;

                VendorEntry.VendorItem vi = items.get(i);
                // Stacks are rebuilt from the stored id and NBT for every filled slot on every
                // frame.
                net.minecraft.class_1799 stack = reconstructStack(vi);
                context.method_51427(stack, sx + 1, sy + 1);
                context.method_51431(field_22793, stack, sx + 1, sy + 1); // item count badge

                // Hover highlight
                if (mouseX >= sx + 1 && mouseX < sx + SLOT - 1 && mouseY >= sy + 1 && mouseY < sy + SLOT - 1) {
                    // The hover region is the 16×16 interior, excluding the 1 px bevel.
                    context.method_25294(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, 0x80FFFFFF);
                    hoveredPanelItem = vi;
                }
            }
        }

        // ── Item tooltip ────────
        if (hoveredPanelItem != null) {
            VendorEntry.VendorItem vi = hoveredPanelItem;
            String huskId = "";
            // An NBT string that fails to parse leaves huskId empty, which hides both the preview
            // hint and the owned check.
            if (!vi.rawNbt.isEmpty()) {
                try {
                    net.minecraft.class_2487 nbt = net.minecraft.class_2522.method_10718(vi.rawNbt);
                    huskId = nbt.method_10558("husk-item-id");
                } catch (Exception ignored) {}
            }
            boolean isPreviewable = !huskId.isEmpty();

            java.util.List<net.minecraft.class_2561> tooltip = new java.util.ArrayList<>();

            // Item name — plus green check if already owned
            net.minecraft.class_2561 nameText = safeTextFromJson(vi.displayName);
            // A green ✓ is appended when OwnedItemsRegistry lists this husk id.
            if (!huskId.isEmpty() && nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry.contains(huskId)) {
                nameText = net.minecraft.class_2561.method_43473()
                        .method_10852(nameText)
                        .method_10852(net.minecraft.class_2561.method_43470(" §a✓"));
            }
            tooltip.add(nameText);

            // Lore lines
            for (String loreJson : vi.lore) {
                tooltip.add(safeTextFromJson(loreJson));
            }

            tooltip.add(net.minecraft.class_2561.method_43470("§8──────────────────"));
            // Action hints: this vendor's location, the nearest vendor selling the item, and a
            // preview hint when previewable.
            tooltip.add(net.minecraft.class_2561.method_43470("§7\ue100 §o§fNavigeer naar §r§7" + expandedVendor.name));
            tooltip.add(net.minecraft.class_2561.method_43470("§7\ue101 §o§fNavigeer naar dichtstbijzijnde verkoper"));
            if (isPreviewable) {
                tooltip.add(net.minecraft.class_2561.method_43470("§7\ue104 §o§fPreview"));
            }

            // The overlay item is the rebuilt stack when previewable and cleared otherwise; the
            // text tooltip is hidden while the overlay is active.
            PlayerItemPreviewOverlay.mapHoveredItem = isPreviewable ? reconstructStack(vi) : net.minecraft.class_1799.field_8037;
            if (!PlayerItemPreviewOverlay.isActive(class_310.method_1551())) {
                context.method_51448().method_22903();
                context.method_51448().method_46416(0, 0, 100);
                context.method_51434(field_22793, tooltip, mouseX, mouseY);
                context.method_51448().method_22909();
            }

        } else {
            PlayerItemPreviewOverlay.mapHoveredItem = net.minecraft.class_1799.field_8037;
        }
    }

    /**
     * Parses a Minecraft JSON text component, falling back to plain text if parsing fails.
     */
    private static net.minecraft.class_2561 safeTextFromJson(String json) {
        try {
            // A null result and a parse exception both fall back to the raw string as literal
            // text.
            net.minecraft.class_2561 t = TextCompat.fromJson(json);
            if (t != null) return t;
        } catch (Exception ignored) {}
        return net.minecraft.class_2561.method_43470(json);
    }

    /**
     * Reconstructs an ItemStack from a VendorEntry.VendorItem, falling back to OwnedItemsRegistry
     * when the primary itemId is empty.
     */
    private static net.minecraft.class_1799 reconstructStack(VendorEntry.VendorItem vi) {
        // Resolution order: the item's own id and NBT; if the id is empty and a husk id exists,
        // the id and NBT from OwnedItemsRegistry; otherwise, or for an id class_7923.field_41178
        // does not resolve, class_1802.field_8077.
        String itemId = vi.itemId;
        String rawNbt = vi.rawNbt;
        if (itemId.isEmpty() && vi.huskItemId != null) {
            String fallbackId = nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry.getItemId(vi.huskItemId);
            String fallbackNbt = nl.raldetro.sprookjescrafthelper.client.vendor.OwnedItemsRegistry.getRawNbt(vi.huskItemId);
            if (fallbackId != null) {
                itemId = fallbackId;
                // Fallback NBT is used only together with a fallback id, and defaults to empty.
                rawNbt = fallbackNbt != null ? fallbackNbt : "";
            }
        }
        if (itemId.isEmpty()) return new net.minecraft.class_1799(net.minecraft.class_1802.field_8077);
        net.minecraft.class_1792 item = net.minecraft.class_7923.field_41178
                .method_17966(IdentifierCompat.of(itemId))
                .orElse(net.minecraft.class_1802.field_8077);
        net.minecraft.class_1799 stack = new net.minecraft.class_1799(item);
        // Unparseable NBT is ignored, leaving the plain item.
        if (!rawNbt.isEmpty()) {
            try {
                net.minecraft.class_2487 nbt = net.minecraft.class_2522.method_10718(rawNbt);
                ItemNbtCompat.setNbt(stack, nbt);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException ignored) {}
        }
        return stack;
    }

    /** Navigate to {@code vendor} and close the map screen (no item name). */
    private void navigateToVendorAndClose(VendorEntry vendor) {
        navigateToVendorAndClose(vendor, null);
    }

    /**
     * Navigate to {@code vendor} and close the map screen.
     * {@code temporaryItemName} (may be null) is passed on to {@link NavigationManager}.
     */
    private void navigateToVendorAndClose(VendorEntry vendor, String temporaryItemName) {
        RideEntry proxy = new RideEntry();
        proxy.name     = vendor.name;
        // Vendor coordinates are truncated to int for the TriggerPos; the item name, or null,
        // travels with the target.
        proxy.entrance = new TriggerPos((int) vendor.x, (int) vendor.y, (int) vendor.z);
        NavigationManager.setTarget(proxy, temporaryItemName);
        method_25419();
    }

    /** Navigate to {@code tp} and close the map screen. */
    private void navigateToTwinkelpuntAndClose(TwinkelpuntEntry tp) {
        RideEntry proxy = new RideEntry();
        // Unnamed twinkelpunten navigate under the label "Twinkelpunt".
        proxy.name     = tp.name != null ? tp.name : "Twinkelpunt";
        proxy.entrance = new TriggerPos((int) tp.x, (int) tp.y, (int) tp.z);
        NavigationManager.setTarget(proxy);
        method_25419();
    }

    /** Hover tooltip near the mouse cursor for a twinkelpunt icon. */
    private void drawTwinkelpuntTooltip(class_332 context, int mouseX, int mouseY, TwinkelpuntEntry tp) {
        // Fixed three-line box, 48 px tall, with title, torch hint and navigation hint 12 px apart
        // inside a cyan border.
        assert field_22787 != null;
        final int PAD      = 6;
        final int LH       = 10;

        String displayName  = tp.name != null ? tp.name : "Twinkelpunt";
        net.minecraft.class_2561 titleLine  = net.minecraft.class_2561.method_43470("§7Twinkelpunt: §b§l" + displayName);
        net.minecraft.class_2561 toortsLine = net.minecraft.class_2561.method_43470("§o§7Gebruik je §bTwinkeltoorts §7op dit §bTwinkelpunt§7!");
        net.minecraft.class_2561 navLine    = net.minecraft.class_2561.method_43470("§7\ue101 §o§fNavigeer naar Twinkelpunt");

        int w0 = field_22787.field_1772.method_27525(titleLine);
        int w1 = field_22787.field_1772.method_27525(toortsLine);
        int w2 = field_22787.field_1772.method_27525(navLine);
        // Width is the widest of the three lines plus 12 px, 6 px padding each side.
        int boxW = 12 + Math.max(w0, Math.max(w1, w2));
        int boxH = 48;

        // Placement: 14 px right of and above the cursor, flipped left if it would come within 4
        // px of the right edge, moved below if above the top, then clamped into the screen
        // vertically.
        int tx = mouseX + 14, ty = mouseY - boxH - 4;
        if (tx + boxW > field_22789 - 4) tx = Math.max(4, mouseX - boxW - 6);
        if (ty < 2)              ty = mouseY + 14;
        if (ty + boxH > field_22790 - 4) ty = field_22790 - 4 - boxH;
        if (ty < 2)              ty = 2;

        context.method_25294(tx, ty, tx + boxW, ty + boxH, 0xD0000000);
        context.method_49601(tx, ty, boxW, boxH, 0xFF00EEFF); // cyan border for twinkelpunt

        int txtX = tx + PAD, txtY = ty + PAD;
        context.method_27535(field_22787.field_1772, titleLine,  txtX, txtY, 0xFFFFFFFF); txtY += 12;
        context.method_27535(field_22787.field_1772, toortsLine, txtX, txtY, 0xFFFFFFFF); txtY += 12;
        context.method_27535(field_22787.field_1772, navLine,    txtX, txtY, 0xFFFFFFFF);

        // Extra text lines (if any)
        if (tp.extraText != null && !tp.extraText.isBlank()) {
            // Extra lines start 12 px below the last hint and follow 10 px apart in yellow.
            String[] extraLines = tp.extraText.split("\\n");
            for (String el : extraLines) boxW = Math.max(boxW, 12 + field_22787.field_1772.method_1727(el));
            txtY += 12;
            for (String el : extraLines) {
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("§e" + el), txtX, txtY, 0xFFFFFFFF);
                txtY += LH;
            }
        }
    }

    /** Hover tooltip near the mouse cursor for a vendor icon. */
    private void drawVendorTooltip(class_332 context, int mouseX, int mouseY, VendorEntry vendor) {
        // Builds the vendor tooltip from optional parts and sizes the box to match: title,
        // navigation hint, an inventory hint unless hideInventory, a debug line when
        // devModeLogVendorFilter is on, then extra text lines.
        assert field_22787 != null;
        final int PAD = 6;
        final int LH = 10;
        boolean vendorDbg = nl.raldetro.sprookjescrafthelper.client.config.ApiConfig.get().devModeLogVendorFilter;

        net.minecraft.class_2561 titleLine = net.minecraft.class_2561.method_43470("§7Verkooppunt: §6§l" + vendor.name);
        net.minecraft.class_2561 navLine = net.minecraft.class_2561.method_43470("§7\ue101 §o§fNavigeer naar Verkooppunt");
        net.minecraft.class_2561 invLine = vendor.hideInventory
            ? null
            : net.minecraft.class_2561.method_43470("§7\ue100 §o§fLaat inventory zien");
        String[] extraLines = vendor.extraText != null && !vendor.extraText.isBlank()
            ? vendor.extraText.split("\\n")
            : new String[0];

        int maxW = Math.max(
            field_22787.field_1772.method_27525(titleLine),
            field_22787.field_1772.method_27525(navLine)
        );
        net.minecraft.class_2561 dbgLine = vendorDbg
            ? net.minecraft.class_2561.method_43470(
                "§8[dbg] hideV=" + vendor.hideVendor + " hideI=" + vendor.hideInventory
                + " src=" + nl.raldetro.sprookjescrafthelper.client.vendor.VendorRegistry.debugSource(vendor))
            : null;
        if (invLine != null) maxW = Math.max(maxW, field_22787.field_1772.method_27525(invLine));
        if (dbgLine != null) maxW = Math.max(maxW, field_22787.field_1772.method_27525(dbgLine));
        for (String el : extraLines) maxW = Math.max(maxW, field_22787.field_1772.method_1727(el));

        // Height is 34 px plus 10 per optional line plus 2 + 10 per extra line; e.g. the inventory
        // hint and two extra lines give 34 + 10 + 22 = 66.
        int boxH = 34
            + (invLine != null ? 10 : 0)
            + (dbgLine != null ? 10 : 0)
            + (extraLines.length > 0 ? 2 + extraLines.length * 10 : 0);
        int boxW = 12 + maxW;

        int tx = mouseX + 14, ty = mouseY - boxH - 4;
        if (tx + boxW > field_22789 - 4) tx = Math.max(4, mouseX - boxW - 6);
        if (ty < 2) ty = mouseY + 14;
        if (ty + boxH > field_22790 - 4) ty = field_22790 - 4 - boxH;
        if (ty < 2) ty = 2;

        context.method_25294(tx, ty, tx + boxW, ty + boxH, 0xD0000000);
        // Orange border, matching the vendor marker colour.
        context.method_49601(tx, ty, boxW, boxH, 0xFFFF8800);

        int txtX = tx + PAD;
        int txtY = ty + PAD;
        context.method_27535(field_22787.field_1772, titleLine, txtX, txtY, 0xFFFFFFFF);
        txtY += 12;
        context.method_27535(field_22787.field_1772, navLine, txtX, txtY, 0xFFFFFFFF);
        txtY += LH;
        if (invLine != null) {
            context.method_27535(field_22787.field_1772, invLine, txtX, txtY, 0xFFFFFFFF);
            txtY += LH;
        }
        if (dbgLine != null) {
            context.method_27535(field_22787.field_1772, dbgLine, txtX, txtY, 0xFFAAAAAA);
            txtY += LH;
        }
        if (extraLines.length > 0) {
            txtY += 2;
            for (String el : extraLines) {
                context.method_27535(field_22787.field_1772,
                        net.minecraft.class_2561.method_43470("§e" + el), txtX, txtY, 0xFFFFFFFF);
                txtY += LH;
            }
        }
    }

    // ── Texture management ────────────────────────────────────────

    /**
     * Full redraw of the texture around the current view center.
     * Renders all tiles that intersect the current viewport into the fixed texture,
     * then records the world position at which it was built.
     */
    private void rebuildTexture() {
        // Resamples the whole IMG × IMG image around the current centre: loads the needed chunks
        // from disk, reads one block colour per pixel, then stores the build centre and refreshes
        // the texture. The work scales with the pixel count, which is why drags skip it until
        // release.
        assert field_22787 != null;
        // Allocated once and reused; nulled again only on close.
        if (mapImage == null) mapImage = new class_1011(IMG, IMG, false);

        double bpp  = 1.0 / zoom;
        int    half = IMG / 2;

        // Pre-load all tiles for the viewport from disk into MapTileCache memory
        int viewportRadiusChunks = (int) Math.ceil(half * bpp / 16.0) + 1;
        // Radius in chunks covering half the view plus one, e.g. zoom 2 gives ceil(128/16) + 1 =
        // 9, zoom 1 gives 17 and zoom 16 gives 2; chunk coordinates use floor then >> 4, so block
        // -1 lies in chunk -1.
        int centerCx = (int) Math.floor(centerX) >> 4;
        int centerCz = (int) Math.floor(centerZ) >> 4;
        MapTileCache.loadAreaFromDisk(centerCx, centerCz, viewportRadiusChunks);

        for (int py = 0; py < IMG; py++) {
            for (int px = 0; px < IMG; px++) {
                // Each pixel samples the block under its world position, floored so negatives
                // round down; at zoom 4, four pixels in a row share one block.
                int bx = (int) Math.floor(centerX + (px - half) * bpp);
                int bz = (int) Math.floor(centerZ + (py - half) * bpp);
                // Lookup is per chunk; inside the 16×16 tile the index is z-row-major, and & 15
                // gives the local coordinate for negatives too (bx = -1 gives 15).
                int[] tile = MapTileCache.get(new class_1923(new class_2338(bx, 0, bz)));
                // Uncached chunks paint as near-black 0xFF111111.
                int argb = tile != null ? tile[(bz & 15) * 16 + (bx & 15)] : 0xFF111111;
                // Colours are stored with red and blue swapped; see argbToAbgr.
                mapImage.method_4305(px, py, argbToAbgr(argb));
            }
        }

        // Recorded after sampling so render's shift becomes zero for this image.
        textureCenterX = centerX;
        textureCenterZ = centerZ;

        // The first build registers a texture; later builds only refresh the existing one from
        // mapImage.
        if (mapTexture == null) {
            mapTexture = new class_1043(mapImage);
            field_22787.method_1531().method_4616(MAP_TEXTURE_ID, mapTexture);
        } else {
            mapTexture.method_4524(); // re-upload GPU data from mapImage
        }

        if (field_22787.field_1724 != null) {
            // Resets the player-moved baseline, so render's recentre check counts from here.
            lastRebuildPlayerX = (int) field_22787.field_1724.method_23317();
            lastRebuildPlayerZ = (int) field_22787.field_1724.method_23321();
        }
    }

    /** Maps "(?i)park N" to the normalized "park" name; all other values pass through unchanged. */
    private static String markerDimension(String world) {
        // "Park 2" and "park   10" both become "park"; the pattern needs whitespace and digits, so
        // "park" alone or "park2" pass through unchanged, and null stays null.
        if (world == null) return null;
        if (world.matches("(?i)park\\s+\\d+")) return "park";
        return world;
    }

    /** Maps world (x, z) to pixel (px, py) in a 512×512 image. */
    private int[] worldToPixel(double worldX, double worldZ) {
        // Pixels from the image centre scale by zoom; e.g. zoom 2 and a marker 30 blocks higher in
        // X than centerX gives px 256 + 60 = 316. Results can fall outside 0..IMG, so callers cull
        // or clip.
        int px = IMG / 2 + (int) Math.round((worldX - centerX) * zoom);
        int py = IMG / 2 + (int) Math.round((worldZ - centerZ) * zoom);
        return new int[]{px, py};
    }

    private void drawDot(class_332 ctx, int cx, int cy, int color, int r) {
        // Square of side 2r + 1 centred on (cx, cy); r 2 gives 5×5.
        ctx.method_25294(cx - r, cy - r, cx + r + 1, cy + r + 1, color);
    }

    /** Draws a 1-pixel line between two screen points on the map. */
    private void drawMapLine(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        // Steps along the longer axis one pixel at a time with integer interpolation on the other;
        // e.g. (0,0) to (4,2) plots y 0, 0, 1, 1, 2. Both endpoints are included, and identical
        // points plot one pixel.
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int steps = Math.max(dx, dy);
        if (steps == 0) { ctx.method_25294(x1, y1, x1 + 1, y1 + 1, color); return; }
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            ctx.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    // ── Show tooltip ──────────────────────────────────────────────

    private void drawShowTooltip(class_332 ctx, int mouseX, int mouseY, ShowEntry show) {
        // Show tooltip as a line list: title, today's times from TodayShowSchedule or a "no show
        // today" note when it has data, a warp hint when a warp matches by name, and coin info or
        // a "more info" hint depending on method_25442().
        boolean hasShiftInfo = show.coinsPerShow > 0;
        WarpEntry showWarp = WarpRegistry.findMatchByName(show.name);
        boolean shiftHeld = class_437.method_25442(); // detect shift modifier

        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(class_2561.method_43470("§7Show: §6§l" + show.name));
        java.util.List<String> todayTimes = nl.raldetro.sprookjescrafthelper.client.show.TodayShowSchedule.getTimesFor(show.name);
        if (!todayTimes.isEmpty())
            lines.add(class_2561.method_43470("§aVandaag: §f" + String.join("  ", todayTimes)));
        else if (nl.raldetro.sprookjescrafthelper.client.show.TodayShowSchedule.hasData())
            lines.add(class_2561.method_43470("§8Vandaag geen voorstelling"));
        lines.add(class_2561.method_43470("§8──────────────────"));
        if (showWarp != null)
            lines.add(class_2561.method_43470("§7\ue100 §o§fWarp naar show"));
        lines.add(class_2561.method_43470("§7\ue101 §o§fNavigeer naar Show"));
        // The coin line appears only for shows with coinsPerShow above zero.
        if (hasShiftInfo) {
            if (shiftHeld) lines.add(class_2561.method_43470("§7Coins per show:  §f" + show.coinsPerShow));
            else           lines.add(class_2561.method_43470("§7\ue104 §o§fMeer info"));
        }
        if (show.extraText != null && !show.extraText.isBlank())
            for (String el : show.extraText.split("\\n"))
                lines.add(class_2561.method_43470("§e" + el));
        ctx.method_51434(field_22793, lines, mouseX, mouseY);
    }

    // ── Playground tooltip ────────────────────────────────────────

    private void drawPlaygroundTooltip(class_332 ctx, int mouseX, int mouseY, PlaygroundEntry pg) {
        // Area line: the vertex count for polygons of three or more points, otherwise the
        // rectangle size as absolute corner differences truncated to int, e.g. corners 10 and 25.5
        // give 15.
        WarpEntry pgWarp = WarpRegistry.findMatchByName(pg.name);
        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(class_2561.method_43470("§7Speeltuin: §a§l" + pg.name));
        if (pg.area != null && !pg.area.isEmpty()) {
            if (pg.area.polygon != null && pg.area.polygon.size() >= 3) {
                lines.add(class_2561.method_43470("§7Gebied: §f" + pg.area.polygon.size() + "-hoekig polygoon"));
            } else {
                int dx = (int) Math.abs(pg.area.x2 - pg.area.x1);
                int dz = (int) Math.abs(pg.area.z2 - pg.area.z1);
                lines.add(class_2561.method_43470("§7Gebied: §f" + dx + "×" + dz + " blokken"));
            }
        } else {
            lines.add(class_2561.method_43470("§8Geen gebied geconfigureerd"));
        }
        lines.add(class_2561.method_43470("§8──────────────────"));
        if (pgWarp != null)
            lines.add(class_2561.method_43470("§7\ue100 §o§fWarp naar speeltuin"));
        lines.add(class_2561.method_43470("§7\ue101 §o§fNavigeer naar Speeltuin"));
        if (pg.extraText != null && !pg.extraText.isBlank())
            for (String el : pg.extraText.split("\\n"))
                lines.add(class_2561.method_43470("§e" + el));
        ctx.method_51434(field_22793, lines, mouseX, mouseY);
    }

    // ── Sprookjesbos signpost tooltip ──────────────────────────────────────

    private void drawSprookjeTooltip(class_332 ctx, int mouseX, int mouseY, SprookjesbosEntry sprookje) {
        // The warp hint appears only when WarpRegistry finds a warp under the sprookje's name.
        WarpEntry warp = WarpRegistry.findMatchByName(sprookje.name);
        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(class_2561.method_43470("§7Sprookjesbos: §e§l" + sprookje.name));
        lines.add(class_2561.method_43470("§8──────────────────"));
        if (warp != null)
            lines.add(class_2561.method_43470("§7\ue100 §o§fWarp naar " + sprookje.name));
        lines.add(class_2561.method_43470("§7\ue101 §o§fNavigeer naar " + sprookje.name));
        ctx.method_51434(field_22793, lines, mouseX, mouseY);
    }

    // ── Online player tooltip ─────────────────────────────────────────────

    private void drawOnlinePlayerTooltip(class_332 ctx, int mouseX, int mouseY, OnlinePlayer op) {
        // Ride details appear only when the player reports a ride; remaining time and the route
        // hint also need a location, and the route hint also needs configured routes for that ride
        // name.
        boolean isTracked = op.uuid().equals(NavigationManager.getTrackedPlayerUuid());
        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(class_2561.method_43470("§7Speler: §e§l" + op.name()));
        if (op.isOnRide()) {
            lines.add(class_2561.method_43470("§7In: §f" + op.rideName()));
            if (op.hasLocation()) {
                String remaining = op.remainingFormatted();
                if (remaining != null)
                    lines.add(class_2561.method_43470("§7Nog: §e~" + remaining));
                if (hasRouteFor(op.rideName()))
                    lines.add(class_2561.method_43470("§7\ue104 §8Toon route"));
            }
        }
        lines.add(class_2561.method_43470("§8──────────────────"));
        // A tracked player gets an "active" line instead of the navigation hint.
        if (isTracked)
            lines.add(class_2561.method_43470("§b▶ §oNavigatie actief naar " + op.name()));
        else
            lines.add(class_2561.method_43470("§7\ue101 §o§fNavigeer naar " + op.name()));
        boolean shiftHeld = class_437.method_25442();
        drawDenseTooltip(ctx, mouseX, mouseY, lines, shiftHeld);
    }

    /**
     * Multi-line tooltip with dark background and border.
     * {@code dense=true} uses a 0x80 alpha background instead of 0xD0.
     */
    private void drawDenseTooltip(class_332 context, int mouseX, int mouseY,
                                  java.util.List<class_2561> lines, boolean dense) {
        assert field_22787 != null;
        // Line pitch is 12 px (10 + 2 gap); height is 12 + n·10 + (n - 1)·2, e.g. three lines give
        // 46, and width is the widest line plus 12.
        final int PAD = 6, LH = 10;
        int maxW = 0;
        for (class_2561 t : lines)
            maxW = Math.max(maxW, field_22787.field_1772.method_27525(t));
        int boxW = 12 + maxW;
        int boxH = 12 + lines.size() * LH + (lines.size() - 1) * 2;
        int tx = mouseX + 14, ty = mouseY - boxH - 4;
        if (tx + boxW > field_22789 - 4) tx = Math.max(4, mouseX - boxW - 6);
        if (ty < 2) ty = mouseY + 14;
        if (ty + boxH > field_22790 - 4) ty = field_22790 - 4 - boxH;
        if (ty < 2) ty = 2;
        // Dense mode uses alpha 0x80 instead of 0xD0, so map content behind shows through more.
        context.method_25294(tx, ty, tx + boxW, ty + boxH, dense ? 0x80000000 : 0xD0000000);
        context.method_49601(tx, ty, boxW, boxH, 0xFF888888);
        int txtX = tx + PAD, txtY = ty + PAD;
        for (class_2561 t : lines) {
            context.method_27535(field_22787.field_1772, t, txtX, txtY, 0xFFFFFFFF);
            txtY += LH + 2;
        }
    }

    // ── Route drawing helpers ─────────────────────────────────────────────

    private boolean hasRouteFor(String rideName) {
        // True when any ride with exactly this name has a non-null, non-empty route list; a null
        // name never matches.
        if (rideName == null) return false;
        for (nl.raldetro.sprookjescrafthelper.client.config.RideEntry ride : ConfigManager.getConfig().rides)
            if (rideName.equals(ride.name) && ride.routes != null && !ride.routes.isEmpty()) return true;
        return false;
    }

    /** Draws the upcoming route for an online player from the route point nearest to them. */
    private void drawOnlinePlayerRoute(class_332 ctx, OnlinePlayer op, int mapLeft, int mapTop) {
        // Needs both a ride and a location, since the nearest route point is found from the
        // player's position.
        if (!op.isOnRide() || !op.hasLocation()) return;
        drawRouteForRide(ctx, op.rideName(), op.x(), op.z(), mapLeft, mapTop);
    }

    /** Draws the upcoming route for the own player from the route point nearest to them. */
    private void drawOwnPlayerRoute(class_332 ctx, int mapLeft, int mapTop) {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        // Own route only while RideTracker is in RIDING and has an active ride.
        if (RideTracker.getState() != RideTracker.State.RIDING) return;
        RideEntry activeRide = RideTracker.getActiveRide();
        if (activeRide == null) return;
        drawRouteForRide(ctx, activeRide.name,
                field_22787.field_1724.method_23317(),
                field_22787.field_1724.method_23321(),
                mapLeft, mapTop);
    }

    /** Shared logic: find the ride config + all route paths, draw from nearest route point. */
    private void drawRouteForRide(class_332 ctx, String rideName, double x, double z,
                                   int mapLeft, int mapTop) {
        // Uses the first ride with this name that has routes; others with the same name are
        // ignored.
        if (rideName == null) return;
        RideEntry targetRide = null;
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (rideName.equals(ride.name) && ride.routes != null && !ride.routes.isEmpty()) {
                targetRide = ride;
                break;
            }
        }
        if (targetRide == null) return;

        // Search all route points from all paths; find the closest one overall.
        List<RoutePoint> bestRoute = null;
        // Nearest route point across all paths by squared x/z distance; the earlier point wins
        // ties, and only its path is drawn.
        int bestIdx = 0;
        double bestDist = Double.MAX_VALUE;
        for (List<RoutePoint> route : targetRide.routes) {
            if (route == null || route.isEmpty()) continue;
            for (int i = 0; i < route.size(); i++) {
                RoutePoint p = route.get(i);
                double dx = p.x - x, dz = p.z - z;
                double d = dx * dx + dz * dz;
                if (d < bestDist) {
                    bestDist = d;
                    bestRoute = route;
                    bestIdx = i;
                }
            }
        }
        if (bestRoute == null) return;

        // Clipped to the map square, unlike the markers.
        ctx.method_44379(mapLeft, mapTop, mapLeft + IMG, mapTop + IMG);
        int routeColor = 0xAAFFD700;
        int size = bestRoute.size();
        // Draws from the nearest point to the end of its path; if that point is the last one,
        // nothing is drawn.
        for (int i = bestIdx; i < size - 1; i++) {
            RoutePoint a = bestRoute.get(i);
            RoutePoint b = bestRoute.get(i + 1);
            int[] pa = worldToPixel(a.x, a.z);
            int[] pb = worldToPixel(b.x, b.z);
            drawMapLine(ctx, mapLeft + pa[0], mapTop + pa[1],
                    mapLeft + pb[0], mapTop + pb[1], routeColor);
        }
        ctx.method_44380();
    }

    /**
     * Draws the full route of a ride (all route points, all paths) in semi-transparent gold.
     * Called when the mouse hovers directly over a ride entrance with Shift held.
     */
    private void drawFullRouteForRide(class_332 ctx, String rideName, int mapLeft, int mapTop) {
        // Same ride lookup as drawRouteForRide, but draws every segment of every path with two or
        // more points.
        if (rideName == null) return;
        RideEntry targetRide = null;
        for (RideEntry ride : ConfigManager.getConfig().rides) {
            if (rideName.equals(ride.name) && ride.routes != null && !ride.routes.isEmpty()) {
                targetRide = ride;
                break;
            }
        }
        if (targetRide == null) return;
        ctx.method_44379(mapLeft, mapTop, mapLeft + IMG, mapTop + IMG);
        int routeColor = 0xAAFFD700; // gold, semi-transparent
        for (List<RoutePoint> route : targetRide.routes) {
            if (route == null || route.size() < 2) continue;
            for (int i = 0; i < route.size() - 1; i++) {
                RoutePoint a = route.get(i);
                RoutePoint b = route.get(i + 1);
                int[] pa = worldToPixel(a.x, a.z);
                int[] pb = worldToPixel(b.x, b.z);
                drawMapLine(ctx, mapLeft + pa[0], mapTop + pa[1],
                        mapLeft + pb[0], mapTop + pb[1], routeColor);
            }
        }
        ctx.method_44380();
    }

    // ── Bosrijk tooltip ───────────────────────────────────────────────────

    private void drawBosrijkTooltip(class_332 ctx, int mouseX, int mouseY, BosrijkEntry cottage) {
        // The name is orange bold for the player's own cottage and light blue otherwise; the
        // booking hint appears only when it is not theirs and BosrijkBookingTracker has no booking
        // info yet.
        boolean isOwn = BosrijkBookingTracker.isPlayersEntry(cottage);
        boolean hasInfo = BosrijkBookingTracker.hasBookingInfo();
        WarpEntry bosrijkWarp = WarpRegistry.findMatchByName("Bosrijk");

        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(class_2561.method_43470((isOwn ? "§6§l" : "§b§l") + cottage.displayName()));
        if (isOwn) {
            lines.add(class_2561.method_43470("§7Dit is jouw huisje!"));
        } else if (!hasInfo) {
            lines.add(class_2561.method_43470("§7Heb je al een boeking? Open dan de"));
            lines.add(class_2561.method_43470("§7toegangspas om te zien waar je huisje is."));
        }
        if (cottage.extraText != null && !cottage.extraText.isBlank()) {
            for (String el : cottage.extraText.split("\\n"))
                lines.add(class_2561.method_43470("§e" + el));
        }
        lines.add(class_2561.method_43470("§8──────────────────"));
        // The warp hint depends on a warp named Bosrijk existing, the same lookup the left-click
        // action uses.
        if (bosrijkWarp != null)
            lines.add(class_2561.method_43470("§f\ue100 §o§fWarp naar Bosrijk + navigeer"));
        lines.add(class_2561.method_43470("§7\ue101 §o§fNavigeer naar " + cottage.displayName()));
        ctx.method_51434(field_22793, lines, mouseX, mouseY);
    }

    // ── Ride hover tooltip (compact, with icon) ───────────────────

    private void drawRideTooltip(class_332 context, int mouseX, int mouseY, RideEntry ride) {
        // Custom ride tooltip with a 16 px icon left of the text; detail lines appear only for
        // rides with tracked duration or coins, showing the values when method_25442() is true and
        // a "more info" hint otherwise.
        assert field_22787 != null;
        final int ICON   = 16;
        final int PAD    = 6;
        final int LH     = 10;
        class_2960 icon  = RideIcons.getSmallIconTexture(ride.name);
        WarpEntry rideWarp = WarpRegistry.findMatchForRide(ride);
        boolean shiftHeld  = class_437.method_25442();

        // Determine whether the Shift hint line is needed
        boolean hasDuration = ride.track_time && ride.duration_ticks > 0;
        boolean hasCoins    = ride.coins > 0;
        boolean hasShiftInfo = hasDuration || hasCoins;

        // ── Build text lines ─────────────────────────────────────
        class_2561 titleLine  = class_2561.method_43470("§7Attractie: §e§l" + ride.name);
        class_2561 lmbLine    = rideWarp != null
                ? class_2561.method_43470("§7\ue100 §o§fWarp naar attractie") : null;
        class_2561 rmbLine    = class_2561.method_43470("§7\ue101 §o§fNavigeer naar Attractie");

        // Optional extra lines (data section) — only when shift is held
        java.util.List<class_2561> extraLines = new java.util.ArrayList<>();
        if (hasShiftInfo) {
            if (shiftHeld) {
                if (hasDuration)
                    extraLines.add(class_2561.method_43470("§7Tijd:   §f" + RideEntry.formatTicks(ride.duration_ticks)));
                if (hasCoins) {
                    // Whole coin amounts print without decimals; others use two decimals with a
                    // comma, e.g. 2.5 becomes 2,50.
                    String c = ride.coins == (int) ride.coins
                            ? String.valueOf((int) ride.coins)
                            : String.format("%.2f", ride.coins).replace('.', ',');
                    extraLines.add(class_2561.method_43470("§7Coins:  §f" + c));
                }
            } else {
                extraLines.add(class_2561.method_43470("§7\ue104 §o§fMeer info"));
            }
        }

        // ── Measure box width ─────────────────────────────────────
        // Offset text right of icon so nothing overlaps it
        int textX0 = ICON + 12;
        int maxLineW = field_22787.field_1772.method_27525(titleLine);
        if (lmbLine != null) maxLineW = Math.max(maxLineW, field_22787.field_1772.method_27525(lmbLine));
        maxLineW = Math.max(maxLineW, field_22787.field_1772.method_27525(rmbLine));
        for (class_2561 t : extraLines)
            maxLineW = Math.max(maxLineW, field_22787.field_1772.method_27525(t));

        // Width is the text offset plus the widest line plus 6 px on the right.
        int boxW = textX0 + maxLineW + PAD;
        int lineCount = 1 + (lmbLine != null ? 1 : 0) + 1 + extraLines.size();
        // Lines are 12 px apart; the height is at least the 16 px icon, plus 6 px padding top and
        // bottom, e.g. three lines give max(16, 34) + 12 = 46.
        int boxH = Math.max(16, LH + (lineCount - 1) * (LH + 2)) + PAD * 2;

        // ── Position (clamped to screen) ──────────────────────────
        int tx = mouseX + 14, ty = mouseY - boxH - 4;
        if (tx + boxW > field_22789 - 4) tx = Math.max(4, mouseX - boxW - 6);
        if (ty < 2)              ty = mouseY + 14;
        if (ty + boxH > field_22790 - 4) ty = field_22790 - 4 - boxH;
        if (ty < 2)              ty = 2;

        // ── Background: different alpha when shift is held ──
        context.method_25294(tx, ty, tx + boxW, ty + boxH,
                shiftHeld ? 0x80000000 : 0xD0000000);
        context.method_49601(tx, ty, boxW, boxH, 0xFF888888);

        // ── Draw icon ─────────────────────────────────────────────
        if (icon == null) icon = RideIcons.PLACEHOLDER;
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        context.method_25290(icon, tx + PAD, ty + PAD, 0, 0, ICON, ICON, ICON, ICON);
        RenderSystem.disableBlend();

        // ── Draw lines ────────────────────────────────────────────
        int txtX = tx + textX0, txtY = ty + PAD;
        context.method_27535(field_22787.field_1772, titleLine, txtX, txtY, 0xFFFFFFFF);
        txtY += LH + 2;
        if (lmbLine != null) {
            context.method_27535(field_22787.field_1772, lmbLine, txtX, txtY, 0xFFFFFFFF);
            txtY += LH + 2;
        }
        context.method_27535(field_22787.field_1772, rmbLine, txtX, txtY, 0xFFFFFFFF);
        for (class_2561 t : extraLines) {
            txtY += LH + 2;
            context.method_27535(field_22787.field_1772, t, txtX, txtY, 0xFFFFFFFF);
        }

        // ── Extra text lines (yellow) ────────────────────────────
        if (ride.extraText != null && !ride.extraText.isBlank()) {
            // Extra text continues at the same 12 px pitch after the last line.
            for (String el : ride.extraText.split("\\n")) {
                txtY += LH + 2;
                context.method_27535(field_22787.field_1772,
                        class_2561.method_43470("§e" + el), txtX, txtY, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Draws the ride stats popup panel.
     * <p>
     * Two visual sections separated by a thin line:
     * <ol>
     *   <li><b>Data section</b> — ride duration + coins (omitted when neither is set)</li>
     *   <li><b>Session section</b> — session ride count, session coins and today's ride count</li>
     * </ol>
     * Geometry is stored in {@link #expandedRidePanelX} etc.
     */
    private void drawRidePanel(class_332 context, int mouseX, int mouseY) {
        // Lays out the ride popup in two steps: collect label/value rows, then measure them to
        // size a panel at least 160 px wide, draw it centred in the container style, and store its
        // bounds in the expandedRidePanel fields.
        assert field_22787 != null;
        expandedRideNavY = -1;

        final int PAD_X   = 7;     // horizontal inner padding — matches vendor panel
        final int TITLE_H = 17;    // title row height — matches vendor panel
        final int PAD_B   = 7;     // bottom inner padding — matches vendor panel
        final int ROW_H   = 12;
        final int ICON    = 12;    // small icon in title row

        // ── Collect lines ─────────────────────────────────────────────
        // Section 1 — ride data
        java.util.List<String> statLabels = new java.util.ArrayList<>();
        java.util.List<String> statValues = new java.util.ArrayList<>();
        java.util.List<Integer> statVColor = new java.util.ArrayList<>(); // value color
        // Data rows mirror the tooltip: duration when tracked and positive, coins when above zero.
        if (expandedRide.track_time && expandedRide.duration_ticks > 0) {
            statLabels.add("Rijtijd:");
            statValues.add(RideEntry.formatTicks(expandedRide.duration_ticks));
            statVColor.add(0xFF202020);
        }
        if (expandedRide.coins > 0) {
            String c = expandedRide.coins == (int) expandedRide.coins
                    ? String.valueOf((int) expandedRide.coins)
                    : String.format("%.2f", expandedRide.coins).replace('.', ',');
            statLabels.add("Coins per rit:");
            statValues.add(c);
            statVColor.add(0xFF202020);
        }

        // Section 2 — session stats
        nl.raldetro.sprookjescrafthelper.client.config.RidesConfig _cfg = ConfigManager.getConfig();
        // Session numbers come from SessionTracker by ride name; the daily count comes from the
        // config map, 0 when the map or the key is missing.
        int    sessionCount = SessionTracker.getRideCount(expandedRide.name);
        double sessionEarn  = SessionTracker.getRideCoins(expandedRide.name);
        int    dailyCount   = _cfg.dailyRideCountPerRide != null
                              ? _cfg.dailyRideCountPerRide.getOrDefault(expandedRide.name, 0) : 0;
        java.util.List<String> extraLabels = new java.util.ArrayList<>();
        java.util.List<String> extraValues = new java.util.ArrayList<>();
        java.util.List<Integer> extraVColor = new java.util.ArrayList<>();
        // Session coins are listed only under a non-zero session count.
        if (sessionCount > 0) {
            extraLabels.add("Sessie ritten:");
            extraValues.add(String.valueOf(sessionCount));
            extraVColor.add(0xFF005500);
            if (sessionEarn > 0) {
                String se = sessionEarn == (int) sessionEarn
                        ? String.valueOf((int) sessionEarn)
                        : String.format("%.2f", sessionEarn).replace('.', ',');
                extraLabels.add("Sessie coins:");
                extraValues.add(se);
                extraVColor.add(0xFF005500);
            }
        }
        if (dailyCount > 0) {
            extraLabels.add("Vandaag:");
            // "1 rit" for one ride, otherwise "N ritten".
            extraValues.add(String.valueOf(dailyCount) + " rit" + (dailyCount == 1 ? "" : "ten"));
            extraVColor.add(0xFF003388);
        }

        boolean hasExtra = !extraLabels.isEmpty();

        // ── Measure ───────────────────────────────────────────────────
        // labelColW = max label text width + 4 px gap before value column
        int labelColW = 0;
        for (String l : statLabels)  labelColW = Math.max(labelColW, field_22787.field_1772.method_1727(l));
        for (String l : extraLabels) labelColW = Math.max(labelColW, field_22787.field_1772.method_1727(l));
        // 4 px gap between the label column and the values.
        labelColW += 4;
        int maxValueW = 0;
        for (String v : statValues)  maxValueW = Math.max(maxValueW, field_22787.field_1772.method_1727(v));
        for (String v : extraValues) maxValueW = Math.max(maxValueW, field_22787.field_1772.method_1727(v));

        // Panel width: accommodate icon + title text in title row
        String name = expandedRide.name;
        int titleTextW = field_22787.field_1772.method_27525(
                class_2561.method_43470("§l" + name));
        // The title row needs padding, the icon, a 4 px gap and the bold name.
        int titleW = PAD_X + ICON + 4 + titleTextW + PAD_X;
        int panelW = Math.max(titleW, PAD_X + labelColW + maxValueW + PAD_X);
        panelW = Math.max(panelW, 160); // minimum width

        // Truncate title to fit panel
        int maxNameW = panelW - PAD_X - ICON - 4 - PAD_X;
        while (name.length() > 1 && field_22787.field_1772.method_27525(
                class_2561.method_43470("§l" + name)) > maxNameW) {
            name = name.substring(0, name.length() - 1);
        }
        if (!name.equals(expandedRide.name)) name = name + "…";

        // Height is a 4 px top gap and 12 px per data row, plus a 4 px rule gap and 12 px per
        // session row; e.g. two data and three session rows give 68, so panelH = 17 + 1 + 68 + 7 =
        // 93.
        int contentH = 4 + statLabels.size() * ROW_H
                + (hasExtra ? 4 + extraLabels.size() * ROW_H : 0);
        int panelH = (int) Math.ceil(TITLE_H + 1 + contentH + PAD_B);
        expandedRidePanelW = panelW;

        int panelX = (field_22789 - panelW) / 2;
        int panelY = (field_22790  - panelH) / 2;
        expandedRidePanelX = panelX;
        expandedRidePanelY = panelY;
        expandedRidePanelH = panelH;

        // ── Background — identical to vendor panel ────────────────────
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xFFC6C6C6);
        // Borders: dark gray outer top/left, white outer bottom/right, bevel inside
        context.method_25294(panelX,             panelY,             panelX + panelW, panelY + 1,        0xFF555555);
        context.method_25294(panelX,             panelY,             panelX + 1,      panelY + panelH,   0xFF555555);
        context.method_25294(panelX,             panelY + panelH - 1, panelX + panelW, panelY + panelH,  0xFFFFFFFF);
        context.method_25294(panelX + panelW - 1, panelY,            panelX + panelW, panelY + panelH,   0xFFFFFFFF);
        context.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 2, 0xFFFFFFFF);
        context.method_25294(panelX + 1, panelY + 1, panelX + 2, panelY + panelH - 1, 0xFFFFFFFF);
        context.method_25294(panelX + 1, panelY + panelH - 2, panelX + panelW - 1, panelY + panelH - 1, 0xFF373737);
        context.method_25294(panelX + panelW - 2, panelY + 1, panelX + panelW - 1, panelY + panelH - 1, 0xFF373737);

        // ── Title with small icon ─────────────────────────────────────
        class_2960 icon = RideIcons.getSmallIconTexture(expandedRide.name);
        if (icon == null) icon = RideIcons.PLACEHOLDER;
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        context.method_25290(icon, panelX + PAD_X, panelY + 2, 0, 0, ICON, ICON, ICON, ICON);
        RenderSystem.disableBlend();
        context.method_51439(field_22793,
                class_2561.method_43470("§l" + name),
                panelX + PAD_X + ICON + 4, panelY + 4, 0xFF404040, false);

        // Separator — flush with content padding (no 1px offset)
        context.method_25294(panelX + PAD_X, panelY + TITLE_H - 1,
                panelX + panelW - PAD_X, panelY + TITLE_H, 0xFF8B8B8B);

        // ── Content rows ──────────────────────────────────────────────
        int y = panelY + TITLE_H + 4;

        // Data section
        for (int i = 0; i < statLabels.size(); i++) {
            context.method_51433(field_22793, statLabels.get(i),
                    panelX + PAD_X + 1, y, 0xFF606060, false);
            context.method_51433(field_22793, statValues.get(i),
                    panelX + PAD_X + labelColW, y, statVColor.get(i), false);
            y += ROW_H;
        }

        // Session section (separated by a thin rule)
        if (hasExtra) {
            // The rule sits 1 px below the last data row, and the session rows follow 4 px lower.
            context.method_25294(panelX + PAD_X, y + 1, panelX + panelW - PAD_X, y + 2, 0xFF8B8B8B);
            y += 4;
            for (int i = 0; i < extraLabels.size(); i++) {
                context.method_51433(field_22793, extraLabels.get(i),
                        panelX + PAD_X + 1, y, 0xFF606060, false);
                context.method_51433(field_22793, extraValues.get(i),
                        panelX + PAD_X + labelColW, y, extraVColor.get(i), false);
                y += ROW_H;
            }
        }

    }

    // ── Helpers ───────────────────────────────────────────────────

    private static int argbToAbgr(int argb) {
        // Keeps alpha and green and swaps the red and blue bytes: 0xFF112233 becomes 0xFF332211;
        // masking red before the shift keeps the alpha bits out of the result.
        return (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >> 16) | ((argb & 0x000000FF) << 16);
    }

    private String[] buildHud() {
        assert field_22787 != null;
        // Zoom prints as "Nx" with no decimals, rounded half up, so 2.5 reads "3x".
        String zoomStr = zoom >= 1.0 ? String.format("%.0fx", zoom) : String.format("1/%.0fx", 1.0 / zoom);
        String dim = MapTileCache.getCurrentDimension();
        // The dimension label keeps only the part after the first colon, so "ns:name" becomes
        // "name"; a null dimension shows "onbekend".
        String dimLabel = dim != null && dim.contains(":") ? dim.split(":", 2)[1] : (dim != null ? dim : "onbekend");
        // With a player the HUD has four lines, otherwise two.
        if (field_22787.field_1724 != null) {
            return new String[]{
                "§7Wereld: §f" + dimLabel,
                "§7Chunks gecached: §f" + MapTileCache.getCachedChunkCount(),
                "§7Positie: §f" + (int) field_22787.field_1724.method_23317()
                        + ", " + (int) field_22787.field_1724.method_23318()
                        + ", " + (int) field_22787.field_1724.method_23321(),
                "§7Zoom: §f" + zoomStr,
            };
        }
        return new String[]{
            "§7Wereld: §f" + dimLabel,
            "§7Zoom: §f" + zoomStr,
        };
    }
}
