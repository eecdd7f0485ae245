/*
 * Keeps the BSD alarm state in step between sender and receiver.
 */
package velsavo.com.echo;

final class AlarmSync {
}
