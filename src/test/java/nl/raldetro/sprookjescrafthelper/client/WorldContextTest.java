/*
 * Checks the static state in WorldContext: reading the world name and type from the tab-list
 * header's Wereld line with § colour codes removed, normalising names such as klaasvaak 3 to
 * klaasvaak, and recognising the Sprookjescraft server from its address.
 */
package nl.raldetro.sprookjescrafthelper.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorldContextTest {

    @Test
    void classifiesWorldsFromTheHeaderAndNormalisesDimensions() {
        // WorldContext is static, so reset drops any state left by other tests.
        WorldContext.reset();
        WorldContext.update("§6Sprookjescraft\n§7Wereld §epark 3\nspelers: 12");
        assertTrue(WorldContext.isPark());
        assertTrue(WorldContext.isOnSprookjescraft());
        assertEquals("park", WorldContext.getUploadDimension());

        WorldContext.update("geen wereldregel");
        assertEquals("park 3", WorldContext.getWorldName(), "a header without a world line keeps the world");

        WorldContext.update("Wereld Park 1");
        assertFalse(WorldContext.isPark(), "classification is case-sensitive");
        assertEquals("klaasvaak", WorldContext.normalizeDimension("klaasvaak 3"));

        // An address that only ends in sprookjescraft.nl must not count as the server.
        WorldContext.setServer("evilsprookjescraft.nl");
        assertFalse(WorldContext.isOnSprookjescraft());
        WorldContext.setServer("play.sprookjescraft.nl");
        assertTrue(WorldContext.isOnSprookjescraft());
    }
}
