/*
 * Capture listener that records GPU capture health on the owning thread: each camera tick stamps
 * _diagCameraAt with elapsedRealtime, and a failure stores its text in _gpuFailure, clears
 * _gpuActive and is logged.
 */
package velsavo.com.echo;

import android.os.SystemClock;

import com.app.log.Logger;

class AVMGpuCameraThread$12 implements GpuCapture.CaptureListener {
   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$12(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onCameraFrameTick(long generation) {
      this.this$0._diagCameraAt = SystemClock.elapsedRealtime();
   }

   @Override
   public void onCaptureFailed(Throwable error) {
      this.this$0._gpuFailure = error.toString();
      this.this$0._gpuActive = false;
      Logger.tag(AVMGpuCameraThread.TAG).error("GPU capture failed: " + this.this$0._gpuFailure);
   }
}
