/*
 * Writes one reply to a client in the message framing: a 32-byte header, then the body.
 */
package velsavo.com.echo;

import java.io.IOException;
import java.net.Socket;

final class SocketMessageWriter {
    private SocketMessageWriter() {
    }

    static void write(Socket socket, byte[] body) throws IOException {
    }
}
