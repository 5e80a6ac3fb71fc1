// Stand-in for the Fabric loader mod container, with the metadata and version the mod reads.
package net.fabricmc.loader.api;

public final class ModContainer {
    private final Metadata metadata;

    ModContainer(String version) {
        this.metadata = new Metadata(new Version(version));
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** Record components named like the getters the mod calls. */
    public record Metadata(Version getVersion) {}

    public record Version(String getFriendlyString) {}
}
