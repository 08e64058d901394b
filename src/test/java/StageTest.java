import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest
{
  @BeforeClass
  public static void startPaid()
    throws Exception
  {
    Game.start();
    Game.waitFor("screenState", Integer.valueOf(2), 10);
    PaymentManager.paid = true;
    Game.key(Game.FIRE);
    Game.waitFor("purchaseCount", Integer.valueOf(1), 3);
    PaymentManager.paid = false;
  }
  
  @Before
  public void atMenu()
    throws Exception
  {
    Game.waitFor("screenState", Integer.valueOf(2), 10);
    Game.set("menuIndex", Integer.valueOf(0));
    Game.set("musicEnabled", Boolean.TRUE);
  }
  
  /** Opens the stage screen and skips its 10 s and the stage's 8 s intro; rounds have two notes. */
  private static void dance()
    throws Exception
  {
    Game.key(Game.FIRE);
    Thread.sleep(300L);
    Game.set("frameTick", Integer.valueOf(100));
    Game.waitFor("screenState", Integer.valueOf(4), 12);
    Game.set("levelKey", Integer.valueOf(1));
    Game.set("elapsed", Integer.valueOf(8100));
    Game.waitFor("timeLeft", Integer.valueOf(49), 10);
  }
  
  // Job 5: lives at 0 bring the result screen, stop the music and store the score among the five best.
  @Test
  public void gameOverStoresTheScore()
    throws Exception
  {
    dance();
    Game.set("scoreTable", new int[] { 50, 40, 30, 20, 10, 0 });
    Game.set("score", Integer.valueOf(35));
    Game.set("lives", Integer.valueOf(1));
    Game.key(Game.UP);
    Game.waitFor("screenState", Integer.valueOf(5), 2);
    assertEquals(Boolean.FALSE, Game.get("musicEnabled"));
    assertEquals(Player.PREFETCHED, Game.canvas.music.getState());
    Thread.sleep(500L);
    int[] best = { 50, 40, 35, 30, 20 };
    assertArrayEquals(best, Game.storedInts("op"));
    int[] table = (int[])Game.get("scoreTable");
    for (int i = 0; i < best.length; i++) {
      assertEquals(best[i], table[i]);
    }
    
    Game.key(Game.LEFT_SOFT);
    assertEquals(2, Game.getInt("screenState"));
    assertEquals(1, Game.getInt("stage"));
    assertEquals(0, Game.getInt("score"));
    assertEquals(5, Game.getInt("lives"));
  }
}
