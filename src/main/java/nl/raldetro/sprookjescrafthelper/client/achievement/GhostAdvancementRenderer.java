/*
 * Draws placeholder tiles, parent links and tooltips on an advancement page for catalog entries
 * that belong to the page's root but are not known locally. Each public method walks
 * AchievementCatalog.getAll() with much the same filter and maps displayX/displayY to pixels by
 * flooring displayX × 28 and displayY × 27, then adding the floored origin. renderTiles and
 * renderConnections work in page-relative coordinates, while the two tooltip methods also add the
 * page's screen corner x, y and test the mouse against it. Links run from the parent's position,
 * taken from the root, the local tracker or the catalog, to the ghost tile. No state is kept
 * between calls; the caller supplies the origin offset, the root id and, for tooltips, the mouse
 * position.
 */
package nl.raldetro.sprookjescrafthelper.client.achievement;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Tekent achievements die door andere spelers zijn ontdekt maar lokaal onbekend zijn
 * als semi-transparante silhouetten in het achievement-venster.
 *
 * Positie van een ghost-tile:
 *   offsetX = originX + floor(displayX * 28.0f)
 *   offsetY = originY + floor(displayY * 27.0f)
 */
@Environment(EnvType.CLIENT)
public class GhostAdvancementRenderer {

    /**
     * Tile extent in pixels, used for culling in renderTiles and for the inclusive mouse hit box
     * in the tooltip methods.
     */
    private static final int TILE_SIZE  = 26;
    /**
     * Page size in pixels; tiles wholly outside 0..PAGE_WIDTH × 0..PAGE_HEIGHT are skipped, and
     * the mouse must lie inside it for any tooltip.
     */
    private static final int PAGE_WIDTH = 234;
    private static final int PAGE_HEIGHT = 113;
    /**
     * Together with GHOST_OFFSET_X this places the 22-pixel box at (tileX + 4, tileY + 2) inside
     * the 26-pixel tile area.
     */
    private static final int GHOST_INSET = 2;
    private static final int GHOST_OFFSET_X = 2;

    /**
     * Tekent lijnen van ghost-nodes naar hun ouder-nodes.
     */
    public static void renderConnections(class_332 context, double originX, double originY, String rootId) {
        // A null root means there is no page to draw for, so nothing is drawn.
        if (rootId == null) {
            return;
        }

        for (AchievementCatalog.Entry entry : AchievementCatalog.getAll()) {
            // Skips entries without an id, entries under another root, entries the local tracker
            // already knows (the normal screen shows those) and entries whose position is the
            // unset [0, 0].
            if (entry.id == null
                    || !rootId.equals(AchievementCatalog.getRootId(entry.id))
                    || AdvancementTracker.isKnownLocally(entry.id)
                    || !hasKnownPosition(entry, rootId)) {
                continue;
            }

            drawConnection(context, originX, originY, rootId, entry);
        }
    }

    /**
     * Tekent de ghost-tiles (silhouetten) die binnen de pagina vallen.
     */
    public static void renderTiles(class_332 context, double originX, double originY, String rootId) {
        if (rootId == null) {
            return;
        }

        for (AchievementCatalog.Entry entry : AchievementCatalog.getAll()) {
            if (entry.id == null
                    || !rootId.equals(AchievementCatalog.getRootId(entry.id))
                    || AdvancementTracker.isKnownLocally(entry.id)
                    || !hasKnownPosition(entry, rootId)) {
                continue;
            }

            // Origin and scaled position are floored separately, the same way drawConnection
            // computes its centres, so lines end on the tiles; e.g. originX 10.6 and displayX 2.5
            // give 10 + 70 = 80.
            int tileX = (int) Math.floor(originX) + (int) Math.floor(entry.displayX * 28.0f);
            int tileY = (int) Math.floor(originY) + (int) Math.floor(entry.displayY * 27.0f);

            // A tile is kept if any part of its 26-pixel extent overlaps the page: tileX −26 is
            // still drawn because −26 + 26 is not below 0, while tileX −27 is skipped.
            if (tileX + TILE_SIZE < 0 || tileX > PAGE_WIDTH
                    || tileY + TILE_SIZE < 0 || tileY > PAGE_HEIGHT) {
                continue;
            }

            drawTile(context, tileX, tileY, entry);
        }
    }

