/*
 * Reads fixed 32-byte commands from one client socket and dispatches them to the owning thread. It
 * stops when the socket closes, when IsStoped is set, or when another socket becomes _sendSocket.
 * Byte offset 8 holds the command code and offset 12 its argument: 1 switches view, 2 turns
 * preview on or off, 3 reasserts the always-show view; other codes are ignored. Every exit,
 * including a read error, ends with CloseClient for this socket.
 */
package velsavo.com.echo;

import com.app.log.Logger;

import java.io.DataInputStream;
import java.net.Socket;

class CommandReceiver implements Runnable {
    final APALiveThread2 thread;
    final Socket socket;
    CommandReceiver(APALiveThread2 thread, Socket socket) { this.thread = thread; this.socket = socket; }

    @Override
    public void run() {
        byte[] cmd = new byte[32];
        try {
            // Timeout 0 means reads block until data arrives or the socket closes.
            socket.setSoTimeout(0);
            DataInputStream inStream = new DataInputStream(socket.getInputStream());
            while (!APALiveThread2.IsStoped && !socket.isClosed()) {
                if (thread._sendSocket != socket) break;
                // readFully waits for all 32 bytes; end of stream throws and ends the loop.
                inStream.readFully(cmd);
                synchronized (thread._sendSocketLock) {
                    // Rechecked under the lock so a command read just before a client switch is
                    // not applied to the new session.
                    if (thread._sendSocket != socket) break;
                    int code = IntCodec.read(cmd, 8);
                    int arg = IntCodec.read(cmd, 12);
                    if (code == 1) {
                        Logger.get("L1BG_APALiveThread2").info("Recv CMD_SWITCH_VIEW vp=" + arg);
                        thread.SwitchView(arg);
                    }
                    else if (code == 2) {
                        Logger.get("L1BG_APALiveThread2").info("Recv CMD_SET_PREVIEW enable=" + arg);
                        // Any nonzero argument enables preview.
                        thread.SetAPACameraPreview(arg != 0);
                    }
                    else if (code == 3) {
                        Logger.get("L1BG_APALiveThread2").info("Recv CMD_REASSERT_ALWAYS_SHOW");
                        thread.reassertAlwaysShowView();
                    }
                }
            }
        } catch (Exception e) {
            Logger.get("L1BG_APALiveThread2").info("RecvCmd ended: " + e.getMessage());
        } finally {
            thread.CloseClient(socket);
        }
    }
}
