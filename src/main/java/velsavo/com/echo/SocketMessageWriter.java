/*
 * Writes one message in the framing: a 32-byte header with the type at offset 0 (0 for a reply)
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
        write(socket, 0, body);
    }

    static void write(Socket socket, int type, byte[] body) throws IOException {
        byte[] header = new byte[AVMGpuCameraThread.HEADER_SIZE];
        IntCodec.write(type, header, 0);
        IntCodec.write(body.length, header, 4);
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(header);
            out.write(body);
            out.flush();
        }
    }
}
