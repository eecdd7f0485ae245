/*
 * The link to the phone that computes BSD.
 */
package velsavo.com.echo;

final class PhoneLink {
    interface PhoneListener {
        void onPhoneConnected();

        void onPhoneData(byte[] data, int len);

        void onPhoneDisconnected();
    }
}
