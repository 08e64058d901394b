import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the provider's billing SDK, which is not rebuilt here. It charges nothing and
 * always answers unpaid, so the game's purchase check stays in force.
 */
public final class PaymentManager
{
  // Only test code sets this, to try the paid branch of the purchase check.
  static boolean paid = false;
  
  public static boolean purchase(MIDlet midlet, Canvas canvas, String prompt, String appId, String itemCode, String chargeCode, int price, boolean confirm)
  {
    System.out.println(prompt);
    return paid;
  }
  
  public static void recordPurchase(String itemCode, int count)
  {
    System.out.println(new StringBuffer("recordPurchase ").append(itemCode).append(' ').append(count).toString());
  }
}
