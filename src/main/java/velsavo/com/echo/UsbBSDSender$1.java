/*
 * Runs the outer sender's sendLoop, so that loop can serve as a Thread body.
 */
package velsavo.com.echo;

class UsbBSDSender$1
  implements Runnable
{
  final UsbBSDSender this$0;
  
  UsbBSDSender$1(UsbBSDSender paramUsbBSDSender)
  {
    this.this$0 = paramUsbBSDSender;
  }

  public void run()
  {
    this.this$0.sendLoop();
  }
}
