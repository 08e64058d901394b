import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator's headless host, as the host starts it for a user, and
 * reaches the one DanceGameCanvas that it shows.
 */
final class Game
{
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  // The key for each note direction the game draws: 0 left, 1 down, 2 up, 3 right.
  static final int[] DIRECTION_KEYS = { LEFT, DOWN, UP, RIGHT };
  
  static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  static DanceGameCanvas canvas;
  
  static DanceGameCanvas start()
    throws Exception
  {
    final PrintStream console = System.out;
    System.setOut(new PrintStream(new OutputStream()
    {
      public void write(int b)
      {
        synchronized (printed)
        {
          printed.write(b);
        }
        console.write(b);
      }
    }, true));
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" });
    for (int i = 0; (canvas == null) && (i < 500); i++)
    {
      Thread.sleep(10L);
      if (MIDletBridge.getCurrentMIDlet() != null) {
        canvas = (DanceGameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      }
    }
    return canvas;
  }
  
  /** Starts the game and waits for the splash to give way to the menu. */
  static void startAtMenu()
    throws Exception
  {
    start();
    waitFor("screenState", Integer.valueOf(2), 10);
  }
  
  static void key(int keyCode)
  {
    canvas.keyPressed(keyCode);
  }
  
  static Object get(String name)
    throws Exception
  {
    return field(name).get(canvas);
  }
  
  static int getInt(String name)
    throws Exception
  {
    return ((Number)get(name)).intValue();
  }
  
  static void set(String name, Object value)
    throws Exception
  {
    field(name).set(canvas, value);
  }
  
  private static Field field(String name)
    throws Exception
  {
    Field field = DanceGameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
  
  /** Waits up to the given seconds for a field of the canvas to hold the value; fails otherwise. */
  static void waitFor(String name, Object value, int seconds)
    throws Exception
  {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!value.equals(get(name)))
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(name + " is " + get(name) + ", not " + value + " after " + seconds + " s");
      }
      Thread.sleep(5L);
    }
  }
  
  static boolean printedText(String text)
  {
    synchronized (printed)
    {
      return printed.toString().indexOf(text) >= 0;
    }
  }
  
  /** Whether the canvas holds a Player with the song of the given resource. */
  static boolean playerHolds(String song)
    throws Exception
  {
    Player music = canvas.music;
    if (music == null) {
      return false;
    }
    Field field = music.getClass().getDeclaredField("sequence");
    field.setAccessible(true);
    long expected = MidiSystem.getSequence(new BufferedInputStream(Game.class.getResourceAsStream(song))).getTickLength();
    return ((Sequence)field.get(music)).getTickLength() == expected;
  }
  
  /** The first int of each record of the store, in its enumeration order. */
  static int[] storedInts(String storeName)
    throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(storeName, true);
    RecordEnumeration records = store.enumerateRecords(null, null, false);
    int[] values = new int[records.numRecords()];
    for (int i = 0; i < values.length; i++) {
      values[i] = new DataInputStream(new ByteArrayInputStream(records.nextRecord())).readInt();
    }
    store.closeRecordStore();
    return values;
  }
}
