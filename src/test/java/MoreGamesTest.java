import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest
{
  // The last menu entry calls the "more games" stand-in with the game's app id and title,
  // then the MIDlet is destroyed and leaves.
  @Test
  public void moreGamesLaunchesAndLeaves()
    throws Exception
  {
    Game.startAtMenu();
    Game.key(Game.DOWN);
    Game.waitFor("downPressed", Boolean.FALSE, 2);
    assertEquals(7, Game.getInt("menuIndex"));
    Game.key(Game.FIRE);
    for (int i = 0; (MIDletBridge.getCurrentMIDlet() instanceof Midlet) && (i < 100); i++) {
      Thread.sleep(20L);
    }
    assertTrue(Game.printedText("GameLauncher YOUR_APP_ID [MJ舞步]"));
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
  }
}
