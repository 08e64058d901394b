import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PurchaseTest
{
  // Play is behind the purchase. Unpaid stays at the menu; paid records the purchase in
  // "CAT"; then the entry opens the stage screen, which plays the chosen song and starts the stage.
  @Test
  public void playIsBehindThePurchase()
    throws Exception
  {
    Game.startAtMenu();
    Game.key(Game.FIRE);
    Game.waitFor("screenState", Integer.valueOf(2), 3);
    assertEquals(0, DanceGameCanvas.purchaseCount);
    assertEquals(0, Game.storedInts("CAT").length);
    assertFalse(Game.printedText("recordPurchase"));
    
    PaymentManager.paid = true;
    Game.key(Game.FIRE);
    Game.waitFor("screenState", Integer.valueOf(2), 3);
    assertEquals(1, DanceGameCanvas.purchaseCount);
    assertArrayEquals(new int[] { 1 }, Game.storedInts("CAT"));
    assertTrue(Game.printedText("recordPurchase 3 0"));
    
    Game.key(Game.FIRE);
    assertEquals(3, Game.getInt("screenState"));
    Thread.sleep(500L);
    assertTrue(Game.playerHolds("/beatit.mid"));
    assertEquals(Player.STARTED, Game.canvas.music.getState());
    Game.waitFor("screenState", Integer.valueOf(4), 13);
  }
}
