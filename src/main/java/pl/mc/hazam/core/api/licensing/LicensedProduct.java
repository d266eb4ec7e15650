/*
 * A product implements this contract to be switched on with a permit and switched off again.
 */
package pl.mc.hazam.core.api.licensing;

public interface LicensedProduct {
    String productCode();
    void activate(LicensePermit permit) throws Exception;
    void deactivate() throws Exception;
}
