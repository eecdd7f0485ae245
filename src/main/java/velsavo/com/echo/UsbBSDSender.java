/*
 * Keeps one shared sender, created as the class loads, whose work is done by native methods; the
 * Java fields hold the state those methods share. The client socket and its stream sit beside
 * _sockLock. A four-slot packet ring, with its lengths and indices, sits beside _queueLock. Fixed
 * scratch buffers hold JPEG bytes and a 48-byte header.
 */
package velsavo.com.echo;

import android.graphics.Rect;

import com.nmmedit.protect.NativeUtil;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Compresses YUV frames to JPEG and streams them as framed packets to a connected TCP client.
 */
public class UsbBSDSender {
    // STATIC MEMBERS
    private static final UsbBSDSender _inst;

    static {
        // Runs before the singleton is built, and class initialization completes before any static
        // call, so _inst is always set once Inst can be reached.
        NativeUtil.classesInit0(10);
        _inst = new UsbBSDSender();
    }

    // NATIVE METHODS
    public native void Start();

    public native boolean IsConnected();

    public native boolean CanSend();

    public native void ConfigureSize(int w, int h);

    public native void SetAlarmProfile(String profile);

    public native void SendBSDFrame(byte[] yuvData, int width, int height, float score, String className);
    final native void serverLoop();
    final native void sendLoop();

    private native static long monotonic();

    private native boolean isJpegEoi(int i);

    private native int trimDuplicateJpegEoi(int j);

    // MEMBERS
    private int BSD_W = 416;
    private int BSD_H = 416;
    private final AtomicInteger _frameId = new AtomicInteger(0);

    private final AlarmSync _alarmSync = new AlarmSync();
    /**
     * Volatile so a change made on one thread is seen by loops running on other threads.
     */
    private volatile boolean _running = false;
    private volatile ServerSocket _serverSock = null;
    private Thread _serverThrd = null;

    private final Object _sockLock = new Object();
    private Socket _clientSock = null;
    private OutputStream _clientOut = null;

    private final Object _queueLock = new Object();
    /**
     * Four fixed packet slots; each slot's used byte count is kept at the same index in _pktLen.
     */
    private final byte[][] _packets = new byte[4][64053];
    private final int[] _pktLen = new int[4];
    /**
     * Ring positions shared across threads, both starting at slot 0.
     */
    private volatile int _produceIdx = 0;
    private volatile int _consumeIdx = 0;
    private Thread _sendThrd = null;

    private volatile int _nSaveCount = 0, _nDropCount = 0, _nPadCount = 0;

    private final byte[] _jpegBuf = new byte[64000];
    private final byte[] _hdr = new byte[48];
    private final FrameBuffer _baos = new FrameBuffer(64000);
    /**
     * BSD_W and BSD_H are initialized earlier in declaration order, so this starts as 0,0 to
     * 416,416.
     */
    private final Rect _bsdRect = new Rect(0, 0, BSD_W, BSD_H);

    private UsbBSDSender() { }
    public static native UsbBSDSender Inst();

    static private final class FrameBuffer extends java.io.ByteArrayOutputStream {
        FrameBuffer(int size) { super(size); }
        /**
         * Copies the count bytes written so far into dst at off; dst needs count bytes of room
         * from off, or arraycopy throws IndexOutOfBoundsException.
         */
        void copyTo(byte[] dst, int off) { System.arraycopy(buf, 0, dst, off, count); }
    } // class FrameBuffer


    // METHODS
    private native void enqueuePacket(int len);
    private native int compressYuvToJpeg(byte[] yuv);
    private native void fillHeader(int frameId, int jpegSize, int imgW, float score);
    private native void writePacket(byte[] dat, int len);
    private native void writeControl(byte[] line);
    private native void closeClient();
    private native void closeClientLocked();

} // class UsbBSDSender
