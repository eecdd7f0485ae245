/*
 * Maps the vehicle's event names to the signal keys that listeners subscribe to.
 */
package velsavo.com.echo;

final class EventKeyMapper {
    private EventKeyMapper() {
    }

    static String toKey(String key) {
        return key;
    }
}
