/*
 * Camera event listener that only logs each event's type and two arguments and changes no state on
 * the owning thread.
 */
package velsavo.com.echo;

import com.app.log.Logger;

class AVMGpuCameraThread$15 implements EchoCameraSource.EventListener {
   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$15(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onEvent(EchoCameraSource camera, int event, int arg1, int arg2) {
      Logger.tag(AVMGpuCameraThread.TAG).info(String.format("AVM event %d : %d,%d", event, arg1, arg2));
   }
}
