/*
 * Phone link listener that ties a BsdFrameSender to the owning thread's state. Results reach the
 * sender only while the compute source is 1 and the BSD function state is above zero, and toasts
 * appear only for source 1.
 */
package velsavo.com.echo;

class AVMGpuCameraThread$11 implements PhoneLink.PhoneListener {
   final AVMGpuCameraThread this$0;
   final BsdFrameSender val$sender;

   AVMGpuCameraThread$11(AVMGpuCameraThread thread, BsdFrameSender sender) {
      this.this$0 = thread;
      this.val$sender = sender;
   }

   @Override
   public void onPhoneConnected() {
      if(this.this$0._nComputeSource == 1) {
         this.this$0.SendToast("手机算力已连接");
      }

   }

   @Override
   public void onPhoneData(byte[] data, int len) {
      if(this.this$0._nComputeSource == 1 && this.this$0._nBSDFunctionState > 0) {
         this.val$sender.handleResult(data);
      }

   }

   @Override
   public void onPhoneDisconnected() {
      // Reset runs whatever the compute source is.
      this.val$sender.reset();
      if(this.this$0._nComputeSource == 1) {
         this.this$0.SendToast("手机算力已断开");
      }

   }
}
