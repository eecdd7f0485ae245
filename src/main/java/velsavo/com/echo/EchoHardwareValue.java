/*
 * Immutable result that pairs a Status with a value and a detail string. ok gives OK with an empty
 * detail. failure always sets value to null, so check status before using value.
 */
package velsavo.com.echo;

public final class EchoHardwareValue<T> {
    public enum Status { OK, NOT_SUPPORTED, NOT_READY, FAILED, TYPE_MISMATCH }
    public final Status status;
    public final T value;
    public final String detail;
    private EchoHardwareValue(Status status, T value, String detail) {
        this.status = status;
        this.value = value;
        this.detail = detail;
    }

    public static <T> EchoHardwareValue<T> ok(T value) {
        return new EchoHardwareValue<>(Status.OK, value, "");
    }

    public static <T> EchoHardwareValue<T> failure(Status status, String detail) {
        return new EchoHardwareValue<>(status, null, detail);
    }
}
