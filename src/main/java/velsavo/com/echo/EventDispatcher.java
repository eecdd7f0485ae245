/*
 * Hands vehicle events to the listeners subscribed to their key.
 */
package velsavo.com.echo;

final class EventDispatcher {
    void dispatch(String key, Object value, long timestampMs) {
    }
}
