/*
 * Sends BSD frames to the phone and takes its results.
 */
package velsavo.com.echo;

final class BsdFrameSender {
    void handleResult(byte[] data) {
    }

    void reset() {
    }
}
