/*
 * Queue consumer that passes frames to native consumeGpuYuv; a failure is logged as an error and
 * also kept as text in _gpuYuvFailure for the owning thread.
 */
package velsavo.com.echo;

import com.app.log.Logger;

class AVMGpuCameraThread$5 implements GpuQueue.QueueConsumer { 

   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$5(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onFailed(Throwable error) {
      this.this$0._gpuYuvFailure = error.toString();
      Logger.tag(AVMGpuCameraThread.TAG).error("GPU_YUV_CONSUMER_FAILED " + error);
   }

   @Override
   public void onFrame(GpuQueue.GpuYuvFrame frame) throws Exception {
      this.this$0.consumeGpuYuv(frame);
   }
}
