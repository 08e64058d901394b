import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest
{
  // The splash (startup image, then logo) gives way to the main menu after about 5 s.
  @Test
  public void splashGivesWayToMenu()
    throws Exception
  {
    assertNotNull(Game.start());
    assertEquals(0, Game.getInt("screenState"));
    assertNotNull(Game.get("startupImage"));
    Game.waitFor("introTick", Integer.valueOf(25), 5);
    assertEquals(0, Game.getInt("screenState"));
    Game.waitFor("screenState", Integer.valueOf(2), 5);
    assertNull(Game.get("logoImage"));
    assertNotNull(Game.get("menuBackground"));
  }
}
