/*
 * Helpers for the socket-driven tests. startMain runs EchoMain on a daemon thread and waits until
 * EchoMain.PORT accepts. avm and restartAvm hand out a running AVMGpuCameraThread, building a new
 * one after a stop. send, read and query use the 32-byte header framing: type at 0 and body length
 * at 4, little-endian through IntCodec. query does not start EchoMain itself, so a test calls
 * startMain or avm first.
 */
package velsavo.com.echo;

import java.io.DataInputStream;
import java.net.Socket;

/** Starts EchoMain once per test JVM and speaks its message framing. */
final class EchoTestSupport {
    private static boolean started;

    static synchronized void startMain() throws Exception {
        if (started) return;
        // The flag is set before the launch, so a failing EchoMain.main is never launched again;
        // its exception is only printed.
        started = true;
        Thread main = new Thread(() -> {
            try {
                EchoMain.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "EchoMain");
        // A daemon thread lets the JVM exit when the tests end while EchoMain still serves.
        main.setDaemon(true);
        main.start();
        // Polls up to 100 times at 100 ms, about 10 s. If the port never opens it returns without
        // error, and later socket calls fail instead.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", EchoMain.PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /** The running AVM thread of EchoMain, started anew once a test has stopped it. */
    static synchronized AVMGpuCameraThread avm() throws Exception {
        startMain();
        KeyEventMonitorTest.waitFor(() -> EchoMain.avm != null);
        // After a stop it waits up to 5 s for the old thread and clears the static IsStoped flag
        // before building the new one. Otherwise its loops, which check IsStoped, would end at
        // once. The old thread's _context is reused.
        if (AVMGpuCameraThread.IsStoped) {
            EchoMain.avm.join(5000);
            AVMGpuCameraThread.IsStoped = false;
            EchoMain.avm = new AVMGpuCameraThread(RunAVMCameraThread.BASE_DIR, "test", "", EchoMain.avm._context);
            EchoMain.avm.start();
        }
        return EchoMain.avm;
    }

    /** Stops the running AVM thread with Exit and starts a new one. */
    static AVMGpuCameraThread restartAvm() throws Exception {
        AVMGpuCameraThread old = avm();
        try (Socket client = avmClient()) {
            // An empty Exit body; avm() then builds a new thread only if the exit left IsStoped
            // set.
            send(client, AVMGpuCameraThread.CommandType.Exit.ordinal(), new byte[0]);
        }
        old.join(5000);
        // Waits up to 5 s until neither 43760 nor PhoneLink.PORT accepts, so the new thread can
        // bind them.
        for (int i = 0; i < 50 && (listening(43760) || listening(PhoneLink.PORT)); i++) Thread.sleep(100);
        return avm();
    }

    private static boolean listening(int port) {
        try (Socket probe = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static Socket avmClient() throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                return new Socket("localhost", 43760);
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no AVM server");
    }

    /**
     * The header's remaining 24 bytes stay zero, and nothing is flushed or locked, unlike
     * SocketMessageWriter.
     */
    static void send(Socket socket, int type, byte[] body) throws Exception {
        byte[] header = new byte[32];
        IntCodec.write(type, header, 0);
        IntCodec.write(body.length, header, 4);
        socket.getOutputStream().write(header);
        socket.getOutputStream().write(body);
    }

    /**
     * Little-endian, for example 258 gives {2, 1, 0, 0}.
     */
    static byte[] intBody(int value) {
        byte[] body = new byte[4];
        IntCodec.write(value, body, 0);
        return body;
    }

    /** Reads one message; returns its type followed by its body as text. */
    static String read(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[32];
        in.readFully(header);
        // The length comes from offset 4; readFully blocks until the whole body arrives.
        byte[] body = new byte[IntCodec.read(header, 4)];
        in.readFully(body);
        return IntCodec.read(header, 0) + " " + new String(body);
    }

    static String query(String key) throws Exception {
        try (Socket socket = new Socket("localhost", EchoMain.PORT)) {
            send(socket, EchoMain.MSG_VEHICLE_INFO, key.getBytes());
            // substring(2) drops a one-digit type and its space, as in "0 " for a reply.
            return read(socket).substring(2);
        }
    }
}
