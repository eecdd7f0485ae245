/*
 * Frame listener that forwards every camera frame unchanged to native ProcessFrame.
 */
package velsavo.com.echo;

class AVMGpuCameraThread$13 implements EchoCameraSource.FrameListener {
   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$13(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onFrame(EchoCameraSource source, byte[] data, int w, int h, int fmt, int size, int previewId, long ts) {
      this.this$0.ProcessFrame(source, data, w, h, fmt, size, previewId, ts);
   }
}
