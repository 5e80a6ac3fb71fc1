package nl.raldetro.sprookjescrafthelper.client.vendor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A single vendor location entry. */
@Environment(EnvType.CLIENT)
public class VendorEntry {

    @Environment(EnvType.CLIENT)
    public static class VendorItem {
        /**
         * Empty rather than null when unset, so it can be used without a null check.
         */
        public String       itemId      = "";
        /** Husk item id; null when absent. */
        public String       huskItemId  = null;
        /** Raw NBT string of the item. */
        public String       rawNbt      = "";
        public String       displayName = "";
        public List<String> lore        = new ArrayList<>();
    }

    /** Vendor name. */
    public String              name          = "";
    /** Location coordinates. */
    public double              x, y, z;
    /** Optional world name; null when absent. */
    public String              world         = null;

    /**
     * Starts empty, never null.
     */
    public List<VendorItem>     items         = new ArrayList<>();

    /** If true: the vendor is hidden. */
    public boolean             hideVendor    = false;
    /** If true: the vendor's inventory is hidden. */
    public boolean             hideInventory = false;

    /** Optional extra text; null when absent. */
    public String extraText = null;
}
