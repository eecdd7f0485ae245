/*
 * The program: takes the host's context, starts the vehicle source, the message server on 43750
 * and the service's parts, then serves messages to the handler registered for each type.
 */
package velsavo.com.echo;

import android.app.ActivityThread;
import android.content.Context;

import com.util.log.Logs;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the service and then serves a local message protocol. main finds a Context for the
 * process, wraps it as the device context and initializes the vehicle source. It registers the
 * vehicle-info handler before the server accepts anyone, so the first client already finds it. The
 * three parts are started one after another, each guarded so that one failure does not stop the
 * rest. Each accepted client then gets its own thread, which reads messages until its stream
 * fails.
 */
public final class EchoMain {
    static final int PORT = 43750;
    static final int MSG_VEHICLE_INFO = 1;
    private static final String TAG = "Echo_Main";
    /**
     * Message type to handler; a concurrent map because every client thread looks handlers up
     * while registration may still happen.
     */
    static final Map<Integer, OnMsgHandler> HANDLERS = new ConcurrentHashMap<>();
    /**
     * Set from main's starter and read on other threads, hence volatile; it stays null if the AVM
     * constructor throws.
     */
    static volatile AVMGpuCameraThread avm;

    /** Handles one message of a registered type; returns the reply length. */
    public interface OnMsgHandler {
        int OnMsg(Socket socket, byte[] header, int payloadLength, byte[] payload, int remaining);
    }

    public static void main(String[] args) throws Exception {
        ActivityThread thread = ActivityThread.currentActivityThread();
        // When there is no current ActivityThread, a system one is created so that a context can
        // be had.
        if (thread == null) thread = ActivityThread.systemMain();
        // Falls back to the system context when the process has no application.
        Context host = thread.getApplication() != null ? thread.getApplication() : thread.getSystemContext();
        EchoContextBase context = BYDDeviceContextFactory.create(host, host.getPackageName());
        EchoHardware.inst().vehicle().initialize(context);
        HANDLERS.put(MSG_VEHICLE_INFO, new EchoVehicleInfoHandler());
        // Bound to loopback, so only processes on this device can connect; a backlog of 0 lets the
        // platform use its default.
        ServerSocket server = new ServerSocket(PORT, 0, InetAddress.getLoopbackAddress());
        Logs.of(TAG).print("Message server listening on " + PORT);

        String base = RunAVMCameraThread.BASE_DIR;
        start("KeyEventMonitor", () -> new KeyEventMonitor(new KeyEventMonitor.KeyEventListener() {
            @Override
            public void onKeyEvent(String keyCode) {
                Logs.of("Echo_KeyEventMonitor").print("Key : " + keyCode);
            }

            @Override
            public void onError(String error) {
                Logs.of("Echo_KeyEventMonitor").print("Key error : " + error);
            }
        }).start());
        start("AVMGpuCameraThread", () -> {
            avm = new AVMGpuCameraThread(base, "EchoMain", base + "APA_AVM.cfg", context);
            avm.start();
        });
        start("APALiveThread2", () -> new APALiveThread2(base, context).start());

        // accept blocks the main thread; the loop ends only when the server socket is closed or
        // accept throws.
        while (!server.isClosed()) {
            Socket client = server.accept();
            new Thread(() -> serve(client), "EchoMsgClient").start();
        }
    }

    /**
     * Catches Throwable, so even an Error raised while a part starts, such as a linkage error, is
     * logged and main goes on.
     */
    private static void start(String part, Runnable starter) {
        try {
            starter.run();
            Logs.of(TAG).print(part + " started");
        } catch (Throwable e) {
            Logs.of(TAG).print(part + " failed to start: " + e);
        }
    }

    /** Reads header and payload per message and hands both to the handler of the type. */
    static void serve(Socket client) {
        // Any read failure closes the socket. This includes the EOFException that readFully throws
        // when the client disconnects, which is the usual way this loop ends.
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // One header buffer is reused for every message; only the type at offset 0 and the
            // length at offset 4 are read from it.
            byte[] header = new byte[AVMGpuCameraThread.HEADER_SIZE];
            while (true) {
                in.readFully(header);
                int type = IntCodec.read(header, 0);
                int length = IntCodec.read(header, 4);
                // A fresh payload array for each message, sized by the length field; a length of 0
                // gives an empty payload.
                byte[] payload = new byte[length];
                in.readFully(payload);
                OnMsgHandler handler = HANDLERS.get(type);
                if (handler != null) {
                    // The handler's return value is ignored here. remaining is only the byte count
                    // available without blocking, not the rest of the stream.
                    handler.OnMsg(socket, header, length, payload, in.available());
                } else {
                    Logs.of(TAG).print("No handler for message type " + type);
                }
            }
        } catch (Exception e) {
            Logs.of(TAG).print("Message client closed: " + e);
        }
    }
}
