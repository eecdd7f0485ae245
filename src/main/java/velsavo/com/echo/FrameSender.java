/*
 * Streams the latest published JPEG to one client, each frame preceded by a 32-byte header. It
 * runs until the socket closes, IsStoped is set, or this socket stops being _sendSocket. It polls
 * _latestFrame and sends each distinct JPEG array once, and only while the frame's view is still
 * active; otherwise it sleeps 5 ms. Any error ends the loop, and CloseClient always runs.
 */
package velsavo.com.echo;

import com.app.log.Logger;

import java.io.OutputStream;
import java.net.Socket;

class FrameSender implements Runnable {
    final APALiveThread2 thread;
    final Socket socket;
    FrameSender(APALiveThread2 thread, Socket socket) { this.thread = thread; this.socket = socket; }

    @Override
    public void run() {
        byte[] head = new byte[32];
        try {
            OutputStream out = socket.getOutputStream();
            byte[] lastJpeg = null;

            int nFrames = 0;
            while (!APALiveThread2.IsStoped && !socket.isClosed()) {
                if (thread._sendSocket != socket) break;
                // The volatile field is read once, so the JPEG, view and size all come from the
                // same frame.
                APALiveThread2.JpegFrame frame = thread._latestFrame;
                byte[] jpeg = frame != null ? frame.jpeg : null;
                // Identity comparison works because each published frame gets a fresh array from
                // toByteArray.
                if (jpeg == null || jpeg == lastJpeg || !thread._viewSelection.isActive(frame.view)) {
                    Thread.sleep(5);
                    continue;
                }
                nFrames++;

                // 32-byte header: length, time, view id, width, height
                IntCodec.write(jpeg.length, head, 0);
                // Milliseconds modulo 10,000,000 always fit in an int and wrap about every 2.8
                // hours; header bytes 20 to 31 stay zero.
                IntCodec.write((int)(System.currentTimeMillis() % 10000000L), head, 4);
                IntCodec.write(frame.view.id, head, 8);
                IntCodec.write(frame.outWidth, head, 12);
                IntCodec.write(frame.outHeight, head, 16);

                out.write(head);
                out.write(jpeg);
                out.flush();

                if (thread._sendDropMonitor != null) {
                    APALiveThread2.DropMonitor.DropEvent gap = thread._sendDropMonitor.tick();
                    if (gap != null)
                        thread.logFrameDrop("SEND", nFrames, gap);
                }

                lastJpeg = jpeg;
            }
        } catch (Exception e) {
            Logger.get("L1BG_APALiveThread2").info("SendFrame ended: " + e.getMessage());
        } finally {
            thread.CloseClient(socket);
        }
    }
}
