/*
 * Runnable that runs the owning thread's native Thread_BSD, so it can run on a Thread of its own.
 */
package velsavo.com.echo;

class AVMGpuCameraThread$10 implements Runnable {
    final AVMGpuCameraThread this$0;

    AVMGpuCameraThread$10(AVMGpuCameraThread thread) {
        this.this$0 = thread;
    }

    @Override
    public void run() {
        this.this$0.Thread_BSD();
    }
}
