/*
 * Only holds the loader that DefaultConfigFactory builds.
 */
package emojifont;

public final class FontConfig {
    public final FontMetadataLoader metadataLoader;

    public FontConfig(FontMetadataLoader metadataLoader) {
        this.metadataLoader = metadataLoader;
    }
}
