/*
 * Test frame listener for one camera ID. It records each frame's width and height on the owning
 * thread. Once the counter is above two it writes a single JPEG,
 * AVM_<cameraID>_<previewIndex>.jpg, under BASE_DIR/Log/. Existing files are never overwritten, so
 * the first frame that qualifies wins.
 */
package velsavo.com.echo;

import android.graphics.Rect;
import android.util.Log;

import com.app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;

class AVMGpuCameraThread$16 implements EchoCameraSource.FrameListener {
   final AVMGpuCameraThread this$0;
   final int val$cameraID;

   AVMGpuCameraThread$16(AVMGpuCameraThread thread, int cameraID) {
      this.this$0 = thread;
      this.val$cameraID = cameraID;
   }

   @Override
   public void onFrame(EchoCameraSource camera, byte[] data, int w, int h, int fmt, int size, int previewId, long ts) {
      this.this$0._nPreviewWidth = w;
      this.this$0._nPreviewHeight = h;
      // From a count of 0, frames counted 0, 1 and 2 are skipped and the fourth frame is dumped;
      // an event listener that sets the count to 4 makes the next frame eligible at once.
      if(this.this$0._nTestCameraFrameCount > 2) {
         String strImgFile = String.format("AVM_%d_%d.jpg", this.val$cameraID, this.this$0._nPreviewIndex);
         File imgFile = new File(RunAVMCameraThread.BASE_DIR + "Log/", strImgFile);
         if(!imgFile.exists()) {
            try {
               byte[] jpg = this.this$0.convertNv21ToJpeg(data, w, h, new Rect(0, 0, w, h));
               try (FileOutputStream fos = new FileOutputStream(imgFile)) {
                  fos.write(jpg);
               }
               Logger.tag(AVMGpuCameraThread.TAG).info("TestCameraByID dump jpg to : " + imgFile.getPath() + "   size : " + size + " jpg size : " + jpg.length);
            } catch (Exception e) {
               e.printStackTrace();
               Logger.tag(AVMGpuCameraThread.TAG).info("TestCameraByID dumpSrcData error : " + e.toString());
               Logger.tag(AVMGpuCameraThread.TAG).info(Log.getStackTraceString(e));
            }
         }
      }

      // Advances even when encoding or writing failed.
      ++this.this$0._nTestCameraFrameCount;
   }
}
