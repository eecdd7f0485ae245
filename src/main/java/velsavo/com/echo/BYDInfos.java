/*
 * Holds one shared instance with references to vehicle device wrappers, the Context and the
 * navigation keep-alive state, and every reference starts as null. The keep-alive Runnable in
 * BYDInfos$1 reads _bydAutoSetting and _bydAutoInstrument and changes the keep-alive fields while
 * synchronized on this object. Those two devices must be assigned before a worker starts, or its
 * first pass throws and the worker stops.
 */
package velsavo.com.echo;

import android.content.Context;
import android.hardware.IBYDAutoListener;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.adas.BYDAutoADASDevice;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;
import android.hardware.bydauto.panorama.BYDAutoPanoramaDevice;
import android.hardware.bydauto.power.BYDAutoPowerDevice;
import android.hardware.bydauto.setting.BYDAutoSettingDevice;

import com.nmmedit.protect.NativeUtil;

public class BYDInfos {
	final String TAG = "Echo_BYDInfos";
	Context _mContext;
	BydBodyworkDevice _bydBodywork;
	BydSpeedDevice _bydSpeed;
	BydLightDevice _bydLight;
	BydSensorDevice _bydSensor;
	BydAcDevice _bydAc;
	BydRadarDevice _bydRadar;
	BYDAutoPowerDevice _bydPower;
	BYDAutoADASDevice _bydADAS;
	AbsBYDAutoDevice _bydAuto;
	IBYDAutoListener _listener;
	
	BYDAutoSettingDevice _bydAutoSetting;
	BYDAutoInstrumentDevice _bydAutoInstrument;
	BYDAutoPanoramaDevice _bydAutoPanorama;
	
	// NaviKeepAlive: 持续发送导航保活命令的后台线程
	volatile boolean _naviKeepAliveRunning = false;
	/**
	 * Names the one live keep-alive worker. A worker exits as soon as this field no longer points
	 * to it. On exit, only the worker still named here clears this field and the running flag.
	 */
	Thread _naviKeepAliveThread = null;
	static { NativeUtil.classesInit0(12); }


	static BYDInfos _inst = new BYDInfos();
	/**
	 * All references start null, so any path that uses a device before it is assigned fails with a
	 * NullPointerException.
	 */
	private BYDInfos() {
		_mContext = null;
		_bydBodywork = null;
		_bydSpeed = null;
		_bydLight = null;
		_bydSensor = null;
		_bydAc = null;
		_bydRadar = null;
		_bydPower = null;
		_bydADAS = null;
		_bydAuto = null;
		_listener  = null;
		_bydAutoSetting = null;
		_bydAutoInstrument = null;
		_bydAutoPanorama = null;
	}
	public static native BYDInfos Inst();
	
	
	public  native boolean Init(Context context);

	public  native BYDAutoPowerDevice getBYDPower();
	
	public  native BydBodyworkDevice getBYDBodywork();
	public  native BydLightDevice getBYDLight();
	public  native BYDAutoADASDevice getBYDADAS();
	
	public  native BydSensorDevice getBYDSensor();
	public  native BydAcDevice getBYDAc();
	
	public  native BydSpeedDevice getBYDSpeed();

	
	//////////
	//////////  导航相关
	//////////
	// 设置导航屏
	native String SetNaviScreen();
	// 设置导航屏息屏
	native String SetNaviScreenOff();
	// 停止导航保活线程
	native String StopNaviKeepAlive();
	// 启动导航保活线程：150ms 间隔持续发送保活命令
	native String StartNaviKeepAlive();
	// 获取当前导航类型
	native String GetNaviType();

}
