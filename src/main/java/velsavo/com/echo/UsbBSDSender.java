/*
 * Keeps one shared sender, created as the class loads, whose work is done by native methods; the
 * Java fields hold the state those methods share. The client socket and its stream sit beside
 * _sockLock. A four-slot packet ring, with its lengths and indices, sits beside _queueLock. Fixed
 * scratch buffers hold JPEG bytes and a 48-byte header.
 */
package velsavo.com.echo;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.app.log.Logger;

import com.nmmedit.protect.NativeUtil;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
    public void Start() {
        if (_running) return;
        _running = true;
        _serverThrd = new Thread(this::serverLoop, "UsbBSD_Server");
        _sendThrd = new Thread(this::sendLoop, "UsbBSD_Send");
        _serverThrd.start();
        _sendThrd.start();
    }

    public boolean IsConnected() {
        synchronized (_sockLock) {
            return _clientSock != null && !_clientSock.isClosed();
        }
    }

    public boolean CanSend() {
        return _running && IsConnected();
    }

    public void ConfigureSize(int w, int h) {
        BSD_W = w;
        BSD_H = h;
        _bsdRect.set(0, 0, w, h);
    }

    public void SetAlarmProfile(String profile) {
        _alarmSync.set(profile);
        String line = IsConnected() ? _alarmSync.pending() : null;
        if (line != null)
            writeControl(line.getBytes(StandardCharsets.UTF_8));
    }

    public void SendBSDFrame(byte[] yuvData, int width, int height, float score, String className) {
        if (!CanSend()) return;
        if (width != BSD_W || height != BSD_H)
            ConfigureSize(width, height);
        int jpegSize = compressYuvToJpeg(yuvData);
        if (jpegSize <= 0) return;
        fillHeader(_frameId.incrementAndGet(), jpegSize, width, score);
        byte[] name = String.valueOf(className).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, _hdr, 32, Math.min(name.length, 16));
        enqueuePacket(_hdr.length + jpegSize);
    }
    final void serverLoop() {
        try (ServerSocket server = new ServerSocket(43790, 0, InetAddress.getLoopbackAddress())) {
            _serverSock = server;
            while (_running) {
                Socket client = server.accept();
                synchronized (_sockLock) {
                    closeClientLocked();
                    _clientSock = client;
                    _clientOut = client.getOutputStream();
                }
                _alarmSync.reset();
                String line = _alarmSync.pending();
                if (line != null)
                    writeControl(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Logger.tag("L1BG_UsbBSDSender").error("USB BSD server : " + e);
        }
    }
    final void sendLoop() {
        byte[] packet = new byte[_packets[0].length];
        while (_running) {
            int len;
            synchronized (_queueLock) {
                if (_consumeIdx == _produceIdx) {
                    try {
                        _queueLock.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                int slot = _consumeIdx % _packets.length;
                len = _pktLen[slot];
                System.arraycopy(_packets[slot], 0, packet, 0, len);
                _consumeIdx++;
            }
            writePacket(packet, len);
        }
    }

    private static long monotonic() {
        return System.nanoTime() / 1_000_000L;
    }

    private boolean isJpegEoi(int i) {
        return i >= 0 && i + 1 < _jpegBuf.length && _jpegBuf[i] == (byte) 0xFF && _jpegBuf[i + 1] == (byte) 0xD9;
    }

    private int trimDuplicateJpegEoi(int j) {
        while (j >= 4 && isJpegEoi(j - 2) && isJpegEoi(j - 4)) {
            j -= 2;
            _nPadCount++;
        }
        return j;
    }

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
    public static UsbBSDSender Inst() {
        return _inst;
    }

    static private final class FrameBuffer extends java.io.ByteArrayOutputStream {
        FrameBuffer(int size) { super(size); }
        /**
         * Copies the count bytes written so far into dst at off; dst needs count bytes of room
         * from off, or arraycopy throws IndexOutOfBoundsException.
         */
        void copyTo(byte[] dst, int off) { System.arraycopy(buf, 0, dst, off, count); }
    } // class FrameBuffer


    // METHODS
    private void enqueuePacket(int len) {
        synchronized (_queueLock) {
            if (_produceIdx - _consumeIdx >= _packets.length) {
                _consumeIdx++;
                _nDropCount++;
            }
            int slot = _produceIdx % _packets.length;
            System.arraycopy(_hdr, 0, _packets[slot], 0, _hdr.length);
            System.arraycopy(_jpegBuf, 0, _packets[slot], _hdr.length, len - _hdr.length);
            _pktLen[slot] = len;
            _produceIdx++;
            _nSaveCount++;
            _queueLock.notifyAll();
        }
    }
    private int compressYuvToJpeg(byte[] yuv) {
        _baos.reset();
        new YuvImage(yuv, ImageFormat.NV21, BSD_W, BSD_H, null).compressToJpeg(_bsdRect, 80, _baos);
        if (_baos.size() > _jpegBuf.length) return -1;
        _baos.copyTo(_jpegBuf, 0);
        return trimDuplicateJpegEoi(_baos.size());
    }
    private void fillHeader(int frameId, int jpegSize, int imgW, float score) {
        Arrays.fill(_hdr, (byte) 0);
        System.arraycopy(new byte[]{'B', 'S', 'D', '1'}, 0, _hdr, 0, 4);
        IntCodec.write(frameId, _hdr, 4);
        IntCodec.write(jpegSize, _hdr, 8);
        IntCodec.write(imgW, _hdr, 12);
        IntCodec.write(Float.floatToIntBits(score), _hdr, 16);
        IntCodec.write(BSD_H, _hdr, 20);
        IntCodec.write((int) monotonic(), _hdr, 24);
        IntCodec.write(_nDropCount, _hdr, 28);
    }
    private void writePacket(byte[] dat, int len) {
        synchronized (_sockLock) {
            if (_clientOut == null) return;
            try {
                _clientOut.write(dat, 0, len);
                _clientOut.flush();
            } catch (Exception e) {
                closeClientLocked();
            }
        }
    }
    private void writeControl(byte[] line) {
        byte[] packet = new byte[_hdr.length + line.length];
        System.arraycopy(new byte[]{'C', 'T', 'L', '1'}, 0, packet, 0, 4);
        IntCodec.write(line.length, packet, 8);
        System.arraycopy(line, 0, packet, _hdr.length, line.length);
        writePacket(packet, packet.length);
    }
    private void closeClient() {
        synchronized (_sockLock) {
            closeClientLocked();
        }
    }
    private void closeClientLocked() {
        try {
            if (_clientSock != null)
                _clientSock.close();
        } catch (Exception ignored) {
        }
        _clientSock = null;
        _clientOut = null;
    }

} // class UsbBSDSender
