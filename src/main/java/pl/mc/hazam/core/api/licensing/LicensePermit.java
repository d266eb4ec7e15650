/*
 * Holds one license number with a System.nanoTime deadline that can be extended until the permit
 * is revoked, and revocation cannot be undone.
 */
package pl.mc.hazam.core.api.licensing;

public final class LicensePermit {
    private final String number;
    private volatile long deadline;
    private volatile boolean revoked;
    public LicensePermit(String number, long deadline) { this.number = number; this.deadline = deadline; }
    public String licenseNumber() { return number; }
    /**
     * The deadline is compared by subtraction, so the check stays correct across nanoTime
     * wraparound.
     */
    public boolean valid() { return !revoked && (deadline - System.nanoTime()) > 0L; }
    public void renew(long newDeadline) { if (!revoked) deadline = newDeadline; }
    public void revoke() { revoked = true; }
    @Override public String toString() { return "HC license permit [private]"; }
}
