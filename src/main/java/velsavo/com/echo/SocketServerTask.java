/*
 * Binds a loopback-only server socket on the first free port from 43770 to 43779 and passes each
 * accepted client to the owning thread's HandleClient. The one-second accept timeout wakes the
 * loop regularly to recheck IsStoped, so setting that flag stops the server within about a second.
 * If no port can be bound, it logs and returns without serving.
 */
package velsavo.com.echo;

import com.app.log.Logger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

class SocketServerTask implements Runnable {
    final APALiveThread2 thread;
    SocketServerTask(APALiveThread2 thread) { this.thread = thread; }

    @Override
    public void run() {
        ServerSocket ss = null;
        for (int i = 43770; i < 43780; i++) {
            try {
                // A backlog of 0 makes ServerSocket use its default queue length.
                ss = new ServerSocket(i, 0, InetAddress.getLoopbackAddress());
                ss.setSoTimeout(1000);
                Logger.get("L1BG_APALiveThread2").info("Socket server listening on port " + i);
                break;
            } catch (Exception e) {
                Logger.get("L1BG_APALiveThread2").warn("Port " + i + " unavailable: " + e.getMessage());
            }
        }
        if (ss == null) {
            Logger.get("L1BG_APALiveThread2").warn("Cannot open server socket");
            return;
        }
        while (!APALiveThread2.IsStoped) {
            try {
                Socket client = ss.accept();
                Logger.get("L1BG_APALiveThread2").info("New client: " + client.getRemoteSocketAddress());
                // HandleClient runs on this thread, so the next accept waits until it returns.
                thread.HandleClient(client);
            } catch (SocketTimeoutException ignored) {
            } catch (Exception e) {
                Logger.get("L1BG_APALiveThread2").warn("accept error: " + e.getMessage());
            }
        }
        try { ss.close(); } catch (Exception ignored) {}
        Logger.get("L1BG_APALiveThread2").info("Socket server stopped");
    }
}