    /**
     * Tekent een donkere semi-transparante "silhouet" tile op de
     * positie van de ghost-advancement, met het icoon half doorzichtig.
     */
    private static void drawTile(class_332 context, int tileX, int tileY, AchievementCatalog.Entry entry) {
        int bx = tileX + GHOST_INSET + GHOST_OFFSET_X;
        int by = tileY + GHOST_INSET;
        int size = 22;

        // The two overlapping fills, one 1 pixel narrower on each side and one 1 pixel shorter at
        // top and bottom, leave the four corner pixels unpainted, so the box has cut corners.
        context.method_25294(bx + 1, by, bx + size - 1, by + size, 0x80000000);
        context.method_25294(bx, by + 1, bx + size, by + size - 1, 0x80000000);
        // Four 1-pixel edges along top, bottom, left and right, each stopping short of the corners
        // so the cut-corner shape is kept.
        context.method_25294(bx + 1, by, bx + size - 1, by + 1, 0x60FFFFFF);
        context.method_25294(bx + 1, by + size - 1, bx + size - 1, by + size, 0x60FFFFFF);
        context.method_25294(bx, by + 1, bx + 1, by + size - 1, 0x60FFFFFF);
        context.method_25294(bx + size - 1, by + 1, bx + size, by + size - 1, 0x60FFFFFF);

        class_2960 icon = AchievementIconCache.get(entry.id);
        if (icon != null) {
            // Blending and a 0.5 alpha shader colour are set only around the icon draw and reset
            // straight after, so later drawing is not tinted or faded.
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, 0.5f);
            // Icon drawn at (tileX + 7, tileY + 5) from texture coordinates 0, 0 with size and
            // texture size 16.
            context.method_25290(
                    icon,
                    tileX + 5 + GHOST_OFFSET_X, tileY + 5,
                    0f, 0f, 16, 16, 16, 16);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        } else {
            // With no cached icon a "?" is drawn instead, at the same horizontal shift.
            class_327 tr = class_310.method_1551().field_1772;
            // "?" in wit, ~50% transparant
            context.method_51433(tr, "?", tileX + 10 + GHOST_OFFSET_X, tileY + 9, 0x80FFFFFF, false);
        }
    }

    /** Tekent een lijn met rand van de ouder-tile naar de ghost-tile. */
    private static void drawConnection(class_332 context, double originX, double originY,
                                       String rootId, AchievementCatalog.Entry entry) {
        // Without a usable parent position no line is drawn for this entry.
        float[] parentPos = parentDisplayPos(entry.parent, rootId);
        if (parentPos == null) {
            return;
        }

        // Centrum ghost-tile
        int childCenterX = (int) Math.floor(originX) + (int) Math.floor(entry.displayX * 28.0f) + 13;
        int childCenterY = (int) Math.floor(originY) + (int) Math.floor(entry.displayY * 27.0f) + 13;

        // Centrum ouder-tile
        int parentCenterX = (int) Math.floor(originX) + (int) Math.floor(parentPos[0] * 28.0f) + 13;
        int parentCenterY = (int) Math.floor(originY) + (int) Math.floor(parentPos[1] * 27.0f) + 13;

        drawLineWithBorder(context, parentCenterX, parentCenterY, childCenterX, childCenterY,
                0x50FFFFFF, 0x50000000);
    }

    private static void drawLineWithBorder(class_332 context,
                                           int x0, int y0, int x1, int y1,
                                           int color, int borderColor) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);

        // Border side follows the main direction: from (0, 0) to (30, 10) dx ≥ dy, so borders sit
        // 1 pixel above and below. The colour line is drawn last so it lies on top of its borders.
        if (dx >= dy) {
            // Overwegend horizontaal: 1px randen boven en onder
            drawLine(context, x0, y0 - 1, x1, y1 - 1, borderColor);
            drawLine(context, x0, y0 + 1, x1, y1 + 1, borderColor);
        } else {
            // Overwegend verticaal: 1px randen links en rechts
            drawLine(context, x0 - 1, y0, x1 - 1, y1, borderColor);
            drawLine(context, x0 + 1, y0, x1 + 1, y1, borderColor);
        }
        drawLine(context, x0, y0, x1, y1, color);
    }

    /**
     * Geeft [displayX, displayY] van de ouder-node terug
     * (zelfde eenheid als AchievementCatalog entry displayX/displayY).
     * Verwijst de ouder naar de root → [0, 0]. Onbekend → null.
     */
    private static float[] parentDisplayPos(String parentId, String rootId) {
        // A null parent has no position, so the caller draws no line.
        if (parentId == null) {
            return null;
        }
        // A parent that is the root itself sits at [0, 0].
        if (parentId.equals(rootId)) {
            return new float[]{0.0f, 0.0f};
        }

        // Ouder is een lokale achievement
        AdvancementTracker.LocalInfo local = AdvancementTracker.getLocalInfo(parentId);
        if (local != null) {
            return new float[]{local.displayX(), local.displayY()};
        }

        // Ouder is een andere ghost-advancement (geneste chain)
        AchievementCatalog.Entry parentEntry = AchievementCatalog.get(parentId);
        // A catalog parent counts only when hasKnownPosition holds; one left at [0, 0] yields null
        // and its link is skipped.
        if (parentEntry != null && hasKnownPosition(parentEntry, rootId)) {
            return new float[]{parentEntry.displayX, parentEntry.displayY};
        }

        return null; // ouder niet-zichtbaar → lijn wordt overgeslagen
    }

    /** Bresenham 1px-lijn. */
    private static void drawLine(class_332 context, int x0, int y0, int x1, int y1, int color) {
        // err holds dx − dy; doubling it and comparing with −dy and dx picks an x step, a y step
        // or both. From (0, 0) to (3, 1) the pixels are (0, 0), (1, 0), (2, 1), (3, 1), and the
        // loop stops once the exact end point has been painted.
        int dx = Math.abs(x1 - x0);
        int sx = x1 >= x0 ? 1 : -1;
        int dy = Math.abs(y1 - y0);
        int sy = y1 >= y0 ? 1 : -1;
        int err = dx - dy;
        int px = x0, py = y0;
        while (true) {
            context.method_25294(px, py, px + 1, py + 1, color);
            if (px == x1 && py == y1) {
                break;
            }
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                px += sx;
            }
            if (e2 < dx) {
                err += dx;
                py += sy;
            }
        }
    }

    /**
     * Controleert of de muis over een ghost-tile hangt en rendert een tooltip.
     *
     * @param x        paginaX in het scherm
     * @param y        paginaY in het scherm
     * @param originX  huidige horizontale verschuiving in het venster
     * @param originY  huidige verticale verschuiving in het venster
     * @return true als de muis boven een ghost-tile hangt en de tooltip werd gerenderd
     */
    public static boolean renderTooltip(class_332 context, int x, int y, double originX, double originY,
                                        String rootId, int mouseX, int mouseY) {
        if (rootId == null) {
            return false;
        }

        // Page bounds are inclusive; outside them the method returns false without scanning the
        // catalog.
        if (mouseX < x || mouseX > x + PAGE_WIDTH || mouseY < y || mouseY > y + PAGE_HEIGHT) {
            return false;
        }

        for (AchievementCatalog.Entry entry : AchievementCatalog.getAll()) {
            if (entry.id == null
                    || !rootId.equals(AchievementCatalog.getRootId(entry.id))
                    || AdvancementTracker.isKnownLocally(entry.id)
                    || !hasKnownPosition(entry, rootId)) {
                continue;
            }

            // Unlike renderTiles, the page's screen corner x, y is added because the mouse is in
            // screen coordinates.
            int tileX = x + (int) Math.floor(originX) + (int) Math.floor(entry.displayX * 28.0f);
            int tileY = y + (int) Math.floor(originY) + (int) Math.floor(entry.displayY * 27.0f);

            // The hit test is inclusive on both ends, so the box spans 27 pixels; the first
            // matching entry in catalog order gets the tooltip and ends the scan.
            if (mouseX >= tileX && mouseX <= tileX + TILE_SIZE
                    && mouseY >= tileY && mouseY <= tileY + TILE_SIZE) {
                drawCatalogTooltip(context, entry, mouseX, mouseY, "Ontdekt door andere spelers");
                return true;
            }
        }

        return false;
    }

    /**
     * Controleert of de muis boven een lokaal verborgen (obfuscated), nog niet behaalde
     * achievement hangt die door andere spelers is ontdekt. Toont titel + beschrijving.
     *
     * @return true als de tooltip is gerenderd
     */
    public static boolean renderRevealedTooltip(class_332 context, int x, int y, double originX, double originY,
                                                String rootId, int mouseX, int mouseY) {
        if (rootId == null) {
            return false;
        }

        if (mouseX < x || mouseX > x + PAGE_WIDTH || mouseY < y || mouseY > y + PAGE_HEIGHT) {
            return false;
        }

        for (AchievementCatalog.Entry entry : AchievementCatalog.getAll()) {
            // The filter here needs a non-blank title and the same root, but no known position,
            // since the location comes from local info below.
            if (entry.id == null
                    || entry.title == null || entry.title.isBlank()
                    || !rootId.equals(AchievementCatalog.getRootId(entry.id))) {
                continue;
            }

            AdvancementTracker.LocalInfo local = AdvancementTracker.getLocalInfo(entry.id);
            if (local == null || local.isDone() || !local.isObfuscated()) {
                continue;
            }

            // Position comes from the local advancement, so the hit box matches where the screen
            // already draws that tile.
            int tileX = x + (int) Math.floor(originX) + (int) Math.floor(local.displayX() * 28.0f);
            int tileY = y + (int) Math.floor(originY) + (int) Math.floor(local.displayY() * 27.0f);

            if (mouseX >= tileX && mouseX <= tileX + TILE_SIZE
                    && mouseY >= tileY && mouseY <= tileY + TILE_SIZE) {
                drawCatalogTooltip(context, entry, mouseX, mouseY, "Verborgen achievement, onthuld door andere spelers");
                return true;
            }
        }

        return false;
    }

    private static void drawCatalogTooltip(class_332 context, AchievementCatalog.Entry entry,
                                           int mouseX, int mouseY, String footer) {
        class_327 tr = class_310.method_1551().field_1772;
        List<class_2561> lines = new ArrayList<>();
        // The title falls back to the id when missing; then come the description wrapped at 200
        // pixels, if not blank, and the footer last.
        lines.add(class_2561.method_43470(entry.title != null ? entry.title : entry.id)
                .method_27692(class_124.field_1068));
        if (entry.description != null && !entry.description.isBlank()) {
            for (String line : wrapText(tr, entry.description, 200)) {
                lines.add(class_2561.method_43470(line).method_27692(class_124.field_1060));
            }
        }
        lines.add(class_2561.method_43470(footer).method_27695(class_124.field_1080, class_124.field_1056));
        context.method_51434(tr, lines, mouseX, mouseY);
    }

    /** Geeft true als de ghost-node een bekende positie heeft (root, of niet op [0, 0]). */
    private static boolean hasKnownPosition(AchievementCatalog.Entry entry, String rootId) {
        // [0, 0] means "position unknown" for every entry except the root, so a non-root entry
        // truly placed at [0, 0] is treated as unplaced.
        return entry.id.equals(rootId) || entry.displayX != 0f || entry.displayY != 0f;
    }

    private static List<String> wrapText(class_327 tr, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Words split on single spaces are added to the current line until the measured width
        // passes maxWidth; a single word wider than maxWidth still stays on a line of its own,
        // unbroken.
        for (String word : text.split(" ")) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (tr.method_1727(candidate) > maxWidth && !current.isEmpty()) {
                lines.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(candidate);
            }
        }
        // The last partly filled line is added after the loop.
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }
}
