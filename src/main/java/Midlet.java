import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet
  extends MIDlet
{
  private DanceGameCanvas canvas = null;
  
  /**
   * Creates the one game canvas on the first start and shows it. A later start, after a pause,
   * shows the same canvas again.
   */
  public void startApp()
  {
    if (this.canvas == null) {
      this.canvas = new DanceGameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }
  
  public void pauseApp() {}
  
  /**
   * The game loop calls this without a try and expects the MIDlet to leave right after it.
   */
  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
