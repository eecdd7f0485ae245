/*
 * Runs the outer sender's serverLoop, so that loop can serve as a Thread body.
 */
package velsavo.com.echo;

class UsbBSDSender$2
  implements Runnable
{
  final UsbBSDSender this$0;
  
  UsbBSDSender$2(UsbBSDSender paramUsbBSDSender)
  {
    this.this$0 = paramUsbBSDSender;
  }

  public void run()
  {
    this.this$0.serverLoop();
  }
}
