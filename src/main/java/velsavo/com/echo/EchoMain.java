/*
 * The program: takes the host's context and starts the message server and the service's parts.
 */
package velsavo.com.echo;

import java.net.Socket;

public final class EchoMain {
    /** Handles one message of a registered type; returns the reply length. */
    public interface OnMsgHandler {
        int OnMsg(Socket socket, byte[] header, int payloadLength, byte[] payload, int remaining);
    }

    public static void main(String[] args) {
    }
}
