/*
 * Test frame listener for one camera and preview index. It logs every frame and, once the test
 * counter is above zero, writes a JPEG of the whole frame to BASE_DIR/Calibration/AVM_0.jpg, then
 * records the frame size.
 */
package velsavo.com.echo;

import android.graphics.Rect;
import android.util.Log;

import com.app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;

class AVMGpuCameraThread$4 implements EchoCameraSource.FrameListener {
   final AVMGpuCameraThread this$0;
   final int val$cameraID;
   final int val$preview;

   AVMGpuCameraThread$4(AVMGpuCameraThread thread, int cameraID, int preview) {
      this.this$0 = thread;
      this.val$cameraID = cameraID;
      this.val$preview = preview;
   }

   @Override
   public void onFrame(EchoCameraSource source, byte[] data, int w, int h, int fmt, int size, int previewId, long ts) {
      Logger.tag(AVMGpuCameraThread.TAG).info(String.format("TestCameraByID on data callback,ID : %d preview index : %d,size : %d, w,h : %d,%d", this.val$cameraID, this.val$preview, data.length, w, h));
      // This listener never increments _nTestCameraFrameCount, so the dump waits until something
      // else raises it, such as the event listener that sets it to 4.
      if(this.this$0._nTestCameraFrameCount > 0) {
         File imgFile = new File(RunAVMCameraThread.BASE_DIR + "Calibration/", "AVM_0.jpg");
         // The file name ignores cameraID and preview, so only the first dump is kept until the
         // file is removed, whichever camera made it.
         if(!imgFile.exists()) {
            try {
               byte[] jpg = this.this$0.convertNv21ToJpeg(data, w, h, new Rect(0, 0, w, h));
               try (FileOutputStream fos = new FileOutputStream(imgFile)) {
                  fos.write(jpg);
               }
               Logger.tag(AVMGpuCameraThread.TAG).info("TestCameraByID_5 dump jpg to : " + imgFile.getPath() + " size : " + size);
            } catch (Exception e) {
               e.printStackTrace();
               Logger.tag(AVMGpuCameraThread.TAG).info("TestCameraByID_5 DumpSrcData error : " + e.toString());
               Logger.tag(AVMGpuCameraThread.TAG).info(Log.getStackTraceString(e));
            }
         }
      }

      // Stored after the dump attempt, for every frame, including frames whose encoding failed.
      this.this$0._nPreviewWidth = w;
      this.this$0._nPreviewHeight = h;
   }
}
