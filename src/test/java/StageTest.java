import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StageTest
{
  @BeforeClass
  public static void startPaid()
    throws Exception
  {
    Game.startAtMenu();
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
    Game.waitFor("roundsLeft", Integer.valueOf(49), 10);
  }
  
  /** Presses the directions of the round's notes in order. */
  private static void hitRound()
    throws Exception
  {
    int[][] lanes = (int[][])Game.get("lanes");
    for (int i = 0; i < Game.getInt("noteCount"); i++) {
      Game.key(Game.DIRECTION_KEYS[lanes[i][1]]);
    }
  }
  
  /** The menu is back, with stage, score and lives reset. */
  private static void assertBackAtMenu()
    throws Exception
  {
    assertEquals(2, Game.getInt("screenState"));
    assertEquals(1, Game.getInt("stage"));
    assertEquals(0, Game.getInt("score"));
    assertEquals(5, Game.getInt("lives"));
  }
  
  /** Paints the canvas with a digit strip whose glyphs differ in colour; the score's ones digit. */
  private static int onesDigitShown()
    throws Exception
  {
    int[] strip = new int[90 * 12];
    for (int i = 0; i < strip.length; i++) {
      strip[i] = i % 90 / 9;
    }
    Game.set("digitFont", Image.createRGBImage(strip, 90, 12, false));
    Image screen = Image.createImage(176, 208);
    Game.canvas.paint(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 176 - 10, 5, 1, 1);
    return pixel[0] & 0xFF;
  }
  
  private static void leave()
    throws Exception
  {
    if (Game.getInt("screenState") == 3) {
      Game.set("frameTick", Integer.valueOf(100));
    }
    Game.waitFor("screenState", Integer.valueOf(4), 12);
    Game.key(Game.RIGHT_SOFT);
  }
  
  // A full round scores once, the left soft key pauses (the round's time stands still) and
  // resumes, the stage levels up at 30 rounds left, the next stage comes when the rounds run
  // out, and the right soft key leaves.
  @Test
  public void danceAStage()
    throws Exception
  {
    dance();
    Game.waitFor("phase", Integer.valueOf(1), 5);
    hitRound();
    Game.waitFor("roundsLeft", Integer.valueOf(47), 5);
    assertEquals(5, Game.getInt("score"));
    
    Game.waitFor("phase", Integer.valueOf(1), 5);
    Game.key(Game.LEFT_SOFT);
    assertEquals(Boolean.FALSE, Game.get("active"));
    assertEquals(Player.PREFETCHED, Game.canvas.music.getState());
    Thread.sleep(2500L);
    assertEquals(5, Game.getInt("lives"));
    assertEquals(5, onesDigitShown());
    Game.key(Game.LEFT_SOFT);
    assertEquals(Boolean.TRUE, Game.get("active"));
    assertEquals(Player.STARTED, Game.canvas.music.getState());
    
    Game.set("roundsLeft", Integer.valueOf(31));
    Game.waitFor("levelKey", Integer.valueOf(3), 8);
    Game.set("roundsLeft", Integer.valueOf(1));
    Game.waitFor("screenState", Integer.valueOf(3), 15);
    assertEquals(2, Game.getInt("stage"));
    
    leave();
    assertBackAtMenu();
    assertNull(Game.canvas.music);
  }
  
  // A full round of 2, 3, 4, 5 or 6 notes scores 5, 10, 15, 20 or 25.
  @Test
  public void roundScoresBySize()
    throws Exception
  {
    dance();
    for (int notes = 2; notes <= 6; notes++)
    {
      Game.set("bonusNotes", Integer.valueOf(notes));
      Game.waitFor("noteCount", Integer.valueOf(notes), 8);
      Game.waitFor("phase", Integer.valueOf(1), 5);
      int before = Game.getInt("score");
      hitRound();
      Game.waitFor("score", Integer.valueOf(before + 5 * (notes - 1)), 2);
    }
    Game.set("bonusNotes", Integer.valueOf(2));
    leave();
  }
  
  // A key while the notes show, a wrong key, or a round that times out costs a life.
  @Test
  public void missesCostALife()
    throws Exception
  {
    dance();
    Game.key(Game.UP);
    assertEquals(4, Game.getInt("lives"));
    assertEquals(Boolean.FALSE, Game.get("awaitingInput"));
    
    Game.waitFor("awaitingInput", Boolean.TRUE, 5);
    Game.waitFor("phase", Integer.valueOf(1), 5);
    int[][] lanes = (int[][])Game.get("lanes");
    Game.key(Game.DIRECTION_KEYS[(lanes[0][1] + 1) % 4]);
    assertEquals(3, Game.getInt("lives"));
    
    Game.waitFor("awaitingInput", Boolean.TRUE, 5);
    Game.waitFor("phase", Integer.valueOf(1), 5);
    Game.waitFor("lives", Integer.valueOf(2), 5);
    leave();
  }
  
  // Lives at 0 bring the result screen, stop the music and store the score among the five best.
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
    assertBackAtMenu();
  }
  
  // Finishing stage 5 shows the final screen and stores the score once.
  @Test
  public void finishingStageFiveStoresTheScoreOnce()
    throws Exception
  {
    dance();
    Game.set("stage", Integer.valueOf(5));
    Game.set("score", Integer.valueOf(70));
    Game.set("roundsLeft", Integer.valueOf(1));
    Game.waitFor("screenState", Integer.valueOf(9), 15);
    Thread.sleep(500L);
    int[] stored = Game.storedInts("op");
    int found = 0;
    for (int i = 0; i < stored.length; i++) {
      if (stored[i] == 70) {
        found++;
      }
    }
    assertEquals(1, found);
    
    Game.key(Game.RIGHT_SOFT);
    assertBackAtMenu();
  }
  
  // The music setting turns music off, and the stage screen then loads no song.
  @Test
  public void musicOffLoadsNoSong()
    throws Exception
  {
    Game.set("menuIndex", Integer.valueOf(1));
    Game.key(Game.FIRE);
    assertEquals(11, Game.getInt("screenState"));
    Game.key(Game.LEFT_SOFT);
    assertEquals(Boolean.FALSE, Game.get("musicEnabled"));
    Game.key(Game.RIGHT_SOFT);
    assertEquals(2, Game.getInt("screenState"));
    
    Game.set("menuIndex", Integer.valueOf(0));
    Game.key(Game.FIRE);
    Thread.sleep(500L);
    assertEquals(3, Game.getInt("screenState"));
    assertNull(Game.canvas.music);
    leave();
  }
  
  // The song cursor wraps both ways; fire picks the song that the next stage screen plays.
  @Test
  public void songChoiceLoadsThePickedSong()
    throws Exception
  {
    Game.set("menuIndex", Integer.valueOf(2));
    Game.key(Game.FIRE);
    assertEquals(12, Game.getInt("screenState"));
    Game.key(Game.UP);
    assertEquals(2, Game.getInt("selectedItem"));
    Game.key(56);
    assertEquals(0, Game.getInt("selectedItem"));
    Game.key(Game.DOWN);
    Game.key(Game.FIRE);
    assertEquals(2, Game.getInt("screenState"));
    assertTrue(Game.printedText("whichmusic1"));
    
    Game.key(Game.FIRE);
    Thread.sleep(500L);
    assertTrue(Game.playerHolds("/billiejean.mid"));
    leave();
  }
  
  // Hiding the canvas pauses the music; showing it again resumes it.
  @Test
  public void hiddenAndShown()
    throws Exception
  {
    dance();
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    display.setCurrent(new Form(""));
    Thread.sleep(300L);
    assertEquals(Player.PREFETCHED, Game.canvas.music.getState());
    display.setCurrent(Game.canvas);
    Thread.sleep(300L);
    assertEquals(Player.STARTED, Game.canvas.music.getState());
    assertEquals(Boolean.TRUE, Game.get("active"));
    leave();
  }
}
