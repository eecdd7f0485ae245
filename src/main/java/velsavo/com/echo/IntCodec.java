/*
 * Little-endian int at an offset of a byte array, as the socket headers and commands carry it.
 */
package velsavo.com.echo;

final class IntCodec {
    private IntCodec() {
    }

    static int read(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    static void write(int value, byte[] b, int off) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (value >>> (8 * i));
        }
    }
}
