/*
 * Queue consumer that also passes frames to consumeGpuYuv; unlike the YUV consumer, its failures
 * are only logged as warnings and set no field.
 */
package velsavo.com.echo;

import com.app.log.Logger;

class AVMGpuCameraThread$7 implements GpuQueue.QueueConsumer {
   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$7(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onFailed(Throwable error) {
      Logger.tag(AVMGpuCameraThread.TAG).warn("GPU_SOURCE_EXPORT_FAILED " + error);
   }

   @Override
   public void onFrame(GpuQueue.GpuYuvFrame frame) throws Exception {
      this.this$0.consumeGpuYuv(frame);
   }
}
