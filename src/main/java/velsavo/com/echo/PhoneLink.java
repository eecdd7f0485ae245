/*
 * The link to the phone that computes BSD: a server on 43800 (the phone reaches it over the car's
 * Wi-Fi) for one phone at a time. Frames go out with send; each 16-byte result, connect and
 * disconnect reach the listener. It stops once the AVM thread stops.
 */
package velsavo.com.echo;

import com.app.log.Logger;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class PhoneLink {
    static final int PORT = 43800;
    static final int RESULT_SIZE = 16;

    interface PhoneListener {
        void onPhoneConnected();

        void onPhoneData(byte[] data, int len);

        void onPhoneDisconnected();
    }

    private final PhoneListener listener;
    private volatile Socket phone;

    PhoneLink(PhoneListener listener) {
        this.listener = listener;
        new Thread(this::serve, "PhoneLink").start();
    }

    boolean isConnected() {
        return phone != null;
    }

    /** Sends one frame: a 32-byte header (frame id, side, width, height, length), then the data. */
    boolean send(int frameId, int side, int width, int height, byte[] data) {
        Socket socket = phone;
        if (socket == null) return false;
        byte[] head = new byte[AVMGpuCameraThread.HEADER_SIZE];
        int[] fields = {frameId, side, width, height, data.length};
        for (int i = 0; i < fields.length; i++) IntCodec.write(fields[i], head, i * 4);
        try {
            synchronized (this) {
                OutputStream out = socket.getOutputStream();
                out.write(head);
                out.write(data);
                out.flush();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void serve() {
        try (ServerSocket server = new ServerSocket(PORT)) {
            server.setSoTimeout(500);
            while (!AVMGpuCameraThread.IsStoped) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(500);
                    phone = socket;
                    listener.onPhoneConnected();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] result = new byte[RESULT_SIZE];
                    while (!AVMGpuCameraThread.IsStoped) {
                        try {
                            in.readFully(result, 0, 1);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        in.readFully(result, 1, RESULT_SIZE - 1);
                        listener.onPhoneData(result.clone(), RESULT_SIZE);
                    }
                } catch (SocketTimeoutException ignored) {
                    continue;
                } catch (Exception e) {
                    Logger.tag(AVMGpuCameraThread.TAG).info("Phone link closed : " + e);
                }
                if (phone != null) {
                    phone = null;
                    listener.onPhoneDisconnected();
                }
            }
        } catch (Exception e) {
            Logger.tag(AVMGpuCameraThread.TAG).error("PhoneLink cannot listen : " + e);
        }
    }
}
