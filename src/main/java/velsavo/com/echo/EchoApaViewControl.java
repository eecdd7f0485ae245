/*
 * A panorama view control: initialize it with a Context, then pass five integers to setPanoParams,
 * which returns an int result.
 */
package velsavo.com.echo;

import android.content.Context;

public interface EchoApaViewControl {
    boolean initialize(Context context);

    int setPanoParams(int curveParam0, int soluParamUserSet, int linearParamUserSet, int virtualAngle, int navigationH);
}
