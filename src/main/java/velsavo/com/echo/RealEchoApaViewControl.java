/*
 * EchoApaViewControl whose two interface methods are native. It keeps a panorama device object and
 * two java.lang.reflect.Method fields.
 */
package velsavo.com.echo;

import android.content.Context;

import com.app.log.Logger;
import com.nmmedit.protect.NativeUtil;

import java.lang.reflect.Method;
import java.util.Arrays;

final class RealEchoApaViewControl implements EchoApaViewControl {
    private Object _panoramaDevice;
    private Method _setPanoParams5;
    private Method _setPanoParams3;

    static {
        NativeUtil.classesInit0(15);
    }

    RealEchoApaViewControl() {
    }

    @Override
    public boolean initialize(Context context) {
        try {
            Class<?> device = Class.forName("android.hardware.bydauto.panorama.BYDAutoPanoramaDevice");
            _panoramaDevice = device.getMethod("getInstance", Context.class).invoke(null, context);
            _setPanoParams5 = find(device, 5);
            _setPanoParams3 = find(device, 3);
        } catch (Exception e) {
            Logger.get("L1BG_APALiveThread2").warn("Panorama device unavailable: " + e);
            return false;
        }
        return _panoramaDevice != null && (_setPanoParams5 != null || _setPanoParams3 != null);
    }

    private static Method find(Class<?> device, int count) {
        Class<?>[] types = new Class<?>[count];
        Arrays.fill(types, int.class);
        try {
            return device.getMethod("setPanoParams", types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public int setPanoParams(int curveParam0, int soluParamUserSet, int linearParamUserSet, int virtualAngle, int navigationH) {
        try {
            Object ret = _setPanoParams5 != null
                    ? _setPanoParams5.invoke(_panoramaDevice, curveParam0, soluParamUserSet, linearParamUserSet, virtualAngle, navigationH)
                    : _setPanoParams3.invoke(_panoramaDevice, curveParam0, soluParamUserSet, linearParamUserSet);
            return (Integer) ret;
        } catch (Exception e) {
            Logger.get("L1BG_APALiveThread2").warn("setPanoParams failed: " + e);
            return -1;
        }
    }
}
