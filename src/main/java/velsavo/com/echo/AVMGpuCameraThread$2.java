/*
 * Event listener that logs each camera event and sets the test counter to 4, past the >0 and >2
 * dump thresholds but still under the >5 cutoff of the image test listener.
 */
package velsavo.com.echo;

import com.app.log.Logger;

class AVMGpuCameraThread$2 implements EchoCameraSource.EventListener {
   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$2(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onEvent(EchoCameraSource camera, int event, int arg1, int arg2) {
      Logger.tag(AVMGpuCameraThread.TAG).info(String.format("AVM event %d : %d,%d", event, arg1, arg2));
      this.this$0._nTestCameraFrameCount = 4;
   }
}
