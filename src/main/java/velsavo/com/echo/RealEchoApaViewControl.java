/*
 * EchoApaViewControl whose two interface methods are native. It keeps a panorama device object and
 * two java.lang.reflect.Method fields.
 */
package velsavo.com.echo;

import android.content.Context;

import com.nmmedit.protect.NativeUtil;

import java.lang.reflect.Method;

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
    public native boolean initialize(Context context);

    /**
     * The parameter names differ from the interface's x, y, width, height and mode, but the values
     * arrive in the same positions.
     */
    @Override
    public native int setPanoParams(int curveParam0, int soluParamUserSet, int linearParamUserSet, int virtualAngle, int navigationH);
}
