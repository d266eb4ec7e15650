// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: only the members HazaM Core and the start call.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.util.version.VersionParser;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /** A semantic version when the text is one (major.minor.patch…[-prerelease][+build]), otherwise a plain one. */
    static Version parse(String text) throws VersionParsingException {
        return VersionParser.parse(text);
    }
}
