/*
 * Queue consumer that shares consumeGpuYuv with the other queues; its failures are only logged as
 * warnings and leave no field set.
 */
package velsavo.com.echo;

import com.app.log.Logger;

class AVMGpuCameraThread$6 implements GpuQueue.QueueConsumer {
   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$6(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onFailed(Throwable error) {
      Logger.tag(AVMGpuCameraThread.TAG).warn("GPU_COMPAT_PIXEL_FAILED " + error);
   }

   @Override
   public void onFrame(GpuQueue.GpuYuvFrame frame) throws Exception {
      this.this$0.consumeGpuYuv(frame);
   }
}
