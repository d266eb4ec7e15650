// Stand-in for Fabric Loader's net.fabricmc.loader.api.VersionParsingException: only the members HazaM Core and the start call.
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
