// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.version.VersionPredicate: only the members HazaM Core and the start call.
package net.fabricmc.loader.api.metadata.version;

import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.impl.util.version.VersionPredicateParser;

/** test(Version) comes from Predicate, as in Fabric Loader, so calls compile to the same method. */
public interface VersionPredicate extends Predicate<Version> {
    /** "*", "1.2.3", "=1.2.3", ">=", "<=", ">", "<", "~1.2" (same minor), "^1.2.3" (same major), "1.21.x"; spaces join terms. */
    static VersionPredicate parse(String text) throws VersionParsingException {
        return VersionPredicateParser.parse(text);
    }
}
