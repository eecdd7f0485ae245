/*
 * Camera event listener: event 1003 raises _gpuReadyEvent, then every event goes to the current
 * GPU capture, if there is one, and is logged.
 */
package velsavo.com.echo;

import com.app.log.Logger;

class AVMGpuCameraThread$14 implements EchoCameraSource.EventListener {
   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$14(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onEvent(EchoCameraSource camera, int event, int arg1, int arg2) {
      if(event == 1003) {
         this.this$0._gpuReadyEvent = true;
      }

      // _gpu is volatile; reading it once keeps the null check and the call on the same object.
      GpuCapture gpu = this.this$0._gpu;
      if(gpu != null) {
         gpu.onCameraEvent(event);
      }

      Logger.tag(AVMGpuCameraThread.TAG).info(String.format("AVM on Event type : %d,arg1 : %d,arg2 : %d", event, arg1, arg2));
   }
}
