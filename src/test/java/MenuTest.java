import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
  @BeforeClass
  public static void startGame()
    throws Exception
  {
    Game.start();
  }
  
  @Before
  public void atMenu()
    throws Exception
  {
    Game.waitFor("screenState", Integer.valueOf(2), 10);
    Game.set("menuIndex", Integer.valueOf(0));
  }
  
  // Up and down step through the eight entries, wrapping both ways.
  @Test
  public void menuStepsAndWraps()
    throws Exception
  {
    for (int i = 1; i <= 8; i++)
    {
      Game.key(50);
      Game.waitFor("upPressed", Boolean.FALSE, 2);
      assertEquals(i % 8, Game.getInt("menuIndex"));
    }
    Game.key(Game.DOWN);
    Game.waitFor("downPressed", Boolean.FALSE, 2);
    assertEquals(7, Game.getInt("menuIndex"));
  }
  
  // High scores, help and about open from the menu; the right soft key goes back.
  @Test
  public void screensOpenAndGoBack()
    throws Exception
  {
    int[][] entries = { { 3, 8 }, { 4, 7 }, { 5, 10 } };
    for (int i = 0; i < entries.length; i++)
    {
      Game.set("menuIndex", Integer.valueOf(entries[i][0]));
      Game.key(53);
      assertEquals(entries[i][1], Game.getInt("screenState"));
      Game.key(Game.RIGHT_SOFT);
      assertEquals(2, Game.getInt("screenState"));
    }
  }
  
  // A touch prints its x and y.
  @Test
  public void touchPrintsPosition()
  {
    Game.canvas.pointerPressed(12, 34);
    assertTrue(Game.printedText("x12"));
    assertTrue(Game.printedText("y34"));
  }
  
  // '\n' ends a line; '&' ends one too and marks the next line as the highlighted one.
  @Test
  public void wrapTextBreaksAtNewlineAndAmpersand()
    throws Exception
  {
    Method wrapText = DanceGameCanvas.class.getDeclaredMethod("wrapText", new Class[] { String.class, int.class });
    wrapText.setAccessible(true);
    String[] lines = (String[])wrapText.invoke(null, new Object[] { "ab\ncd&ef", Integer.valueOf(126) });
    assertArrayEquals(new String[] { "ab", "cd", "ef" }, lines);
    assertEquals(Integer.valueOf(1), Game.get("highlightLine"));
  }
}
