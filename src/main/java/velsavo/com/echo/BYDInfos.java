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
import android.hardware.bydauto.BYDAutoEventValue;
import android.hardware.bydauto.BYDAutoFeatureIds;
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
	public static BYDInfos Inst() {
		return _inst;
	}
	
	
	public synchronized boolean Init(Context context) {
		if (_mContext != null)
			return true;
		_bydBodywork = new BydBodyworkDevice();
		_bydSpeed = new BydSpeedDevice();
		_bydLight = new BydLightDevice();
		_bydSensor = new BydSensorDevice();
		_bydAc = new BydAcDevice();
		_bydRadar = new BydRadarDevice();
		_bydPower = BYDAutoPowerDevice.getInstance(context);
		_bydADAS = BYDAutoADASDevice.getInstance(context);
		_bydAutoSetting = BYDAutoSettingDevice.getInstance(context);
		_bydAutoInstrument = BYDAutoInstrumentDevice.getInstance(context);
		_bydAutoPanorama = BYDAutoPanoramaDevice.getInstance(context);
		_listener = (featureId, value) -> EchoHardware.inst().notifyVehicle(EventKeyMapper.nameOf(featureId), value.intValue);
		for (AbsBYDAutoDevice device : new AbsBYDAutoDevice[]{_bydBodywork, _bydSpeed, _bydLight, _bydAc, _bydAutoSetting, _bydAutoInstrument})
			device.registerListener(_listener);
		_mContext = context;
		return true;
	}

	public BYDAutoPowerDevice getBYDPower() {
		return _bydPower;
	}
	
	public BydBodyworkDevice getBYDBodywork() {
		return _bydBodywork;
	}
	public BydLightDevice getBYDLight() {
		return _bydLight;
	}
	public BYDAutoADASDevice getBYDADAS() {
		return _bydADAS;
	}
	
	public BydSensorDevice getBYDSensor() {
		return _bydSensor;
	}
	public BydAcDevice getBYDAc() {
		return _bydAc;
	}
	
	public BydSpeedDevice getBYDSpeed() {
		return _bydSpeed;
	}

	
	//////////
	//////////  导航相关
	//////////
	// 设置导航屏
	String SetNaviScreen() {
		return "SetNaviScreen:" + setNavi(2);
	}
	// 设置导航屏息屏
	String SetNaviScreenOff() {
		return "SetNaviScreenOff:" + setNavi(1);
	}
	// 停止导航保活线程
	synchronized String StopNaviKeepAlive() {
		Thread worker = _naviKeepAliveThread;
		_naviKeepAliveThread = null;
		_naviKeepAliveRunning = false;
		if (worker == null)
			return "NaviKeepAlive not running";
		worker.interrupt();
		return "NaviKeepAlive stopped";
	}
	// 启动导航保活线程：150ms 间隔持续发送保活命令
	synchronized String StartNaviKeepAlive() {
		if (_naviKeepAliveThread != null)
			return "NaviKeepAlive already running";
		_naviKeepAliveRunning = true;
		_naviKeepAliveThread = new Thread(new BYDInfos$1(this), "NaviKeepAlive");
		_naviKeepAliveThread.start();
		return "NaviKeepAlive started";
	}
	// 获取当前导航类型
	String GetNaviType() {
		return String.valueOf(_bydAutoInstrument.get(BYDAutoFeatureIds.Instrument.INSTRUMENT_NAVI_TYPE_SET));
	}

	private synchronized int setNavi(int status) {
		BYDAutoEventValue data = new BYDAutoEventValue();
		data.intValue = status;
		return _bydAutoSetting.set(new int[]{BYDAutoFeatureIds.SET_NAVI_SCREEN_STATUS_SET}, data);
	}

}
