package velsavo.com.echo;

import java.io.DataInputStream;
import java.net.Socket;

/** Starts EchoMain once per test JVM and speaks its message framing. */
final class EchoTestSupport {
    private static boolean started;

    static synchronized void startMain() throws Exception {
        if (started) return;
        started = true;
        Thread main = new Thread(() -> {
            try {
                EchoMain.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "EchoMain");
        main.setDaemon(true);
        main.start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", EchoMain.PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    static String query(String key) throws Exception {
        try (Socket socket = new Socket("localhost", EchoMain.PORT)) {
            byte[] header = new byte[32];
            IntCodec.write(EchoMain.MSG_VEHICLE_INFO, header, 0);
            IntCodec.write(key.length(), header, 4);
            socket.getOutputStream().write(header);
            socket.getOutputStream().write(key.getBytes());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readFully(header);
            byte[] body = new byte[IntCodec.read(header, 4)];
            in.readFully(body);
            return new String(body);
        }
    }
}
