/*
 * Writes one reply to a client in the message framing: a 32-byte header with type 0 at offset 0
 * and the body length at 4, then the body.
 */
package velsavo.com.echo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

final class SocketMessageWriter {
    private SocketMessageWriter() {
    }

    static void write(Socket socket, byte[] body) throws IOException {
        byte[] header = new byte[AVMGpuCameraThread.HEADER_SIZE];
        IntCodec.write(body.length, header, 4);
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(header);
            out.write(body);
            out.flush();
        }
    }
}
