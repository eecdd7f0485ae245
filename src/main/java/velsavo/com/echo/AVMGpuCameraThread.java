/*
 * Holds the Java-side state and callbacks of a camera processing thread whose real work is native:
 * run, ProcessFrame, HandlerMsg, Thread_BSD and the socket server are all native methods. Loading
 * the class first calls NativeUtil.classesInit0. The constructor then loads the MNN libraries
 * before native Inner_Init. Camera, GPU and phone callbacks live in small listener classes that
 * write straight into this object's package-private fields. Many fields are shared across threads
 * with no lock, so visibility relies on volatile.
 */
package velsavo.com.echo;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.app.log.Logger;
import com.velsavo.adas.GpuViewMap;
import com.velsavo.adas.GpuYuvInput;
import com.nmmedit.protect.NativeUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class AVMGpuCameraThread extends Thread {
	/**
	 * Camera view bit flags that combine with OR: the back views use bits 0 to 2 and the forward
	 * views bits 4 to 6, so BACK_ALL is 0x07 and FORWARD_ALL is 0x70.
	 */
	static final int RIGHT_BACK = 0x01;
	static final int LEFT_BACK = 0x02;
	static final int COMBINE_LEFT_RIGHT = (LEFT_BACK | RIGHT_BACK);
	static final int BACK = 0x04;
	static final int RIGHT_FORWARD = 0x10;
	static final int LEFT_FORWARD = 0x20;
	static final int FRONT = 0x40;

	/**
	 * BSD detection flags form their own mask; BSD_DETECT_LEFT is 0x02, the same value as
	 * LEFT_BACK, so the two sets must not share one field.
	 */
	static final int BSD_DETECT_LEFT = 0x02;
	static final int BSD_DETECT_RIGHT = 0x04;
	static final int BSD_DETECT_Turning = 0x100;

	/**
	 * At 0x1000 and 0x2000 these sit above every BSD bit (0x02, 0x04, 0x100), so they can be OR'd
	 * with them without collision.
	 */
	static final int PHONE_BSD_L = 0x1000;
	static final int PHONE_BSD_R = 0x2000;
	
	static final int BACK_ALL = (BACK | COMBINE_LEFT_RIGHT);
	static final int FORWARD_ALL = (RIGHT_FORWARD | LEFT_FORWARD | FRONT);

	/**
	 * Values of _nComputeSource; the phone listener acts only when it equals 1, COMPUTE_WIFI.
	 */
	static final int COMPUTE_LOCAL = 0;
	static final int COMPUTE_WIFI = 1;
	static final int COMPUTE_USB = 2;
	
	static final int HEADER_SIZE = 32;
	
	/**
	 * Durations in milliseconds; SPEED_INJECT_TTL_MS is 660,000 ms, which is 11 minutes.
	 */
	static final long HAL_DRAIN_WAIT_MS = 500L;
	static final long PHONE_RESULT_TIMEOUT_MS = 1000L;
	static final long SPEED_INJECT_TTL_MS = 660_000L;

	/**
	 * Static, so one stop flag is shared by every instance; the GPU frame sink drops all frames
	 * while it is true.
	 */
	static volatile boolean IsStoped = false;
	static String TAG = "L1BG_AVMGpuCameraThread";
	private EchoCameraSource _AVMCamera = null;

	private DriverViewController _driverView;
	private ImageReader _imageReader;
	/**
	 * Volatile and replaceable, so readers copy it into a local before the null check and the
	 * call.
	 */
	volatile GpuCapture _gpu;
	GpuQueue _gpuPixelQueue;
	GpuQueue _gpuYuvQueue;
	GpuQueue _gpuExportQueue;
	private Handler _handler;
	private HandlerThread _handlerThread;
	/**
	 * The camera event listener only ever sets this to true, on event 1003.
	 */
	volatile boolean _gpuReadyEvent;
	private volatile long _gpuLeaseUntil;
	private volatile boolean _gpuCallbackEnabled = true;
	/**
	 * Failure text from GPU capture; the capture listener writes it together with _gpuActive =
	 * false.
	 */
	volatile String _gpuFailure="";
	private String _gpuOwner="";
	private long _gpuMapGeneration=-1;
	private final Object _gpuStateLock=new Object();
	private volatile long _gpuDetectGeneration=-1;
	private long _gpuCaptureDemandAt;
	private volatile long _gpuDemandSince;
	volatile boolean _gpuActive;
	private volatile long _gpuConsumerRevision;
	private volatile int _gpuBsdLeftResult,_gpuBsdRightResult;
	private volatile long _gpuBsdLeftAt,_gpuBsdRightAt,_gpuPhoneAt;
	private volatile long _gpuBsdFrames,_gpuPhoneFrames;
	/**
	 * elapsedRealtime of the latest camera tick reported by the GPU capture listener.
	 */
	volatile long _diagCameraAt;
	private volatile long _gpuFcpAt,_gpuFcpFrames;
	/**
	 * Staging for the first half (source 1011) of a paired GPU frame; only the frame sink callback
	 * writes and reads these, and they are not volatile.
	 */
	byte[]_gpuFcpFront;int _gpuFcpWidth,_gpuFcpHeight;long _gpuFcpTimestamp,_gpuFcpGeneration;
	private volatile boolean _remoteReady;
	private volatile long _diagSourceRejected,_diagProjectedL,_diagProjectedR,_diagProjectionFailed;
	private volatile int _diagProjectionRetL,_diagProjectionRetR;
	private volatile boolean _extendedDisplay;
	private long _gpuRawCheckAt,_diagCheckAt,_diagLogAt;
	private boolean _cloudProfile,_gpuWantRaw,_bsdInputLogged;
	private String _gpuYuvSignature = "",_diagState="";
	/**
	 * Last error text from the YUV queue consumer; the other two queue consumers only log.
	 */
	volatile String _gpuYuvFailure="";
	private volatile Map<Integer, GpuViewMap.DecodedFrame> _gpuDisplayMaps=new HashMap<Integer, GpuViewMap.DecodedFrame>();
	byte[] _YUV_Back = null;
	byte[] _YUV_Left = null;
	byte[] _YUV_Right = null;
	byte[] _YUV_Left_Forward = null;
	byte[] _YUV_Right_Forward = null;
	byte[] _YUV_Front = null;
	/**
	 * The BSD buffers are preallocated at fixed sizes, the remote pair larger than the local pair,
	 * while the other YUV buffers start null.
	 */
	byte[] _YUV_BSD_L = new byte[185856];
	byte[] _YUV_BSD_R = new byte[185856];
	byte[] _YUV_BSD_L_Remote = new byte[259584];
	byte[] _YUV_BSD_R_Remote = new byte[259584];
	Thread _thrd_Server = null;
	Thread _thrd_BSD = null;
	int			_nAVMFrameCount = 0 ;
	int			_nAVMStopFrameCount = 0;
	int 		_nFisheyeCostSum = 0;
	int 		_nFisheyeCount = 0;
	volatile boolean _bIsSendData = true;
	volatile Socket _socket_send = null;
	Socket _socket_msg = null;
	/**
	 * 8 KiB scratch buffer for socket reads.
	 */
	byte [] _socket_readbuf = new byte[1024 * 8];
	volatile int _nFisheyeType = 35;
	volatile int _nBSDFunctionState = 0;
	volatile int _nComputeSource = COMPUTE_LOCAL;
	int _nTurningState = 0;

	long _nLastHeartbeat = 0;
	long  _nLastStopPreviewTime = 0;
	long  _nLastFPSTime = 0;
	long  _nLastBroadcastTime = 0;
	long  _nLastDumpYUV = 0;
	int   _nDumpYUVIndex = 0;

	/**
	 * Counter shared by the camera test listeners: the image test listener stops once it passes 5,
	 * the JPEG dumps need it above 0 or above 2, and one event listener sets it to 4.
	 */
	int 	_nTestCameraFrameCount = 0;

	float _fSpeed = -1;
	boolean _bSpeedInjected = false;
	long _nSpeedInjectExpire = 0;
	String _strVehicleType = "";
	String _strDilinkVer = "";
	boolean _bIsBuildLUT = false;
	private final Object _displaySocketLock=new Object();
	private final BsdFrameInput _bsdFrameInput=new BsdFrameInput();
	private volatile boolean _bsdSourceMatches=true;
	private long _lastBsdSourceError,_lastDriverFrameError;
	int _nCameraID = -1;
	/**
	 * Starts at 5, the first entry of previewIndex.
	 */
	int _nPreviewIndex = 5;
	/**
	 * Both stay -1 until a test frame listener stores the size of a delivered frame.
	 */
	int _nPreviewWidth = -1;
	int _nPreviewHeight = -1;
	int _nRunFCP = 0;
	boolean _bHasStartFCPFrame = false;
	boolean _bHasSendFCPMsg = false;
	int _nGear = -1;
	boolean _bIsOpenAVMCamera = false;
	long _nLastRequestImageTime = 0;
	boolean _bHasDetectedTarget = false;
	Context 		_context = null;
	final Object 	_lock_AVMCamera = new Object();
	boolean _bShouldDumpData = false;
	String _strDumpPath = null;
	long _nLastCheckRunFCP = 0;
	String _apaAvmCfgFile;
	PhoneLink _phoneLink;
	BsdFrameSender _phoneSender;

    /**
     * Instance field initializers run before the constructor body, so this config is read from
     * BASE_DIR + "L1.json" before MNN loads and Inner_Init runs.
     */
    AvmConfig	_config = new AvmConfig(RunAVMCameraThread.BASE_DIR+"L1.json",true);
	int previewIndex[] = new int[]{5,6,7,8,9,10,1234,4321,1324};
	/**
	 * Ordinals follow declaration order, 0 to 15; inserting a constant in the middle shifts every
	 * later ordinal.
	 */
	public enum CommandType {
		StartSendYUV,
		StopSendYUV,
		RegisterSendback,
		Heartbeat,
		SetBSDFunction,
		SetTurningState,
		Speed,
		ProcessAVMJPG,
		GetCameraInfo,
		DumpData,
		RebuildLUT,
		Exit,
		RefreshVIPCache,
		SetComputeSource,
		RefreshBSDProfile,
		DriverView
	}

	public enum ResultType {
		BSDResult,
		Toast,
		FCP,
		PhoneResult
	}
	
	/**
	 * Test listener for an ImageReader: on its first six calls it logs plane sizes and strides,
	 * and writes the image once to LOG_DIR as yuv_<cameraID>_<previewIndex>.dat.
	 */
	ImageReader.OnImageAvailableListener _imageTestListener = new ImageReader.OnImageAvailableListener(){

		@Override
		public void onImageAvailable(ImageReader reader) {
			Image image = null;
			try{
				// After six calls it returns at once; the increment at the end is skipped, so the
				// counter stays put.
				if(_nTestCameraFrameCount > 5)
					return ;
				
				image = reader.acquireLatestImage();
				Image.Plane[] planes = image.getPlanes();
				
				byte [] data = null;
				// Three planes: Y, U and V are copied end to end in plane order, and since strides
				// are only logged, any row padding stays in the dump; with 100, 49 and 49 bytes
				// remaining, U starts at offset 100 and V at 149.
				if(planes.length == 3) {					
					    ByteBuffer buffer0 = planes[0].getBuffer();  
				        ByteBuffer buffer1 = planes[1].getBuffer();  
				        ByteBuffer buffer2 = planes[2].getBuffer();
				        
				        Logger.tag(TAG).info(String.format("CID : %d,preview : %d Size Y,U,V : %d,%d,%d",_nCameraID,_nPreviewIndex,
				        		buffer0.remaining(),buffer1.remaining(),buffer2.remaining()));

				        int nPixelStrideY = planes[0].getPixelStride();
				        int nRowStrideY = planes[0].getRowStride();
				        int nPixelStrideUV = planes[1].getPixelStride();
				        int nRowStrideUV = planes[1].getRowStride();
				        
				        Logger.tag(TAG).info(String.format("Y stride : %d,row stride : %d,uv stride : %d,row stride : %d",nPixelStrideY,nRowStrideY,nPixelStrideUV,nRowStrideUV));
 					
				        File file = new File(RunAVMCameraThread.LOG_DIR,String.format("yuv_%d_%d.dat",_nCameraID,_nPreviewIndex));
						
				        // Writes only when the file is absent, so each camera and preview pair is
				        // dumped at most once.
				        if(!file.exists()){
							data = new byte[buffer0.remaining() + buffer1.remaining() + buffer2.remaining()];
							int nSizeY = buffer0.remaining();
							int nSizeU = buffer1.remaining();
							int nSizeV = buffer2.remaining();

							buffer0.get(data,0,nSizeY);
				        	buffer1.get(data,nSizeY,nSizeU);
				        	buffer2.get(data,(nSizeY + nSizeU),nSizeV);
				        	
				        	Logger.tag(TAG).info("Dump yuv : " + String.format("yuv_%d_%d.dat",_nCameraID,_nPreviewIndex) + " size : " +
				        			data.length);
				        	
							try (FileOutputStream fos = new FileOutputStream(file)) {
								fos.write(data);
							}
				        }
				        					
				}else if(planes.length == 1) {
				         ByteBuffer buffer = planes[0].getBuffer();  
				         data = new byte[buffer.remaining()];
				         buffer.get(data,0,buffer.remaining());
				        	 
				         Logger.tag(TAG).info(String.format("CID : %d,preview : %d Size YUV : %d",_nCameraID,_nPreviewIndex,buffer.remaining()));
				}
		        		   
		        // After a three-plane dump the file already exists, so this branch only logs; for
		        // a single plane it does the write.
		        if(data != null)
		        { 
		        	Logger.tag(TAG).info("dump yuv data in frame " + _nAVMFrameCount);
					
					String strYUVFile = String.format("yuv_%d_%d.dat",_nCameraID,_nPreviewIndex);
					File yuvFile = new File(RunAVMCameraThread.LOG_DIR,strYUVFile);
					
					if(!yuvFile.exists()){
						Logger.tag(TAG).info("Dump yuv : " + strYUVFile);
						try (FileOutputStream fos = new FileOutputStream(yuvFile)) {
							fos.write(data);
						}
					}
			        else
			        	Logger.tag(TAG).info("yuv file " + strYUVFile + " existed!");				        
		        }
				
			}catch(Exception e) {
				Logger.tag(TAG).info("onImageAvailable error : " + e.toString());
				Logger.tag(TAG).info(Log.getStackTraceString(e));
			}finally {
				// Returns the image to the reader, even on error, so later acquire calls get fresh frames.
				if(image != null)
					image.close();
			}
			
			_nTestCameraFrameCount++;
		}
		
	};
	
	static {
		  NativeUtil.classesInit0(6);
	}

	/**
	 * The caller name is only logged; all other arguments go on to native Inner_Init.
	 */
	public AVMGpuCameraThread(String basedir, String caller, String apa_avmcfgfile, Context context) {
		Logger.tag(TAG).info("AVMGpuCameraThread start by " + caller);
		String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
		Logger.tag(TAG).info("data dir : " + nativeLibraryDir);
		// Load the MNN runtime from the app's native library directory
		try {
			System.load(nativeLibraryDir + "/libMNN.so");
			System.load(nativeLibraryDir + "/libMNN_Express.so");
			Logger.tag(TAG).info("MNN pre-load success from: " + nativeLibraryDir);
		} catch (Throwable e) {
			Logger.tag(TAG).info("MNN pre-load failed: " + e.toString());
		}
		Inner_Init(basedir, apa_avmcfgfile, context);
	}
	
	private void closeGpuYuvQueues() {
		GpuCapture gpu = _gpu;
		if (gpu != null)
			gpu.stop();
		for (GpuQueue queue : new GpuQueue[]{_gpuPixelQueue, _gpuYuvQueue, _gpuExportQueue})
			if (queue != null)
				queue.close();
		_gpuActive = false;
	}

	/**
	 * Common target of all three GPU queue consumers.
	 */
	final void consumeGpuYuv(GpuQueue.GpuYuvFrame frame) throws Exception {
		long now = System.currentTimeMillis();
		if (frame.source == 1001 || frame.source == 1002) {
			boolean local = _nComputeSource == COMPUTE_LOCAL;
			byte[] target = frame.source == 1001 ? (local ? _YUV_BSD_L : _YUV_BSD_L_Remote) : (local ? _YUV_BSD_R : _YUV_BSD_R_Remote);
			if (frame.data.length != target.length)
				throw new IllegalArgumentException("BSD frame " + frame.source + " has " + frame.data.length + " bytes, not " + target.length);
			System.arraycopy(frame.data, 0, target, 0, target.length);
			if (frame.source == 1001)
				_gpuBsdLeftAt = now;
			else
				_gpuBsdRightAt = now;
			_gpuBsdFrames++;
		} else if (frame.source == 1011) {
			_gpuFcpAt = now;
			_gpuFcpFrames++;
			_bHasStartFCPFrame = frame.second != null;
		} else if (frame.source == 1000) {
			if (wantsGpuSourceFrame())
				ProcessFrame(null, frame.data, frame.width, frame.height, ImageFormat.NV21, frame.data.length, 0, frame.timestamp);
		} else if (_gpuDisplayMaps.containsKey(frame.source - 2000)) {
			_diagState = "display " + (frame.source - 2000) + " " + frame.width + "x" + frame.height + " gen " + frame.generation;
		}
		if (now - _diagLogAt >= 5000) {
			_diagLogAt = now;
			Logger.tag(TAG).info("GPU frames : bsd " + _gpuBsdFrames + ", fcp " + _gpuFcpFrames + ", last " + frame.source + ", " + _diagState);
		}
	}

	private JSONObject gpuDisplay(JSONObject request) throws Exception {
		JSONObject display = request.getJSONObject("gpuDisplay");
		int view = display.getInt("view");
		if (!validGpuView(view))
			return new JSONObject().put("ok", false).put("error", "unknown view " + view);
		Map<Integer, GpuViewMap.DecodedFrame> maps = new HashMap<>(_gpuDisplayMaps);
		if (display.optBoolean("show", true))
			maps.put(view, null);
		else
			maps.remove(view);
		Map<Integer, GpuViewMap.DecodedFrame> old = _gpuDisplayMaps;
		_gpuDisplayMaps = maps;
		try {
			refreshGpuMaps();
		} catch (Exception e) {
			_gpuDisplayMaps = old;
			throw e;
		}
		invalidateGpuConsumers();
		GpuViewMap.DecodedFrame map = _gpuDisplayMaps.get(view);
		return new JSONObject().put("ok", true).put("view", view).put("shown", _gpuDisplayMaps.containsKey(view))
				.put("width", map == null ? 0 : map.width).put("height", map == null ? 0 : map.height);
	}

	private boolean hasGpuDemand() {
		return !_gpuDisplayMaps.isEmpty() || _nBSDFunctionState > 0 || _nRunFCP > 0 || wantsGpuSourceFrame();
	}

	private void hideGpuWindows() {
		_gpuDisplayMaps = new HashMap<>();
		Logger.tag(TAG).info("GPU windows hidden");
	}

	private void initializeGpuYuv() {
		_gpuPixelQueue = new GpuQueue("pixel", new AVMGpuCameraThread$6(this));
		_gpuYuvQueue = new GpuQueue("yuv", new AVMGpuCameraThread$5(this));
		_gpuExportQueue = new GpuQueue("export", new AVMGpuCameraThread$7(this));
		GpuCapture gpu = new GpuCapture(new AVMGpuCameraThread$12(this), new AVMGpuCameraThread$8(this));
		_gpu = gpu;
		try {
			refreshGpuYuvTargets(false);
		} catch (Exception e) {
			Logger.tag(TAG).error("GPU targets : " + e);
		}
		gpu.start();
		_gpuActive = true;
	}

	private void invalidateGpuConsumers() {
		_gpuConsumerRevision++;
		_gpuYuvSignature = "";
	}

	private void logPhoneFrameState() {
		Logger.tag(TAG).info("Phone frames : " + _gpuPhoneFrames + ", connected : " + _phoneLink.isConnected() + ", last at " + _gpuPhoneAt);
	}

	private void refreshGpuMaps() throws Exception {
		_gpuMapGeneration = _driverView.gpuGeneration();
		Map<Integer, GpuViewMap.DecodedFrame> maps = new HashMap<>();
		for (int view : _gpuDisplayMaps.keySet()) {
			int channel = DriverViewController.indexOf(view);
			GpuViewMap.DecodedFrame map = channel < 4 ? _driverView.gpuMapping(channel)
					: GpuViewMap.legacy(view, _nPreviewWidth, _nPreviewHeight);
			if (map == null)
				throw new IllegalStateException("no view map for view " + view);
			maps.put(view, map);
		}
		_gpuDisplayMaps = maps;
	}

	private void refreshGpuYuvTargets(boolean rawOnly) throws Exception {
		List<int[]> targets = new ArrayList<>();
		targets.add(new int[]{1000, _nPreviewWidth, _nPreviewHeight});
		if (!rawOnly) {
			int bsd = _nComputeSource == COMPUTE_LOCAL ? 352 : 416;
			targets.add(new int[]{1001, bsd, bsd});
			targets.add(new int[]{1002, bsd, bsd});
			targets.add(new int[]{1011, _nPreviewWidth / 4, _nPreviewHeight / 4});
			for (Map.Entry<Integer, GpuViewMap.DecodedFrame> map : _gpuDisplayMaps.entrySet())
				targets.add(new int[]{2000 + map.getKey(), map.getValue().width, map.getValue().height});
		}
		String signature = targets.stream().map(Arrays::toString).collect(Collectors.joining());
		GpuCapture gpu = _gpu;
		if (gpu != null && !signature.equals(_gpuYuvSignature)) {
			gpu.setTargets(targets.toArray(new int[0][]));
			_gpuYuvSignature = signature;
			_gpuWantRaw = rawOnly;
		}
	}

	private static boolean validGpuView(int value) {
		return DriverViewController.indexOf(value) >= 0;
	}

	private boolean wantsGpuSourceFrame() {
		return _bShouldDumpData || AvmCollect.shouldTryCollect(_fSpeed);
	}

	int AutoTestCameraID(int nCamID, int nPreview) {
		_nCameraID = nCamID;
		_nPreviewIndex = nPreview;
		return TestCameraByID(ImageFormat.YUV_420_888) ? nCamID : -1;
	}

	int AutoTestCameraID_5() {
		for (int id = 0; id < 8; id++) {
			_nCameraID = id;
			if (TestCameraByID_5(30, 0))
				return id;
		}
		return -1;
	}

	void CreateSocketServer() {
		try (ServerSocket server = new ServerSocket(43760, 0, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(500);
			Logger.tag(TAG).info("AVM command server listening on 43760");
			while (!IsStoped) {
				try {
					Socket client = server.accept();
					new Thread(() -> SocketHandler(client), "AVM_Client").start();
				} catch (SocketTimeoutException ignored) {
				}
			}
		} catch (Exception e) {
			Logger.tag(TAG).error("AVM command server error : " + e);
		}
	}

	void DumpCalibrationImage(int imgCount,int size) {
		new File(RunAVMCameraThread.BASE_DIR + "Calibration/").mkdirs();
		for (int i = 0; i < imgCount; i++) {
			byte[] back = _YUV_Back;
			if (back == null || back.length != size * 3 / 2) {
				Logger.tag(TAG).warn("No calibration frame of " + size + " pixels");
				return;
			}
			try (FileOutputStream fos = new FileOutputStream(new File(RunAVMCameraThread.BASE_DIR + "Calibration/", "AVM_calib_" + i + ".jpg"))) {
				fos.write(convertNv21ToJpeg(back, _nPreviewWidth, _nPreviewHeight, new Rect(0, 0, _nPreviewWidth, _nPreviewHeight)));
			} catch (Exception e) {
				Logger.tag(TAG).warn("DumpCalibrationImage error : " + e);
			}
		}
	}

	void DumpSrcData(byte[] buf, int w, int h) {
		File dir = new File(_strDumpPath);
		dir.mkdirs();
		try (FileOutputStream fos = new FileOutputStream(new File(dir, String.format("src_%d_%dx%d.nv21", _nDumpYUVIndex, w, h)))) {
			fos.write(buf);
		} catch (Exception e) {
			Logger.tag(TAG).warn("DumpSrcData error : " + e);
		}
		_nLastDumpYUV = System.currentTimeMillis();
		if (++_nDumpYUVIndex % 3 == 0)
			_bShouldDumpData = false;
	}

	int GetAPACameraID() {
		int id = _config.getInt("apaCameraId", -1);
		return id >= 0 ? id : EchoHardware.inst().camera().getCameraID(_strVehicleType);
	}

	int GetNormalCameraID() {
		int id = _config.getInt("avmCameraId", -1);
		EchoCameraProvider cameras = EchoHardware.inst().camera();
		if (id < 0 && cameras.hasCameraCatalog())
			id = cameras.getCameraID(_strVehicleType);
		return id >= 0 ? id : AutoTestCameraID_5();
	}

	void HandlerMsg(int recv_type,byte [] header,byte [] body) {
		CommandType[] types = CommandType.values();
		if (recv_type < 0 || recv_type >= types.length) {
			Logger.tag(TAG).warn("Unknown command type : " + recv_type);
			return;
		}
		int arg = body.length >= 4 ? IntCodec.read(body, 0) : 0;
		Logger.tag(TAG).info("Command " + types[recv_type] + " arg " + arg);
		switch (types[recv_type]) {
		case StartSendYUV:
			_bIsSendData = true;
			SetAVMCameraPreview(false);
			break;
		case StopSendYUV:
			_bIsSendData = false;
			synchronized (_lock_AVMCamera) {
				if (_AVMCamera != null)
					_AVMCamera.stopPreview();
				_nLastStopPreviewTime = System.currentTimeMillis();
			}
			break;
		case RegisterSendback:
			_socket_send = _socket_msg;
			break;
		case Heartbeat:
			_nLastHeartbeat = System.currentTimeMillis();
			break;
		case SetBSDFunction:
			_nBSDFunctionState = arg;
			if (arg > 0 && (_thrd_BSD == null || !_thrd_BSD.isAlive())) {
				_thrd_BSD = new Thread(new AVMGpuCameraThread$10(this), "AVM_BSD");
				_thrd_BSD.start();
			}
			break;
		case SetTurningState:
			_nTurningState = arg;
			break;
		case Speed:
			_fSpeed = arg;
			_bSpeedInjected = true;
			_nSpeedInjectExpire = System.currentTimeMillis() + SPEED_INJECT_TTL_MS;
			break;
		case ProcessAVMJPG:
			DumpCalibrationImage(1, _nPreviewWidth * _nPreviewHeight);
			SendToast(RunAVMCameraThread.BASE_DIR + "Calibration/AVM_calib_0.jpg");
			break;
		case GetCameraInfo:
			reply(recv_type, String.format("{\"cameraId\":%d,\"apaCameraId\":%d,\"previewIndex\":%d,\"width\":%d,\"height\":%d}",
					_nCameraID, GetAPACameraID(), _nPreviewIndex, _nPreviewWidth, _nPreviewHeight));
			break;
		case DumpData:
			_strDumpPath = RunAVMCameraThread.BASE_DIR + "Dump/";
			_bShouldDumpData = true;
			break;
		case RebuildLUT:
			_bIsBuildLUT = true;
			_bIsOpenAVMCamera = LoadAVMCamera(RunAVMCameraThread.BASE_DIR + "Calibration/", _apaAvmCfgFile);
			SetAVMCameraPreview(true);
			try {
				_driverView.legacyRebuilt();
			} catch (Exception e) {
				Logger.tag(TAG).warn("Driver view : " + e);
			}
			break;
		case Exit:
			IsStoped = true;
			closeQuietly(_socket_send);
			closeQuietly(_socket_msg);
			break;
		case RefreshVIPCache:
			AvmCollect.setEnabled(arg != 0);
			break;
		case SetComputeSource:
			_nComputeSource = arg;
			_config.set("computeSource", arg);
			break;
		case RefreshBSDProfile:
			SetL1Detect(new String(body, StandardCharsets.UTF_8), RunAVMCameraThread.BASE_DIR + "Calibration/", _config.getString("camera", "{}"));
			break;
		case DriverView:
			try {
				JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
				JSONObject answer = request.has("gpuDisplay") ? gpuDisplay(request) : _driverView.command(request.toString());
				reply(recv_type, answer.toString());
			} catch (Exception e) {
				reply(recv_type, "{\"ok\":false,\"error\":" + JSONObject.quote(e.toString()) + "}");
			}
			break;
		}
	}

	private void reply(int type, String text) {
		send(_socket_msg, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends one message: the 32-byte header with type and length, then the body. */
	void send(Socket socket, int type, byte[] body) {
		if (socket == null)
			return;
		try {
			SocketMessageWriter.write(socket, type, body);
		} catch (Exception e) {
			Logger.tag(TAG).warn("send error : " + e);
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception ignored) {
		}
	}

	void Inner_Init(String basedir, String apa_avmcfgfile, Context context) {
		_context = context;
		_apaAvmCfgFile = apa_avmcfgfile;
		new File(RunAVMCameraThread.LOG_DIR).mkdirs();
		new File(basedir, "Calibration").mkdirs();
		_handlerThread = new HandlerThread("AVM_ImageReader");
		_handlerThread.start();
		_handler = new Handler(_handlerThread.getLooper());
		_nComputeSource = ReadComputeSourceFromConfig();
		_nRunFCP = _config.getInt("fcp", 0);
		_phoneSender = new BsdFrameSender(this);
		_phoneLink = new PhoneLink(new AVMGpuCameraThread$11(this, _phoneSender));
		UsbBSDSender.Inst().Start();
		EchoVehicleSignalSource vehicle = EchoHardware.inst().vehicle();
		EchoHardwareValue<Double> speed = vehicle.read("vehicle.speedKph", Double.class);
		if (speed.status == EchoHardwareValue.Status.OK)
			_fSpeed = speed.value.floatValue();
		vehicle.subscribe("vehicle.speedKph", (key, value, at) -> {
			if (!_bSpeedInjected)
				_fSpeed = ((Number) value).floatValue();
		});
		vehicle.subscribe("vehicle.gear", (key, value, at) -> _nGear = ((Number) value).intValue());
		vehicle.subscribe("vehicle.turn.left", (key, value, at) -> _nTurningState = ((Number) value).intValue() != 0 ? _nTurningState | 1 : _nTurningState & ~1);
		vehicle.subscribe("vehicle.turn.right", (key, value, at) -> _nTurningState = ((Number) value).intValue() != 0 ? _nTurningState | 2 : _nTurningState & ~2);
		_bIsOpenAVMCamera = LoadAVMCamera(basedir + "Calibration/", apa_avmcfgfile);
		_strVehicleType = String.valueOf(vehicle.get("vehicle.modelCode"));
		_strDilinkVer = EchoHardware.inst().system().getProperty("ro.build.version.incremental", "");
		try {
			_driverView = new DriverViewController(new File(basedir, "DriverView"), false, _config.getString("driverViewSession", ""),
					_strVehicleType, _strDilinkVer, _config.getString("driverViewOrder", "LB RB LF RF"), _nPreviewWidth, _nPreviewHeight);
		} catch (Exception e) {
			Logger.tag(TAG).error("Driver view unavailable : " + e);
		}
		_thrd_Server = new Thread(new AVMGpuCameraThread$9(this), "AVM_Server");
		_thrd_Server.start();
	}

	boolean LoadAVMCamera(String calidir, String _apa_avmcfgfile) {
		Logger.tag(TAG).info("Calibration dir : " + calidir + ", config : " + _apa_avmcfgfile + (new File(_apa_avmcfgfile).exists() ? "" : " (absent)"));
		synchronized (_lock_AVMCamera) {
			if (_AVMCamera != null)
				_AVMCamera.close();
			_nCameraID = GetNormalCameraID();
			_AVMCamera = EchoHardware.inst().camera().open(_nCameraID);
			if (_AVMCamera == null) {
				Logger.tag(TAG).error("AVM camera " + _nCameraID + " cannot be opened");
				return false;
			}
			_AVMCamera.setFrameListener(new AVMGpuCameraThread$13(this));
			_AVMCamera.setEventListener(new AVMGpuCameraThread$15(this));
			SetAVMCamera(_config.getString("camera", "{}"));
			SetAllResolution();
		}
		return true;
	}

	/**
	 * The camera frame listener calls this for every frame.
	 */
	void ProcessFrame(EchoCameraSource camera, byte[] data, int w, int h, int fmt, int size, int previewId, long ts) {
		_nAVMFrameCount++;
		if (_YUV_Back == null || _YUV_Back.length != data.length) {
			_nPreviewWidth = w;
			_nPreviewHeight = h;
			SetYUVBuffer(fmt, w * h > 0 ? size / (w * h) : 1);
		}
		byte[][] views = {_YUV_Back, _YUV_Left, _YUV_Right, _YUV_Left_Forward, _YUV_Right_Forward, _YUV_Front};
		for (byte[] view : views) {
			if (view != null && view.length <= data.length)
				System.arraycopy(data, 0, view, 0, view.length);
		}
		if (_nBSDFunctionState > 0 && !_gpuActive) {
			boolean local = _nComputeSource == COMPUTE_LOCAL;
			if (_bsdFrameInput.fill(data, w, h, local ? _YUV_BSD_L : _YUV_BSD_L_Remote, local ? _YUV_BSD_R : _YUV_BSD_R_Remote, local ? 352 : 416))
				_gpuBsdFrames++;
		}
		if (System.currentTimeMillis() - _nLastCheckRunFCP >= 500) {
			_nLastCheckRunFCP = System.currentTimeMillis();
			byte[] fcp = new byte[2];
			if (ShouldRunFCP() && GpuYuvInput.detectFcp(rgbOf(data, w, h, 4), w / 4, h / 4, fcp, 0, ts) > 0) {
				if (!_bHasSendFCPMsg)
					SendFCP();
			} else {
				_bHasSendFCPMsg = false;
			}
		}
		if (_bShouldDumpData)
			DumpSrcData(data, w, h);
		expireInjectedSpeed();
		tryCollectIfNeeded(data, w, h);
		long now = System.currentTimeMillis();
		if (now - _nLastFPSTime >= 5000) {
			Logger.tag(TAG).info("AVM frames : " + _nAVMFrameCount + ", speed : " + _fSpeed);
			_nLastFPSTime = now;
		}
	}

	int ReadComputeSourceFromConfig() {
		int source = _config.getInt("computeSource", COMPUTE_LOCAL);
		return source >= COMPUTE_LOCAL && source <= COMPUTE_USB ? source : COMPUTE_LOCAL;
	}

    void SendFCP() {
        _bHasSendFCPMsg = true;
        sendResult(ResultType.FCP, 1);
    }

    void sendResult(ResultType type, int flags) {
        byte[] body = new byte[4];
        IntCodec.write(flags, body, 0);
        send(_socket_send, type.ordinal(), body);
    }

    int turning(int flags) {
        return _nTurningState != 0 ? flags | BSD_DETECT_Turning : flags;
    }

    /** RGB of an NV21 picture, taking every step-th pixel on both axes. */
    private static byte[] rgbOf(byte[] nv21, int w, int h, int step) {
        int ow = w / step, oh = h / step;
        byte[] rgb = new byte[ow * oh * 3];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int sx = x * step, sy = y * step, uv = w * h + (sy / 2) * w + (sx & ~1);
                int l = nv21[sy * w + sx] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int o = (y * ow + x) * 3;
                rgb[o] = (byte) Math.max(0, Math.min(255, l + 1.402 * v));
                rgb[o + 1] = (byte) Math.max(0, Math.min(255, l - 0.344 * u - 0.714 * v));
                rgb[o + 2] = (byte) Math.max(0, Math.min(255, l + 1.772 * u));
            }
        }
        return rgb;
    }

	void SendToast(String tip) {
		Logger.tag(TAG).info("Toast : " + tip);
		if (_bIsSendData)
			send(_socket_send, ResultType.Toast.ordinal(), tip.getBytes(StandardCharsets.UTF_8));
	}

    void SetAVMCamera(String resSizeJson) {
        try {
            JSONObject res = new JSONObject(resSizeJson);
            _nPreviewIndex = res.optInt("previewIndex", _nPreviewIndex);
            _nFisheyeType = res.optInt("fisheyeType", _nFisheyeType);
            _AVMCamera.setCameraFps(res.optInt("fps", 30));
        } catch (Exception e) {
            Logger.tag(TAG).warn("SetAVMCamera bad json : " + e);
        }
    }

    void SetAVMCameraPreview(boolean force) {
        synchronized (_lock_AVMCamera) {
            if (_AVMCamera == null)
                return;
            if (force)
                _AVMCamera.stopPreview();
            _AVMCamera.enablePreviewCallback(_nPreviewIndex);
            _AVMCamera.startPreview();
        }
    }

    void SetAllResolution() {
        _nPreviewWidth = _AVMCamera.getPreviewWidth();
        _nPreviewHeight = _AVMCamera.getPreviewHeight();
        SetYUVBuffer(ImageFormat.NV21, 1);
    }

    boolean SetL1Detect(String regionJson, String lutRoot, String cameraJson) {
        try {
            JSONObject region = new JSONObject(regionJson.trim().isEmpty() ? "{}" : regionJson);
            GpuYuvInput.setFcpSensitivity(region.optInt("fcpSensitivity", 50));
            UsbBSDSender.Inst().SetAlarmProfile(region.toString());
            _cloudProfile = true;
            Logger.tag(TAG).info("BSD profile " + region + ", LUT " + lutRoot + ", camera " + cameraJson);
            return true;
        } catch (Exception e) {
            Logger.tag(TAG).warn("BSD profile refused : " + e);
            return false;
        }
    }

    void SetYUVBuffer(int fmt, int bytesPerPixel) {
        int pixels = _nPreviewWidth * _nPreviewHeight;
        int size = fmt == ImageFormat.NV21 || fmt == ImageFormat.YUV_420_888 ? pixels * 3 / 2 : pixels * bytesPerPixel;
        _YUV_Back = new byte[size];
        _YUV_Left = (_nFisheyeType & LEFT_BACK) != 0 ? new byte[size] : null;
        _YUV_Right = (_nFisheyeType & RIGHT_BACK) != 0 ? new byte[size] : null;
        _YUV_Left_Forward = (_nFisheyeType & LEFT_FORWARD) != 0 ? new byte[size] : null;
        _YUV_Right_Forward = (_nFisheyeType & RIGHT_FORWARD) != 0 ? new byte[size] : null;
        _YUV_Front = (_nFisheyeType & FRONT) != 0 ? new byte[size] : null;
    }

    boolean ShouldRunFCP() {
        return _nRunFCP > 0 && _fSpeed >= 0 && _fSpeed < 1;
    }

    void SocketHandler(Socket clientSock) {
        try (Socket sock = clientSock) {
            sock.setSoTimeout(1000);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] header = new byte[HEADER_SIZE];
            while (!IsStoped) {
                try {
                    in.readFully(header, 0, 1);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                in.readFully(header, 1, HEADER_SIZE - 1);
                byte[] body = new byte[IntCodec.read(header, 4)];
                in.readFully(body);
                synchronized (this) {
                    _socket_msg = sock;
                    try {
                        HandlerMsg(IntCodec.read(header, 0), header, body);
                    } catch (Throwable e) {
                        Logger.tag(TAG).error("HandlerMsg error : " + e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.tag(TAG).info("AVM client closed : " + e);
        }
    }

    boolean TestCameraByID(int format) {
        EchoCameraSource camera = EchoHardware.inst().camera().open(_nCameraID);
        if (camera == null)
            return false;
        _imageReader = ImageReader.newInstance(camera.getPreviewWidth(), camera.getPreviewHeight(), format, 2);
        _imageReader.setOnImageAvailableListener(_imageTestListener, _handler);
        camera.setPreviewSurface(_imageReader.getSurface(), _nPreviewIndex);
        camera.setEventListener(new AVMGpuCameraThread$3(this, _nCameraID, _nPreviewIndex));
        camera.setFrameListener(new AVMGpuCameraThread$16(this, _nCameraID));
        return runTestCamera(camera, 5);
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Previews the test camera until a frame has come and the count passes min, or for two seconds. */
    private boolean runTestCamera(EchoCameraSource camera, int min) {
        _nTestCameraFrameCount = 0;
        _nPreviewWidth = -1;
        camera.enablePreviewCallback(_nPreviewIndex);
        camera.startPreview();
        for (int i = 0; i < 40 && (_nTestCameraFrameCount <= min || _nPreviewWidth <= 0); i++)
            sleepQuietly(50);
        camera.close();
        if (_imageReader != null)
            _imageReader.close();
        _imageReader = null;
        Logger.tag(TAG).info("Test camera " + _nCameraID + " preview " + _nPreviewIndex + " : " + _nPreviewWidth + "x" + _nPreviewHeight);
        return _nPreviewWidth > 0;
    }

    boolean TestCameraByID_5(int fps, int sizeinpx) {
        EchoCameraSource camera = EchoHardware.inst().camera().open(_nCameraID);
        if (camera == null)
            return false;
        camera.setCameraFps(fps);
        camera.setEventListener(new AVMGpuCameraThread$2(this));
        camera.setFrameListener(new AVMGpuCameraThread$4(this, _nCameraID, 5));
        int preview = _nPreviewIndex;
        _nPreviewIndex = 5;
        boolean ok = runTestCamera(camera, 3) && (sizeinpx <= 0 || _nPreviewWidth * _nPreviewHeight == sizeinpx);
        _nPreviewIndex = preview;
        return ok;
    }

    boolean TestCameraByID_PreviewIndex(int width, int height) {
        for (int index : previewIndex) {
            _nPreviewIndex = index;
            if (TestCameraByID(ImageFormat.YUV_420_888) && _nPreviewWidth == width && _nPreviewHeight == height)
                return true;
        }
        return false;
    }

    void Thread_BSD() {
        long seen = _gpuBsdFrames;
        while (!IsStoped && _nBSDFunctionState > 0) {
            if (_gpuBsdFrames == seen) {
                sleepQuietly(10);
                continue;
            }
            seen = _gpuBsdFrames;
            long now = System.currentTimeMillis();
            boolean local = _nComputeSource == COMPUTE_LOCAL;
            byte[] left = (local ? _YUV_BSD_L : _YUV_BSD_L_Remote).clone(), right = (local ? _YUV_BSD_R : _YUV_BSD_R_Remote).clone();
            int size = local ? 352 : 416;
            if (_nComputeSource == COMPUTE_WIFI) {
                if (_phoneLink.isConnected()) {
                    _phoneSender.send(_phoneLink, left, right, size);
                    _gpuPhoneFrames++;
                    _gpuPhoneAt = now;
                }
                if (now - _diagCheckAt >= 5000) {
                    _diagCheckAt = now;
                    logPhoneFrameState();
                }
                continue;
            }
            _gpuBsdLeftResult = GpuYuvInput.detectLocal(0, rgbOf(left, size, size, 1), size, size, 0f, true, now);
            _gpuBsdRightResult = GpuYuvInput.detectLocal(1, rgbOf(right, size, size, 1), size, size, 0f, true, now);
            if (_nComputeSource == COMPUTE_USB) {
                UsbBSDSender.Inst().SendBSDFrame(left, size, size, _gpuBsdLeftResult, "L");
                UsbBSDSender.Inst().SendBSDFrame(right, size, size, _gpuBsdRightResult, "R");
            }
            int flags = (_gpuBsdLeftResult > 0 ? BSD_DETECT_LEFT : 0) | (_gpuBsdRightResult > 0 ? BSD_DETECT_RIGHT : 0);
            if (flags != 0)
                sendResult(ResultType.BSDResult, turning(flags));
        }
    }

    /**
     * Used by the JPEG test dumps, always with a Rect covering the whole frame.
     */
    byte[] convertNv21ToJpeg(byte[] data, int w, int h, Rect bounds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(data, ImageFormat.NV21, w, h, null).compressToJpeg(bounds, 85, out);
        return out.toByteArray();
    }

    void expireInjectedSpeed() {
        if (!_bSpeedInjected || System.currentTimeMillis() < _nSpeedInjectExpire)
            return;
        _bSpeedInjected = false;
        EchoHardwareValue<Double> speed = EchoHardware.inst().vehicle().read("vehicle.speedKph", Double.class);
        _fSpeed = speed.status == EchoHardwareValue.Status.OK ? speed.value.floatValue() : -1;
    }

    /**
     * The thread body is native, so start() runs native code.
     */
    @Override
	public void run() {
		if (_config.getBoolean("cameraSelfTest")) {
			int id = _nCameraID, preview = _nPreviewIndex;
			Logger.tag(TAG).info("Camera self-test : " + AutoTestCameraID(id, preview) + ", " + TestCameraByID_5(30, 0)
					+ ", " + TestCameraByID_PreviewIndex(_nPreviewWidth, _nPreviewHeight));
			_nCameraID = id;
			_nPreviewIndex = preview;
		}
		if (CameraArchProbe.detect().supported) {
			synchronized (_lock_AVMCamera) {
				if (_AVMCamera != null)
					_AVMCamera.setEventListener(new AVMGpuCameraThread$14(this));
			}
			initializeGpuYuv();
		}
		SetAVMCameraPreview(true);
		while (!IsStoped) {
			sleepQuietly(100);
			try {
				if (_gpuActive && hasGpuDemand()) {
					if (_driverView.gpuGeneration() != _gpuMapGeneration) {
						refreshGpuMaps();
						invalidateGpuConsumers();
					}
					refreshGpuYuvTargets(false);
				}
			} catch (Exception e) {
				Logger.tag(TAG).warn("GPU targets : " + e);
			}
		}
		if (_gpuActive) {
			hideGpuWindows();
			closeGpuYuvQueues();
		}
		synchronized (_lock_AVMCamera) {
			if (_AVMCamera != null)
				_AVMCamera.close();
			_AVMCamera = null;
		}
		_handlerThread.quitSafely();
		Logger.tag(TAG).info("AVMGpuCameraThread stopped");
	}

    void tryCollectIfNeeded(byte[] data, int w, int h) {
        if (!AvmCollect.shouldTryCollect(_fSpeed))
            return;
        Object vin = EchoHardware.inst().vehicle().get("vehicle.vin");
        String vinOnly = vin == null ? "" : vin.toString();
        AvmCollect.onSpeedFrame(convertNv21ToJpeg(data, w, h, new Rect(0, 0, w, h)), vinOnly, AvmCollect.deviceIdFromVin(vinOnly), _fSpeed);
    }

}
