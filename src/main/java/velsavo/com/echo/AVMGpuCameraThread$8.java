/*
 * Routes GPU frames into the owning thread's three queues by source code, and drops all of them
 * while IsStoped is set or before the YUV queue exists. Codes 1011 and 1012 form a pair: the 1011
 * data is copied aside and sent as one pair once a 1012 follows with the same timestamp and
 * generation.
 */
package velsavo.com.echo;

class AVMGpuCameraThread$8 implements GpuCapture.FrameSink {
   final AVMGpuCameraThread this$0;

   AVMGpuCameraThread$8(AVMGpuCameraThread thread) {
      this.this$0 = thread;
   }

   @Override
   public void onGpuFrame(int source, byte[] data, int width, int height, long timestamp, long generation) {
      if(!AVMGpuCameraThread.IsStoped && this.this$0._gpuYuvQueue != null) {
         if(source == 1011) {
            // Front plane of an FCP frame; held until the matching 1012 part arrives
            if(this.this$0._gpuFcpFront == null || this.this$0._gpuFcpFront.length != data.length) {
               this.this$0._gpuFcpFront = new byte[data.length];
            }

            System.arraycopy(data, 0, this.this$0._gpuFcpFront, 0, data.length);
            this.this$0._gpuFcpWidth = width;
            this.this$0._gpuFcpHeight = height;
            this.this$0._gpuFcpTimestamp = timestamp;
            this.this$0._gpuFcpGeneration = generation;
         } else if(source == 1012) {
            // A 1012 with no matching staged 1011 is dropped; the staged data is not cleared, so
            // another 1012 with the same stamps would pair again.
            if(this.this$0._gpuFcpFront != null && this.this$0._gpuFcpTimestamp == timestamp && this.this$0._gpuFcpGeneration == generation) {
               this.this$0._gpuYuvQueue.submitPair(1011, this.this$0._gpuFcpFront, data, this.this$0._gpuFcpWidth, this.this$0._gpuFcpHeight, timestamp, generation);
            }
         } else {
            // 1000 goes to the export queue, other codes from 1000 to 1999 go to the YUV queue,
            // and the rest go to pixels; 1005 lands in YUV, 999 and 2000 in pixels.
            GpuQueue queue = source == 1000?this.this$0._gpuExportQueue:(source >= 1000 && source < 2000?this.this$0._gpuYuvQueue:this.this$0._gpuPixelQueue);
            queue.submit(source, data, width, height, timestamp, generation);
         }

      }
   }
}
