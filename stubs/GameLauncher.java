import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the provider's "more games" portal, which is not rebuilt here. It only prints which
 * app it was asked to open, and returns.
 */
public final class GameLauncher
{
  public static void launch(MIDlet midlet, Canvas canvas, String appId, String title, String code, int width, int height, int leftSoftKey, int rightSoftKey)
  {
    System.out.println("GameLauncher " + appId + " " + title);
  }
}
