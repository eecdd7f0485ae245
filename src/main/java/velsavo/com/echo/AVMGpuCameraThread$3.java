/*
 * Event listener for a camera test that logs each event along with the camera ID and preview index
 * it was given when built. Those values never change, and it touches no other state.
 */
package velsavo.com.echo;

import com.app.log.Logger;

class AVMGpuCameraThread$3 implements EchoCameraSource.EventListener {
   final AVMGpuCameraThread this$0;
   final int val$cameraID;
   final int val$preview;

   AVMGpuCameraThread$3(AVMGpuCameraThread thread, int cameraID, int preview) {
      this.this$0 = thread;
      this.val$cameraID = cameraID;
      this.val$preview = preview;
   }

   @Override
   public void onEvent(EchoCameraSource camera, int event, int arg1, int arg2) {
      Logger.tag(AVMGpuCameraThread.TAG).info(String.format("TestCameraByID on event callback,ID : %d,%d ,val : %d,%d,%d", this.val$cameraID, this.val$preview, event, arg1, arg2));
   }
}
