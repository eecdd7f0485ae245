/*
 * Asks a running APA socket server to reassert its always-show view by sending one 32-byte
 * command. It tries loopback ports 43770 to 43779, the range SocketServerTask binds, with a
 * one-second connect timeout each, and uses the first port that accepts. The command writes 3 at
 * byte offset 8, which CommandReceiver reads as the reassert code; the other bytes stay zero.
 * Failures are only logged, and a connected socket is closed in finally.
 */
package velsavo.com.echo;

import com.app.log.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;

final class ReassertRequest implements Runnable {
    @Override
    public void run() {
        Socket s = null;
        try {
            for (int port = 43770; port < 43780; port++) {
                try {
                    s = new Socket();
                    s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                    break;
                } catch (Exception e) {
                    s = null;
                }
            }
            if (s != null) {
                byte[] b = new byte[32];
                IntCodec.write(3, b, 8);
                s.getOutputStream().write(b);
                s.getOutputStream().flush();
                Logger.get("L1BG_APALiveThread2").info("requestReassertAlwaysShow sent");
            } else {
                Logger.get("L1BG_APALiveThread2").info("requestReassertAlwaysShow: no APA socket");
            }
        } catch (Exception e) {
            Logger.get("L1BG_APALiveThread2").info("requestReassertAlwaysShow error: " + e.getMessage());
        } finally {
            if (s != null) {
                try { s.close(); } catch (Exception ignored) {}
            }
        }
    }
}
