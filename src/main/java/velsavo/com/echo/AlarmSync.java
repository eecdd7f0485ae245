/*
 * Keeps the BSD alarm profile in step with the USB peer: the last profile set, and whether the
 * current connection has had it.
 */
package velsavo.com.echo;

final class AlarmSync {
    private String profile;
    private boolean sent;

    synchronized void set(String value) {
        profile = value;
        sent = false;
    }

    /** The profile line the current connection still needs, or null. */
    synchronized String pending() {
        if (profile == null || sent) return null;
        sent = true;
        return profile;
    }

    synchronized void reset() {
        sent = false;
    }
}
