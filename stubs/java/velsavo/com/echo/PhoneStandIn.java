/*
 * Stand-in for the phone that computes BSD: connects to PhoneLink, reads each frame (32-byte
 * header: frame id, side, width, height, length; then NV21) and answers {frame id, side, target}
 * as three little-endian ints and a zero int; target when the frame's mean luma is at least 160.
 * Usage: PhoneStandIn [host] [port], by default 127.0.0.1 43800.
 */
package velsavo.com.echo;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class PhoneStandIn {
    public static void main(String[] args) throws Exception {
        try (Socket socket = new Socket(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 43800)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[32];
            while (true) {
                in.readFully(head);
                int pixels = IntCodec.read(head, 8) * IntCodec.read(head, 12);
                byte[] frame = new byte[IntCodec.read(head, 16)];
                in.readFully(frame);
                long sum = 0;
                for (int i = 0; i < pixels; i++) sum += frame[i] & 0xff;
                byte[] result = new byte[16];
                IntCodec.write(IntCodec.read(head, 0), result, 0);
                IntCodec.write(IntCodec.read(head, 4), result, 4);
                IntCodec.write(pixels > 0 && sum / pixels >= 160 ? 1 : 0, result, 8);
                out.write(result);
                out.flush();
            }
        }
    }
}
