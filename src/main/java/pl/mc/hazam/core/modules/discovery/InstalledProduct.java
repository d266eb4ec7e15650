package pl.mc.hazam.core.modules.discovery;

import java.util.Optional;

/**
 * Represents one locally installed HazamCore product and declared edition.
 */
public record InstalledProduct(String code, String modId, String version, String edition) {

    public InstalledProduct {
        // The code must be an uppercase letter followed by 1 to 15 uppercase letters or digits.
        // The edition must be exactly BASIC or PRO, and case matters.
        if (code == null || !code.matches("[A-Z][A-Z0-9]{1,15}") || modId == null
                || version == null || !("BASIC".equals(edition) || "PRO".equals(edition))) {
            throw new IllegalArgumentException("Invalid product metadata");
        }
    }

    /** Returns comparable release metadata when the declared version includes it. */
    public Optional<ReleaseVersion> release() {
        return ReleaseVersion.parse(version);
    }
}
