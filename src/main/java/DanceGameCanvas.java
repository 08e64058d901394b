/*
 * Runs a five-stage dance game on a full-screen MIDP GameCanvas, in which the player repeats rows
 * of random arrow directions with the direction keys before a two-second time bar fills. The
 * constructor starts a thread in run(), which every 100 ms advances counters, updates the state
 * picked by screenState and calls repaint(); paint() draws that state, and keyPressed() changes it
 * on the event thread. These methods share state through fields such as screenState, frameTick,
 * elapsed, lives and the note arrays. Images load lazily per state through loadImagesForState, one
 * MIDI Player serves every stage, and progress and the five best scores persist in the record
 * stores "CAT" and "op".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class DanceGameCanvas
  extends GameCanvas
  implements Runnable
{
  /**
   * Size used by the static text screens (notice, welcome, purchase). The game screens use
   * canvasWidth and canvasHeight instead, which start at the same 176 by 208.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 208;
  /**
   * Count of completed purchases, persisted in store "CAT". While it is 0, menu item 0 goes to
   * payment state 18 instead of starting play. When it is 1 or more, the welcome screen jumps to
   * the menu.
   */
  public static int purchaseCount;
  /**
   * Persisted and restored together with purchaseCount and introDone as one of the three ints of
   * the "CAT" record.
   */
  public static int savedLevel;
  /**
   * drawPurchaseScreen sends the game to the menu once this is 1 or more.
   */
  public static int purchasedSongs;
  /**
   * Persisted in the "CAT" record. When it is 1 or more, drawNoticeScreen sends the game to the
   * menu.
   */
  public int introDone;
  public static Image backgroundImage = null;
  public static Image footerImage = null;
  /**
   * Frame counter that the welcome and purchase screens advance on each paint and wrap from 10
   * back to 0.
   */
  private static int menuTick = 0;
  /**
   * Vertical scroll, in pixels, of the wrapped text on the 74 and 76 screens. Each up or down key
   * moves it by one font height. It has no bounds, so the text can scroll fully out of its clip
   * band.
   */
  private static int textOffset;
  /**
   * Rebuilt from noticeText by wrapText on every paint of the welcome screen.
   */
  public static String[] wrappedNotice;
  public String[] wrappedPurchase;
  public String[] wrappedPurchaseShort;
  /**
   * Index of the line that wrapText ended at the last '&' it met. Because it is static, it keeps
   * the value from any earlier wrap when a later text has no '&'. The draw loops skip coloring
   * when it is 0.
   */
  private static int highlightLine;
  /**
   * Horizontal offset of the two side-by-side copies of backgroundImage. It steps 1 px per paint
   * from 0 up to the image width minus one, then restarts at 0, so the banner scrolls without a
   * gap.
   */
  private static int bannerScroll = 0;
  public static String noticeText = "终身享受游戏乐趣,需要开启正版短信验证，点确认发送2条短信，每条2元，合计4元，不含通信费！客服：4001234567.    伟大的MJ走了，他的降临带给了世界太多的快乐，他的离去同时也令人无比的悲痛。谨以此作献给所有喜欢和深爱着MJ的人们，献给远在天堂却永远活在我们心中的MJ！！！";
  public String purchaseText;
  public String purchaseTextShort;
  /**
   * wrapText measures widths with this font, so any screen that draws wrapped lines must draw them
   * in this font too, or the measured and drawn widths will not match.
   */
  public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Allows the right soft key (-7) to abandon a game in progress and return to the menu.
   */
  public boolean canRestart;
  
  /**
   * Stores purchaseCount, savedLevel and introDone as three 4-byte ints, 12 bytes in all, in the
   * single record of store "CAT". The store is created if it does not exist. Any failure is only
   * logged.
   */
  private void saveProgress()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("CAT", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      dataStream.writeInt(purchaseCount);
      dataStream.writeInt(savedLevel);
      dataStream.writeInt(this.introDone);
      
      byte[] data = byteStream.toByteArray();
      // In a fresh MIDP store, addRecord hands out record ID 1, so once one record exists,
      // setRecord(1) overwrites that record and the store never holds more than one.
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
      byteStream.close();
      
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      System.out.println("Can't save Role RMS");
    }
  }
  
  /**
   * Restores the three persisted ints from record 1 of "CAT". Each int goes to a field in the
   * order the reads occur. With an empty store, or on any exception, the statics keep their
   * defaults of 0. The constructor calls this before any screen is drawn.
   */
  private void loadProgress()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("CAT", true);
      if (store.getNumRecords() > 0)
      {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream dataStream = new DataInputStream(byteStream);
        purchaseCount = dataStream.readInt();
        this.introDone = dataStream.readInt();
        savedLevel = dataStream.readInt();
        dataStream.close();
        byteStream.close();
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      System.out.println("Can't load Role RMS");
    }
  }
  
  // Splits text into lines narrower than maxWidth; '\n' ends a line, '&' also marks the highlighted line
  private static String[] wrapText(String text, int maxWidth)
  {
    int lineStart = 0;
    int lineWidth = 0;
    int lineIndex = 0;
    Vector lines = new Vector();
    // The appended '\n' makes the loop flush the last partial line through the same branch, so
    // nothing is left to handle after the loop. A text that already ends in '\n' gets an empty
    // last line.
    text = text + '\n';
    for (int k = 0; k < text.length(); k++) {
      // A character's width is added before the test, so the character that reaches maxWidth is
      // not consumed. It starts the next line (lineStart = k) but is not counted there, so a line
      // after a break for width can be wider than maxWidth by that one character.
      if (((lineWidth += titleFont.charWidth(text.charAt(k))) >= maxWidth) || (text.charAt(k) == '&') || (text.charAt(k) == '\n'))
      {
        lines.addElement(text.substring(lineStart, k));
        
        // The break character is skipped for '\n' and '&' but kept for a width break. For example,
        // "AB&CD" gives "AB" at k=2, sets highlightLine 0 and resumes at 3, then the appended '\n'
        // at k=5 gives "CD".
        lineStart = k;
        if (text.charAt(k) == '\n') {
          lineStart++;
        }
        if (text.charAt(k) == '&')
        {
          lineStart++;
          highlightLine = lineIndex;
        }
        lineIndex++;
        lineWidth = 0;
      }
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = (String)lines.elementAt(i);
    }
    return result;
  }
  
  /**
   * Reads resource "/yicha.res" in one read sized by available(), trims it and splits it at the
   * first '|' into two strings held only in locals. The content must contain a '|'. Without one,
   * indexOf returns -1 and substring throws a StringIndexOutOfBoundsException, which the
   * IOException handler does not catch.
   */
  private void readCredentials()
  {
    try
    {
      InputStream input = getClass().getResourceAsStream("/yicha.res");
      byte[] data = new byte[input.available()];
      input.read(data);
      input.close();
      
      String content = new String(data);
      content = content.trim();
      int separator = content.indexOf("|");
      
      String user = content.substring(0, separator);
      String password = content.substring(separator + 1, content.length());
    }
    catch (IOException e)
    {
      System.out.println(e + "readTxtUserAndPassword出错");
    }
  }
  
  /**
   * Draws state 76: wrapped purchaseTextShort in a scrollable band under a divider at y 103,
   * soft-key labels at the bottom corners, and two small arrow glyphs between them. When introDone
   * is at least 1, it switches screenState to the menu but still finishes drawing this frame.
   */
  private void drawNoticeScreen(Graphics graphics)
  {
    if (this.introDone >= 1) {
      this.screenState = 2;
    }
    graphics.setFont(titleFont);
    graphics.setColor(0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(13612347);
    graphics.drawLine(0, 103, screenWidth, 103);
    
    // The text is wrapped anew on each paint, 50 px narrower than the screen, which is 126 px on a
    // 176-px screen, so the centered lines leave about 25 px of margin on each side.
    this.wrappedPurchaseShort = wrapText(this.purchaseTextShort, screenWidth - 50);
    // The clip starts at y 105 and has height screenHeight minus font height minus 106. It limits
    // the scrolled lines to the band between the divider and the soft-key row, so text moved by
    // textOffset disappears at the band edges.
    graphics.setClip(0, 105, screenWidth, screenHeight - titleFont.getHeight() - 5 - 103 + 2);
    for (int i = 0; i < this.wrappedPurchaseShort.length; i++)
    {
      if ((i == highlightLine) && (i != 0)) {
        graphics.setColor(13612347);
      }
      graphics.drawString(this.wrappedPurchaseShort[i], screenWidth >> 1, 106 + i * titleFont.getHeight() - textOffset, Graphics.HCENTER | Graphics.TOP);
    }
    graphics.setClip(0, screenHeight - titleFont.getHeight() - 6, screenWidth, screenHeight);
    graphics.setColor(13612347);
    graphics.drawString("是", 2, screenHeight - titleFont.getHeight() - 5, 0);
    graphics.drawString("否", screenWidth - titleFont.stringWidth("否"), screenHeight - titleFont.getHeight() - 5, 0);
    
    graphics.setColor(13612347);
    // Each pass draws one row of two triangles whose width shrinks by 2 px. Starting at x 80 on a
    // 176-px screen, the lower triangle narrows downward from y 203 to its tip at 207, and the
    // upper one narrows upward from y 198 to its tip at 194.
    for (int i = 0; i < 5; i++)
    {
      graphics.drawLine((screenWidth - 16) / 2 + i, screenHeight - 5 + i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 5 + i);
      graphics.drawLine((screenWidth - 16) / 2 + i, screenHeight - 10 - i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 10 - i);
    }
  }
  
  /**
   * Draws state 222: a scrolling image banner, a footer image, the wrapped noticeText and the same
   * soft-key and arrow decorations as the other text screens. Once purchaseCount is 1 or more, it
   * clears backgroundImage and moves to the menu. The lazy load below then reloads the banner for
   * this final frame.
   */
  private void drawWelcomeScreen(Graphics graphics)
  {
    if (purchaseCount >= 1)
    {
      backgroundImage = null;
      this.screenState = 2;
      repaint();
    }
    graphics.setFont(titleFont);
    graphics.setColor(0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    
    menuTick += 1;
    // Both images load on the first paint after backgroundImage is null and stay in the statics
    // afterwards.
    if (backgroundImage == null)
    {
      backgroundImage = loadImage("/2.png");
      
      footerImage = loadImage("/1.png");
    }
    if (menuTick == 10) {
      menuTick = 0;
    }
    // Two copies drawn one image width apart, at bannerScroll - width and bannerScroll, cover the
    // screen at any offset. With a 176-px image and offset 10, they sit at x -166 and 10.
    graphics.drawImage(backgroundImage, 0 - backgroundImage.getWidth() + bannerScroll, 3, 0);
    graphics.drawImage(backgroundImage, 0 + bannerScroll, 3, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (bannerScroll < backgroundImage.getWidth()) {
      bannerScroll += 1;
    }
    // The increment above stops at the width, and this reset turns the width back into 0, so the
    // offset cycles through 0 to width - 1.
    if (bannerScroll == backgroundImage.getWidth()) {
      bannerScroll = 0;
    }
    graphics.setColor(13612347);
    graphics.drawLine(0, footerImage.getHeight(), screenWidth, footerImage.getHeight());
    graphics.drawImage(footerImage, 0, screenHeight - footerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    
    // noticeText is wrapped again on each paint at the same 126-px width used by the other text
    // screens.
    wrappedNotice = wrapText(noticeText, screenWidth - 50);
    graphics.setClip(0, 105, screenWidth, screenHeight - titleFont.getHeight() - 5 - 103 + 2);
    for (int i = 0; i < wrappedNotice.length; i++)
    {
      if ((i == highlightLine) && (i != 0)) {
        graphics.setColor(0);
      }
      graphics.drawString(wrappedNotice[i], screenWidth >> 1, 106 + i * titleFont.getHeight() - textOffset + 20, Graphics.HCENTER | Graphics.TOP);
    }
    graphics.setClip(0, screenHeight - titleFont.getHeight() - 6, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.drawString("是", 2, screenHeight - titleFont.getHeight() - 5, 0);
    graphics.drawString("否", screenWidth - titleFont.stringWidth("否"), screenHeight - titleFont.getHeight() - 5, 0);
    
    graphics.setColor(16776960);
    for (int i = 0; i < 5; i++)
    {
      graphics.drawLine((screenWidth - 16) / 2 + i, screenHeight - 5 + i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 5 + i);
      graphics.drawLine((screenWidth - 16) / 2 + i, screenHeight - 10 - i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 10 - i);
    }
  }
  
  /**
   * Draws state 74, the full purchaseText in the same layout as the notice screen, with a
   * different arrow color. It switches to the menu once purchasedSongs is 1 or more, still drawing
   * this frame.
   */
  private void drawPurchaseScreen(Graphics graphics)
  {
    if (purchasedSongs >= 1) {
      this.screenState = 2;
    }
    graphics.setFont(titleFont);
    graphics.setColor(0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    
    menuTick += 1;
    if (menuTick == 10) {
      menuTick = 0;
    }
    graphics.setColor(13612347);
    graphics.drawLine(0, 103, screenWidth, 103);
    
    this.wrappedPurchase = wrapText(this.purchaseText, screenWidth - 50);
    graphics.setClip(0, 105, screenWidth, screenHeight - titleFont.getHeight() - 5 - 103 + 2);
    for (int i = 0; i < this.wrappedPurchase.length; i++)
    {
      if ((i == highlightLine) && (i != 0)) {
        graphics.setColor(13612347);
      }
      graphics.drawString(this.wrappedPurchase[i], screenWidth >> 1, 106 + i * titleFont.getHeight() - textOffset, Graphics.HCENTER | Graphics.TOP);
    }
    graphics.setClip(0, screenHeight - titleFont.getHeight() - 6, screenWidth, screenHeight);
    graphics.setColor(13612347);
    graphics.drawString("是", 2, screenHeight - titleFont.getHeight() - 5, 0);
    graphics.drawString("否", screenWidth - titleFont.stringWidth("否"), screenHeight - titleFont.getHeight() - 5, 0);
    
    graphics.setColor(16776960);
    for (int i = 0; i < 5; i++)
    {
      graphics.drawLine((screenWidth - 16) / 2 + i, screenHeight - 5 + i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 5 + i);
      graphics.drawLine((screenWidth - 16) / 2 + i, screenHeight - 10 - i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 10 - i);
    }
  }
  
  /**
   * Returns the image at the given resource path, or null after a logged message if createImage
   * throws for any reason. Callers use the result without checking it.
   */
  private static Image loadImage(String path)
  {
    Image image = null;
    try
    {
      image = Image.createImage(path);
    }
    catch (Exception e)
    {
      System.out.println("加图片出错！");
    }
    return image;
  }
  
  /**
   * Sets every field to its start value, restores persisted progress and scores, loads the splash
   * images, and only then starts the game thread. run() reads these fields from its first tick, so
   * the thread must be started last. super(false) keeps key events flowing to keyPressed.
   */
  public DanceGameCanvas(Midlet app)
  {
    super(false);
    
    this.purchaseText = "购买该音乐需要信息费2元、条（共一条合计2元）！享受更多ＭＪ经典音乐 ";
    this.purchaseTextShort = "购买该音乐需要信息费2元、条（共一条合计2元）！享受更多ＭＪ经典音乐";

    this.canRestart = true;
    this.midlet = null;
    this.gameThread = null;
    this.screenState = 0;
    this.menuIndex = 0;
    this.active = true;
    this.random = new Random();
    this.frameTick = 0;
    this.tickCounter = 0;
    this.canvasWidth = 176;
    this.canvasHeight = 208;
    this.centerX = (this.canvasWidth >> 1);
    // With a 208-px canvas this puts groundY at 89, and playerX below is 176 - 102 = 74. Many
    // sprite positions in drawGame are offsets from these two values.
    this.groundY = ((this.canvasHeight >> 1) - 15);
    // Up to 20 notes, each a row of base x, direction 0 to 3 (set to 8 once the round is scored),
    // and the source x that shows that direction's cell in the note strip.
    this.lanes = new int[20][3];
    this.playerX = (this.canvasWidth - 102);
    this.musicEnabled = true;
    this.lives = 5;
    this.phase = 1;
    this.spawnPending = true;
    this.hitFlash = false;
    this.moveDir = 0;
    this.score = 0;
    this.stage = 1;
    this.bonusNotes = 2;
    this.scrollOffset = 0;
    this.upPressed = false;
    this.downPressed = false;
    this.cursorX = 40;
    this.cursorY = (this.groundY - 40);
    this.blinkTick = 0;
    this.introTick = 0;
    this.logoImage = null;
    this.startupImage = null;
    this.menuBackground = null;
    this.menuFooter = null;
    this.menuItem3Image = null;
    
    this.menuItem4Image = null;
    this.menuItem5Image = null;
    this.heroImage = null;
    this.helpImage = null;
    this.digitFont = null;
    this.stageBackground = null;
    this.playerImage = null;
    this.playerHitImage = null;
    this.playerDownImage = null;
    this.npcImage1 = null;
    this.npcImage2 = null;
    this.hanImage = null;
    this.gameOverImage = null;
    this.backImage = null;
    this.borderImage = null;
    this.timeBarImage = null;
    this.lifeImage = null;
    this.scoreImage = null;
    this.goImage = null;
    this.feetImage = null;
    this.levelUpImage = null;
    
    this.noteProgress = 0;
    this.activeNotes = 0;
    this.topScores = new int[5];
    this.music = null;
    // loadProgress must run before the first paint, since the notice, welcome and menu logic read
    // the statics it restores.
    readCredentials();
    loadProgress();
    
    setFullScreenMode(true);
    // Fills scoreTable from store "op" so the high-score screen (state 8) has values before any
    // game is played.
    loadScores();
    this.screenState = 0;
    // Only the state-0 splash images load here. Menu images are preloaded by run() during the
    // splash.
    loadImagesForState(this.screenState);
    this.lastTime = System.currentTimeMillis();
    this.midlet = app;
    this.hitLanes = new int[20];
    this.laneHit = new boolean[20];
    try
    {
      // borderImage loads here once because the game, result and score screens all draw it, and
      // neither loadImagesForState nor releaseImages touches it.
      if (this.borderImage == null) {
        this.borderImage = Image.createImage("/zi.png");
      }
    }
    catch (Exception e) {}
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }
  
  /**
   * Makes the game active again, so the round timers, stopped while hidden, run on. The music
   * only resumes if a Player already exists.
   */
  public final void showNotify()
  {
    if (this.musicEnabled)
    {
      if (this.music != null) {
        playMusic();
      }
    }
    this.active = true;
    this.lastTime = System.currentTimeMillis();
  }
  
  /**
   * The platform calls this when the canvas leaves the screen. Clearing active stops run() from
   * adding time to elapsed, and the music stops only if music is enabled; showNotify reverses
   * both.
   */
  public final void hideNotify()
  {
    this.active = false;
    if (this.musicEnabled) {
      pauseMusic();
    }
  }
  
  /**
   * Prepares state 4 for a stage. elapsed restarts for the 8000-ms intro, and spawnPending lets
   * run() create the first round once the intro ends. Note-related fields are reset as run() does
   * for each round. noteIndex -1 marks that no row exists yet.
   */
  private final void startRound()
  {
    this.elapsed = 0;
    this.phase = 0;
    this.noteProgress = 0;
    this.frameTick = 3;
    this.awaitingInput = true;
    this.noteIndex = -1;
    this.hitFlash = false;
    this.spawnPending = true;
    this.lastTime = System.currentTimeMillis();
    this.screenState = 4;
  }
  
  /**
   * Draws transition state 3 between stages: a white screen, a line growing to scrollX, the
   * stage's title row from backImage, and the feet sprite walking right 3 px per paint. After
   * frameTick reaches 100, which is about ten 100-ms ticks per second from the reset on entry, it
   * loads the game images and starts the round.
   */
  private final void drawSongScreen(Graphics graphics)
  {
    graphics.setColor(-1);
    graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    graphics.setColor(0);
    graphics.drawLine(0, this.canvasHeight - 45, this.scrollX, this.canvasHeight - 45);
    // A Player is created only when none exists, so the song chosen at the first stage keeps
    // playing through later stages until releaseMusic closes it on return to the menu. Afterwards,
    // the next transition loads the file for the current songIndex.
    switch (this.songIndex)
    {
    case 0: 
      if (this.musicEnabled)
      {
        if (this.music == null) {
          loadMusic("/beatit.mid");
        }
        playMusic();
      }
      break;
    case 1: 
      if (this.musicEnabled)
      {
        if (this.music == null) {
          loadMusic("/billiejean.mid");
        }
        playMusic();
      }
      break;
    case 2: 
      if (this.musicEnabled)
      {
        if (this.music == null) {
          loadMusic("/SmoothCriminal.mid");
        }
        playMusic();
      }
      break;
    }
    // backImage is a column of 47-px rows. The 121 by 47 clip at y 60 shows row stage - 1; for
    // stage 3 the image is drawn at y 60 - 94, so its third row is visible. Case 1 is the same
    // formula with stage 1.
    switch (this.stage)
    {
    case 1: 
      graphics.setClip(30, 60, 121, 47);
      graphics.drawImage(this.backImage, 30, 60, 0);
      break;
    case 2: 
      graphics.setClip(30, 60, 121, 47);
      graphics.drawImage(this.backImage, 30, 60 - (this.stage - 1) * 47, 0);
      break;
    case 3: 
      graphics.setClip(30, 60, 121, 47);
      graphics.drawImage(this.backImage, 30, 60 - (this.stage - 1) * 47, 0);
      break;
    case 4: 
      graphics.setClip(30, 60, 121, 47);
      graphics.drawImage(this.backImage, 30, 60 - (this.stage - 1) * 47, 0);
      break;
    case 5: 
      graphics.setClip(30, 60, 121, 47);
      graphics.drawImage(this.backImage, 30, 60 - (this.stage - 1) * 47, 0);
    }
    graphics.setClip(this.scrollX, this.canvasHeight - 80, 40, 38);
    graphics.drawImage(this.feetImage, this.scrollX, this.canvasHeight - 80, Graphics.TOP | Graphics.LEFT);
    
    this.scrollX += 3;
    // loadImagesForState returns true on every path, so the round starts as soon as frameTick
    // reaches 100.
    if (this.frameTick >= 100) {
      if (loadImagesForState(4))
      {
        releaseImages(3);
        startRound();
      }
    }
  }
  
  /**
   * Each of the three menu strips is clipped to a one-row window and drawn shifted up by menuIndex
   * rows (20, 27 and 20 px), so menuIndex picks the visible row of every strip together. For
   * example, index 2 draws menuItem3Image at y 163 - 54 = 109, showing its third row in the window
   * at y 163.
   */
  private final void drawMenu(Graphics graphics)
  {
    graphics.drawImage(this.menuBackground, 0, 0, 0);
    graphics.setClip(40, this.canvasHeight - 67, 120, 20);
    graphics.drawImage(this.menuItem5Image, 40, this.canvasHeight - 67 - this.menuIndex * 20, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(25, this.canvasHeight - 45, 120, 27);
    graphics.drawImage(this.menuItem3Image, 25, this.canvasHeight - 45 - this.menuIndex * 27, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(40, this.canvasHeight - 15, 120, 20);
    graphics.drawImage(this.menuItem4Image, 40, this.canvasHeight - 15 - this.menuIndex * 20, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Draws state 4. It shows the level-up banner at fixed round counts, the lives, a five-digit
   * score, and then one of four player views chosen in order: the stage intro, the stage end, the
   * miss pose, or the active round with notes and time bar. It ends with soft-key overlays and the
   * banner.
   */
  private final void drawGame(Graphics graphics)
  {
    if (!this.musicEnabled) {
      pauseMusic();
    }
    // In stages 1 to 3, levelKey rises at 30 and 15 rounds left, and it bounds randomInt in run()
    // when a round's size is chosen. In stage 1 it goes 2, 3, 4, so with bonusNotes 2 the rows
    // grow from 2 or 3 notes to up to 5. Stages 4 and 5 keep their starting key.
    switch (this.stage)
    {
    case 1: 
      if (this.roundsLeft == 30)
      {
        this.showBanner = true;
        this.levelKey = 3;
      }
      else if (this.roundsLeft == 15)
      {
        this.showBanner = true;
        this.levelKey = 4;
      }
      break;
    case 2: 
      if (this.roundsLeft == 30)
      {
        this.showBanner = true;
        this.levelKey = 6;
      }
      else if (this.roundsLeft == 15)
      {
        this.showBanner = true;
        this.levelKey = 7;
      }
      break;
    case 3: 
      if (this.roundsLeft == 30)
      {
        this.showBanner = true;
        this.levelKey = 9;
      }
      else if (this.roundsLeft == 15)
      {
        this.showBanner = true;
        this.levelKey = 10;
      }
      break;
    }
    this.animTick += 1;
    graphics.drawImage(this.stageBackground, 0, 0, 0);
    for (int k = 0; k < this.lives; k++) {
      graphics.drawImage(this.lifeImage, 0 + k * 15, 0, 0);
    }
    graphics.drawImage(this.scoreImage, this.canvasWidth - this.scoreImage.getWidth(), 0, 0);
    
    // digitFont is a horizontal strip of 9-px digit cells. Each 9 by 12 clip shows one digit
    // because the strip is shifted left by digit * 9. For score 1234, the last cell at x 166 draws
    // the strip at 166 - 36 = 130. Only the lowest five digits appear.
    graphics.setClip(this.canvasWidth - 50, 5, 9, 12);
    graphics.drawImage(this.digitFont, this.canvasWidth - 50 - this.score % 100000 / 10000 * 9, 5, 0);
    graphics.setClip(this.canvasWidth - 40, 5, 9, 12);
    graphics.drawImage(this.digitFont, this.canvasWidth - 40 - this.score % 10000 / 1000 * 9, 5, 0);
    graphics.setClip(this.canvasWidth - 30, 5, 9, 12);
    graphics.drawImage(this.digitFont, this.canvasWidth - 30 - this.score % 1000 / 100 * 9, 5, 0);
    graphics.setClip(this.canvasWidth - 20, 5, 9, 12);
    graphics.drawImage(this.digitFont, this.canvasWidth - 20 - this.score % 100 / 10 * 9, 5, 0);
    graphics.setClip(this.canvasWidth - 10, 5, 9, 12);
    graphics.drawImage(this.digitFont, this.canvasWidth - 10 - this.score % 10 * 9, 5, 0);
    // The intro of a stage lasts while roundsLeft still equals roundsTotal. The player idles
    // between two 40-px frames, switching every 3 ticks through frameTick / 3 % 2.
    if (this.roundsLeft == this.roundsTotal)
    {
      graphics.setClip(this.playerX, this.groundY, 40, 135);
      graphics.drawImage(this.playerImage, this.playerX - this.frameTick / 3 % 2 * 40, this.groundY, Graphics.TOP | Graphics.LEFT);
      // goImage holds four 57-px cells shown through a fixed window at x 70. Each 2000 ms of the
      // 8000-ms intro moves the image 57 px left: 70, 13, -44, -101.
      if (this.elapsed < 2000)
      {
        graphics.setClip(70, this.groundY - 30, 57, 20);
        graphics.drawImage(this.goImage, 70, this.groundY - 30, 0);
      }
      else if (this.elapsed < 4000)
      {
        graphics.setClip(70, this.groundY - 30, 57, 20);
        graphics.drawImage(this.goImage, 13, this.groundY - 30, 0);
      }
      else if (this.elapsed < 6000)
      {
        graphics.setClip(70, this.groundY - 30, 57, 20);
        graphics.drawImage(this.goImage, -44, this.groundY - 30, 0);
      }
      else
      {
        graphics.setClip(70, this.groundY - 30, 57, 20);
        graphics.drawImage(this.goImage, -101, this.groundY - 30, 0);
      }
    }
    else if (this.roundsLeft <= 0)
    {
      graphics.setClip(this.playerX, this.groundY, 54, 135);
      graphics.drawImage(this.playerImage, this.playerX - this.frameTick / 3 % 2 * 54, this.groundY, Graphics.TOP | Graphics.LEFT);
      
      graphics.setClip(28, 40, 121, 47);
      graphics.drawImage(this.backImage, 28, -195, 0);
    }
    else if (!this.awaitingInput)
    {
      graphics.setClip(this.playerX, this.groundY + 20, 54, 115);
      graphics.drawImage(this.playerDownImage, this.playerX, this.groundY + 20, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(this.playerX + 30, this.groundY + 45, 8, 23);
      graphics.drawImage(this.hanImage, this.playerX + 30, this.groundY + 45, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      // laneOffset centers the row of notes. With 4 notes it is (176 - 80) / 2 = 48, and half of
      // it is added to each slot, so note i is drawn at lanes x 40 + 24 + i * 20.
      this.laneOffset = ((this.canvasWidth - this.activeNotes * 20) / 2);
      if (this.phase == 0) {
        // During phase 0, revealNotes only advances the reveal counters. Nothing is drawn for the
        // notes until phase 1.
        revealNotes(graphics, 70);
      }
      if (this.phase == 1)
      {
        for (int i = 0; i < this.activeNotes; i++)
        {
          // The slot clip stays at the base x, while the image is drawn at lanes[..][2], which is
          // base - 20 * direction, so the note strip shows the 20-px cell for that direction. Hit
          // notes use npcImage2 instead.
          graphics.setClip(this.lanes[this.hitLanes[i]][0] + this.laneOffset / 2 + i * 20, this.groundY - 35, 20, 20);
          if (!this.laneHit[i]) {
            graphics.drawImage(this.npcImage1, this.lanes[this.hitLanes[i]][2] + this.laneOffset / 2 + i * 20, this.groundY - 35, 0);
          } else {
            graphics.drawImage(this.npcImage2, this.lanes[this.hitLanes[i]][2] + this.laneOffset / 2 + i * 20, this.groundY - 35, 0);
          }
        }
        // The first paint of the input phase hides any level-up banner raised at this round count.
        this.showBanner = false;
        graphics.setClip(67, this.groundY - 60, 50, 8);
        graphics.drawImage(this.timeBarImage, 67, this.groundY - 60, 0);
        // The filled part of the time bar is elapsed / 40 px wide, reaching the full 50 px at 2000
        // ms. run() treats elapsed * 2 > 4000, which is elapsed over 2000, as the end of the
        // window.
        graphics.setClip(67, this.groundY - 60 + 1, this.elapsed * 2 / 80, 6);
        // The fill is the time strip's lower row, drawn 8 px higher under a clip that starts 1 px
        // below the frame.
        graphics.drawImage(this.timeBarImage, 67, this.groundY - 60 + 1 - 10 + 1, 0);
      }
      // For 3 ticks after a direction key, the hit sprite shows the 60-px frame chosen by moveDir.
      if (this.hitFlash)
      {
        graphics.setClip(43, this.groundY - 5, 60, 143);
        graphics.drawImage(this.playerHitImage, 43 - this.moveDir * 60, this.groundY - 20, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        graphics.setClip(this.playerX, this.groundY, 40, 135);
        graphics.drawImage(this.playerImage, this.playerX - this.frameTick / 3 % 2 * 40, this.groundY, Graphics.TOP | Graphics.LEFT);
      }
    }
    // Both branches draw the same corner borders and right label. Only the left soft-key label
    // differs: with a clip at y 196, drawing menuFooter at y 172 shows its third 12-px row when
    // running, and at 184 it shows the second row when paused.
    if (this.active)
    {
      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.drawImage(this.borderImage, 0, this.canvasHeight - this.borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.drawImage(this.borderImage, this.canvasWidth - this.borderImage.getWidth(), this.canvasHeight - this.borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(2, this.canvasHeight - 12, 24, 12);
      graphics.drawImage(this.menuFooter, 2, this.canvasHeight - 36, 0);
      graphics.setClip(this.canvasWidth - 24, this.canvasHeight - 12, 24, 12);
      graphics.drawImage(this.menuFooter, this.canvasWidth - 24, this.canvasHeight - 12, 0);
    }
    else
    {
      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.drawImage(this.borderImage, 0, this.canvasHeight - this.borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.drawImage(this.borderImage, this.canvasWidth - this.borderImage.getWidth(), this.canvasHeight - this.borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(2, this.canvasHeight - 12, 24, 12);
      graphics.drawImage(this.menuFooter, 2, this.canvasHeight - 24, 0);
      graphics.setClip(this.canvasWidth - 24, this.canvasHeight - 12, 24, 12);
      graphics.drawImage(this.menuFooter, this.canvasWidth - 24, this.canvasHeight - 12, 0);
    }
    if (this.showBanner)
    {
      graphics.setClip(30, 30, 127, 34);
      graphics.drawImage(this.levelUpImage, 30, 30, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Draws result state 5. The game-over sprite slides down 1 px per tick from y 70 to 90 over the
   * first 20 ticks, counted by frameTick, which run() resets to 0 on entry. It then stays at 90
   * over the player's down pose.
   */
  private final void drawResult(Graphics graphics)
  {
    graphics.drawImage(this.stageBackground, 0, 0, 0);
    graphics.setClip(this.playerX, this.groundY + 20, 54, 115);
    graphics.drawImage(this.playerDownImage, this.playerX, this.groundY + 20, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(this.playerX + 40, this.groundY + 45, 8, 23);
    graphics.drawImage(this.hanImage, this.playerX + 40, this.groundY + 45, Graphics.TOP | Graphics.LEFT);
    if (this.frameTick < 20)
    {
      graphics.setClip((this.canvasWidth >> 1) - 60, 70 + this.frameTick, 118, 27);
      graphics.drawImage(this.gameOverImage, (this.canvasWidth >> 1) - 60, 70 + this.frameTick, 0);
    }
    else
    {
      graphics.setClip((this.canvasWidth >> 1) - 60, 90, 118, 27);
      graphics.drawImage(this.gameOverImage, (this.canvasWidth >> 1) - 60, 90, 0);
    }
    graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
    graphics.drawImage(this.borderImage, 0, this.canvasHeight - this.borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
    graphics.drawImage(this.borderImage, this.canvasWidth - this.borderImage.getWidth(), this.canvasHeight - this.borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.setClip(2, this.canvasHeight - 12, 24, 12);
    graphics.drawImage(this.menuFooter, 2, this.canvasHeight - 24, 0);
    graphics.setClip(this.canvasWidth - 24, this.canvasHeight - 12, 24, 12);
    graphics.drawImage(this.menuFooter, this.canvasWidth - 24, this.canvasHeight - 12, 0);
  }
  
  /**
   * Clears to black, then draws the screen for screenState. States with no case, such as 17 to 19,
   * show only the black fill. Several counters here, such as introTick, blinkTick and the scroll
   * values in the helpers, advance once per paint, not once per tick.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    switch (this.screenState)
    {
    case 0: 
      // The startup image shows for the first 24 paints, then the logo until run() leaves state 0
      // after 50 ticks.
      this.introTick += 1;
      if (this.introTick < 25) {
        graphics.drawImage(this.startupImage, (this.canvasWidth >> 1) - (this.startupImage.getWidth() >> 1), (this.canvasHeight >> 1) - (this.startupImage.getHeight() >> 1), 0);
      } else {
        graphics.drawImage(this.logoImage, (this.canvasWidth >> 1) - (this.logoImage.getWidth() >> 1), (this.canvasHeight >> 1) - (this.logoImage.getHeight() >> 1), 0);
      }
      break;
    case 1: 
      break;
    case 2: 
      // Returning to the menu rewinds the splash counter and the transition screen's walking
      // position.
      this.introTick = 0;
      this.scrollX = 0;
      drawMenu(graphics);
      break;
    case 3: 
      drawSongScreen(graphics);
      break;
    case 4: 
      drawGame(graphics);
      break;
    case 5: 
      drawResult(graphics);
      break;
    case 7: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setColor(13612347);
      graphics.setFont(smallFont);
      graphics.drawString("2,4,6,8或者方向", (this.canvasWidth >> 1) - 60, (this.canvasHeight >> 1) - 20, 0);
      graphics.drawString("键控制人物动作", (this.canvasWidth >> 1) - 60, this.canvasHeight >> 1, 0);
      graphics.drawString("在曲目选择中", (this.canvasWidth >> 1) - 60, (this.canvasHeight >> 1) + 20, 0);
      graphics.drawString("你可以购买其他歌曲", (this.canvasWidth >> 1) - 60, (this.canvasHeight >> 1) + 40, 0);
      
      graphics.drawString("返回", this.canvasWidth - 40, this.canvasHeight - 20, 0);
      break;
    case 8: 
      graphics.drawImage(this.heroImage, 0, 0, 0);
      // Row i of the score table sits at y 65 + 30i and is drawn with the same 9-px digit-strip
      // method as the in-game score, five digits per row.
      for (int i = 0; i < 5; i++)
      {
        graphics.setClip(-30 + this.centerX + 5, 65 + i * 30, 9, 12);
        graphics.drawImage(this.digitFont, -30 + this.centerX + 5 - scoreTable[i] % 100000 / 10000 * 9, 65 + i * 30, 0);
        graphics.setClip(-30 + this.centerX + 15, 65 + i * 30, 9, 12);
        graphics.drawImage(this.digitFont, -30 + this.centerX + 15 - scoreTable[i] % 10000 / 1000 * 9, 65 + i * 30, 0);
        graphics.setClip(-30 + this.centerX + 25, 65 + i * 30, 9, 12);
        graphics.drawImage(this.digitFont, -30 + this.centerX + 25 - scoreTable[i] % 1000 / 100 * 9, 65 + i * 30, 0);
        graphics.setClip(-30 + this.centerX + 35, 65 + i * 30, 9, 12);
        graphics.drawImage(this.digitFont, -30 + this.centerX + 35 - scoreTable[i] % 100 / 10 * 9, 65 + i * 30, 0);
        graphics.setClip(-30 + this.centerX + 45, 65 + i * 30, 9, 12);
        graphics.drawImage(this.digitFont, -30 + this.centerX + 45 - scoreTable[i] % 10 * 9, 65 + i * 30, 0);
      }
      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.drawImage(this.borderImage, this.canvasWidth - this.borderImage.getWidth(), this.canvasHeight - this.borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(this.canvasWidth - 24, this.canvasHeight - 12, 24, 12);
      graphics.drawImage(this.menuFooter, this.canvasWidth - 24, this.canvasHeight - 12, 0);
      break;
    case 9: 
      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.drawImage(this.borderImage, this.canvasWidth - this.borderImage.getWidth(), this.canvasHeight - this.borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(this.canvasWidth - 24, this.canvasHeight - 12, 24, 12);
      graphics.drawImage(this.menuFooter, this.canvasWidth - 24, this.canvasHeight - 12, 0);
      break;
    case 10: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setColor(13612347);
      graphics.setFont(smallFont);
      graphics.drawString("返回", this.canvasWidth - 40, this.canvasHeight - 30, 0);
      break;
    case 11: 
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setColor(-1);
      graphics.drawString("MUSIC:", (this.canvasWidth >> 1) - 20, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.TOP);
      if (this.musicEnabled) {
        graphics.drawString("ON", (this.canvasWidth >> 1) + 60, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.TOP);
      } else {
        graphics.drawString("OFF", (this.canvasWidth >> 1) + 60, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.TOP);
      }
      graphics.drawString("更改", 0, this.canvasHeight - 30, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("确认", this.canvasWidth - 40, this.canvasHeight - 30, Graphics.TOP | Graphics.LEFT);
      break;
    case 12: 
      graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(13612347);
      graphics.drawString("BEATIT", this.centerX >> 1, this.groundY - 40, 0);
      graphics.drawString("BILLIEJEAN", this.centerX >> 1, this.groundY, 0);
      graphics.drawString("SMOOTHCRIMINAL", this.centerX >> 1, this.groundY + 40, 0);
      graphics.drawString("确认选择该音乐", (this.canvasWidth >> 1) - graphics.getFont().stringWidth("BEATIT") - 15, this.canvasHeight - 30, Graphics.TOP | Graphics.LEFT);
      // blinkTick changes on each paint, so the cursor switches color every frame. It resets at
      // 100 to stay bounded.
      if (this.blinkTick < 100) {
        this.blinkTick += 1;
      }
      int color = this.blinkTick % 2 == 0 ? 16777215 : 16711680;
      if (this.blinkTick == 100) {
        this.blinkTick = 0;
      }
      graphics.setColor(color);
      // The cursor starts at cursorY, which is groundY - 40, the y of the first title. It moves 40
      // px per selectedItem, matching the 40-px spacing of the three titles.
      graphics.drawRect(this.cursorX, this.cursorY + this.selectedItem * 40, 102, 20);
      break;
    case 13: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setColor(13612347);
      graphics.setFont(smallFont);
      graphics.drawString("是否进入示例网站", (this.canvasWidth >> 1) - 60, (this.canvasHeight >> 1) - 40, 0);
      graphics.drawString("是", 10, this.canvasHeight - 20, 0);
      graphics.drawString("否", this.canvasWidth - 30, this.canvasHeight - 20, 0);
      break;
    case 74: 
      drawPurchaseScreen(graphics);
      break;
    case 76: 
      drawNoticeScreen(graphics);
      break;
    case 222: 
      drawWelcomeScreen(graphics);
      break;
    }
  }
  
  /**
   * Only prints the touch coordinates; no screen reacts to the pointer.
   */
  public final void pointerPressed(int x, int y)
  {
    System.out.println("x" + x);
    System.out.println("y" + y);
  }
  
  /**
   * Loads the images a state needs, skipping any that are already loaded. This lets run() call it
   * for state 2 on every splash tick at the cost of a few null checks. An exception stops the rest
   * of that group but keeps what loaded before it. States without a case do nothing, and the
   * result is always true.
   */
  private boolean loadImagesForState(int state)
  {
    switch (state)
    {
    case 0: 
      try
      {
        if (this.startupImage == null) {
          this.startupImage = Image.createImage("/startup.png");
        }
        if (this.logoImage == null) {
          this.logoImage = Image.createImage("/logo.png");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      break;
    case 2: 
      try
      {
        if (this.menuBackground == null) {
          this.menuBackground = Image.createImage("/menu.png");
        }
        if (this.menuFooter == null) {
          this.menuFooter = Image.createImage("/menu2.png");
        }
        if (this.menuItem3Image == null) {
          this.menuItem3Image = Image.createImage("/menu3.png");
        }
        if (this.menuItem4Image == null) {
          this.menuItem4Image = Image.createImage("/menu4.png");
        }
        if (this.menuItem5Image == null) {
          this.menuItem5Image = Image.createImage("/menu5.png");
        }
        if (this.heroImage == null) {
          this.heroImage = Image.createImage("/hero.png");
        }
        if (this.helpImage == null) {
          this.helpImage = Image.createImage("/help.png");
        }
        if (this.digitFont == null) {
          this.digitFont = Image.createImage("/fen.png");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      break;
    case 3: 
      try
      {
        if (this.backImage == null) {
          this.backImage = Image.createImage("/back2.png");
        }
        if (this.feetImage == null) {
          this.feetImage = Image.createImage("/feet.png");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      break;
    case 4: 
      try
      {
        // The game screens reuse menuFooter and digitFont, so they are loaded here too in case
        // releaseImages(2) dropped them.
        if (this.menuFooter == null) {
          this.menuFooter = Image.createImage("/menu2.png");
        }
        if (this.digitFont == null) {
          this.digitFont = Image.createImage("/fen.png");
        }
        if (this.stageBackground == null) {
          this.stageBackground = Image.createImage("/beijing.png");
        }
        if (this.playerImage == null) {
          this.playerImage = Image.createImage("/player.png");
        }
        if (this.playerHitImage == null) {
          this.playerHitImage = Image.createImage("/player1.png");
        }
        if (this.playerDownImage == null) {
          this.playerDownImage = Image.createImage("/player2.png");
        }
        if (this.npcImage1 == null) {
          this.npcImage1 = Image.createImage("/npc1.png");
        }
        if (this.npcImage2 == null) {
          this.npcImage2 = Image.createImage("/npc2.png");
        }
        if (this.hanImage == null) {
          this.hanImage = Image.createImage("/han.png");
        }
        if (this.gameOverImage == null) {
          this.gameOverImage = Image.createImage("/over1.png");
        }
        if (this.timeBarImage == null) {
          this.timeBarImage = Image.createImage("/time.png");
        }
        if (this.lifeImage == null) {
          this.lifeImage = Image.createImage("/life3.png");
        }
        if (this.scoreImage == null) {
          this.scoreImage = Image.createImage("/score.png");
        }
        if (this.goImage == null) {
          this.goImage = Image.createImage("/go.png");
        }
        if (this.levelUpImage == null) {
          this.levelUpImage = Image.createImage("/LevelUp.png");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      break;
    }
    return true;
  }
  
  /**
   * Drops the image references a state owns so the garbage collector can reclaim them, calling gc
   * before and after. Any image dropped here is reloaded by loadImagesForState when its state
   * comes back, since that method loads every image that is null.
   */
  private final void releaseImages(int state)
  {
    System.gc();
    switch (state)
    {
    case 0: 
      this.startupImage = null;
      this.logoImage = null;
      break;
    case 2: 
      this.menuBackground = null;
      this.menuFooter = null;
      this.menuItem3Image = null;
      
      this.heroImage = null;
      this.helpImage = null;
      this.digitFont = null;
      break;
    case 4: 
      this.menuFooter = null;
      this.digitFont = null;
      this.stageBackground = null;
      this.playerImage = null;
      this.playerHitImage = null;
      this.playerDownImage = null;
      this.npcImage1 = null;
      this.hanImage = null;
      this.gameOverImage = null;
      this.timeBarImage = null;
      this.lifeImage = null;
      this.scoreImage = null;
      this.goImage = null;
      break;
    }
    System.gc();
  }
  
  public final void keyReleased(int keyCode) {}
  
  /**
   * Handles a key for the current screenState. Game logic runs on the event thread here while
   * run() ticks on its own thread, and both change fields such as lives, noteIndex and
   * screenState.
   */
  public final void keyPressed(int keyCode)
  {
    switch (this.screenState)
    {
    case 0: 
      return;
    case 1: 
      return;
    case 2: 
      // A direction key only sets a flag. run() then scrolls the menu over 3 ticks and clears the
      // flag, and each flag blocks the other. The select key is ignored until the step finishes.
      if (((keyCode == -1) || (keyCode == KEY_NUM2)) && (!this.downPressed)) {
        this.upPressed = true;
      }
      if (((keyCode == -2) || (keyCode == KEY_NUM8)) && (!this.upPressed)) {
        this.downPressed = true;
      }
      if ((!this.upPressed) && (!this.downPressed)) {
        if ((keyCode == -5) || (keyCode == KEY_NUM5)) {
          switch (this.menuIndex)
          {
          case 0: 
            // Without a purchase, play is refused and state 18 runs the payment call on the next
            // tick of run().
            if (purchaseCount < 1)
            {
              this.screenState = 18;
            }
            else
            {
              this.screenState = 3;
              this.frameTick = 0;
              // The menu images are freed before the transition images load.
              releaseImages(2);
              loadImagesForState(3);
            }
            return;
          case 1: 
            this.screenState = 11;
            return;
          case 2: 
            this.screenState = 12;
            return;
          case 3: 
            this.screenState = 8;
            return;
          case 4: 
            this.screenState = 7;
            return;
          case 5: 
            this.screenState = 10;
            return;
          // Items 6 and 7 both go to state 17, where run() launches through GameLauncher and then
          // destroys this MIDlet.
          case 6: 
            this.screenState = 17;
            return;
          case 7: 
            this.screenState = 17;
          }
        }
      }
      break;
    case 3: 
      return;
    case 4: 
      // Outside phase 1, every direction key counts as a miss, since each match also requires
      // phase == 1. A wrong direction costs one life and blocks input until the next round.
      if (this.awaitingInput)
      {
        switch (keyCode)
        {
        // Each number key shares a case with the matching negative direction code. Up expects
        // direction 2, down 1, left 0 and right 3, and moveDir picks the matching 60-px player
        // frame.
        case -1: 
        case KEY_NUM2: 
          this.hitFlash = true;
          this.hitTick = this.tickCounter;
          this.moveDir = 2;
          if ((this.phase == 1) && (this.lanes[this.noteIndex][1] == 2))
          {
            this.laneHit[this.noteIndex] = true;
            this.noteIndex += 1;
          }
          else
          {
            this.awaitingInput = false;
            this.lives -= 1;
            this.missTick = this.frameTick;
          }
          break;
        case -2: 
        case KEY_NUM8: 
          this.hitFlash = true;
          this.hitTick = this.tickCounter;
          this.moveDir = 1;
          if ((this.phase == 1) && (this.lanes[this.noteIndex][1] == 1))
          {
            this.laneHit[this.noteIndex] = true;
            this.noteIndex += 1;
          }
          else
          {
            this.awaitingInput = false;
            this.lives -= 1;
            this.missTick = this.frameTick;
          }
          break;
        case -3: 
        case KEY_NUM4: 
          this.hitFlash = true;
          this.hitTick = this.tickCounter;
          this.moveDir = 0;
          if ((this.phase == 1) && (this.lanes[this.noteIndex][1] == 0))
          {
            this.laneHit[this.noteIndex] = true;
            this.noteIndex += 1;
          }
          else
          {
            this.awaitingInput = false;
            this.lives -= 1;
            this.missTick = this.frameTick;
          }
          break;
        case -4: 
        case KEY_NUM6: 
          this.hitFlash = true;
          this.hitTick = this.tickCounter;
          this.moveDir = 3;
          if ((this.phase == 1) && (this.lanes[this.noteIndex][1] == 3))
          {
            this.laneHit[this.noteIndex] = true;
            this.noteIndex += 1;
          }
          else
          {
            this.awaitingInput = false;
            this.lives -= 1;
            this.missTick = this.frameTick;
          }
          break;
        }
      }
      switch (keyCode)
      {
      // Soft key -6 toggles pause. The loop adds no time to elapsed while paused.
      case -6: 
        this.active = (!this.active);
        pauseMusic();
        if (this.active)
        {
          this.lastTime = System.currentTimeMillis();
          playMusic();
        }
        break;
      }
      // Abandoning play resets stage, score and lives, closes the Player so the next game can load
      // the chosen song, and preloads the menu images. It is ignored while paused.
      if ((this.canRestart) && (keyCode == -7) && (this.active))
      {
        this.stage = 1;
        this.score = 0;
        this.lives = 5;
        this.screenState = 2;
        releaseMusic();
        loadImagesForState(this.screenState);
        return;
      }
      break;
    case 5: 
      // Both soft keys return from the result screen with the same reset. The left one also zeroes
      // frameTick.
      if (keyCode == -6)
      {
        this.stage = 1;
        this.score = 0;
        this.lives = 5;
        this.frameTick = 0;
        this.screenState = 2;
        releaseMusic();
        loadImagesForState(this.screenState);
        releaseImages(5);
      }
      if (keyCode == -7)
      {
        this.stage = 1;
        this.score = 0;
        this.lives = 5;
        this.screenState = 2;
        releaseMusic();
        loadImagesForState(this.screenState);
        releaseImages(5);
        return;
      }
      break;
    case 7: 
      if (keyCode == -7)
      {
        this.screenState = 2;
        return;
      }
      break;
    case 8: 
      if (keyCode == -7) {
        this.screenState = 2;
      }
      break;
    case 9: 
      if (keyCode == -7)
      {
        this.stage = 1;
        this.score = 0;
        this.lives = 5;
        this.screenState = 2;
        releaseMusic();
        loadImagesForState(this.screenState);
        releaseImages(9);
        return;
      }
      break;
    case 10: 
      if (keyCode == -7) {
        this.screenState = 2;
      }
      break;
    case 11: 
      // Only flips the flag. Music already playing keeps playing until drawGame sees it off and
      // pauses it, and a disabled flag stops new starts in drawSongScreen.
      if (keyCode == -6)
      {
        this.musicEnabled = (!this.musicEnabled);
        return;
      }
      if (keyCode == -7)
      {
        this.screenState = 2;
        return;
      }
      break;
    case 12: 
      // Up and down move selectedItem by one. The checks after the if-chain wrap it within 0 to 2,
      // so up from 0 goes to 2 and down from 2 goes to 0.
      if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
        this.selectedItem += 1;
      }
      if ((keyCode == -1) || (keyCode == KEY_NUM2)) {
        this.selectedItem -= 1;
      } else {
        if ((keyCode == KEY_NUM5) || (keyCode == -5)) {
          // The choice is stored only in songIndex. It takes effect the next time drawSongScreen
          // has no Player and loads one.
          switch (this.selectedItem)
          {
          case 0: 
            this.songIndex = 0;
            this.screenState = 2;
            this.menuIndex = 0;
            break;
          case 1: 
            this.songIndex = 1;
            this.screenState = 2;
            this.menuIndex = 0;
            break;
          case 2: 
            this.songIndex = 2;
            this.screenState = 2;
            this.menuIndex = 0;
            break;
          }
        }
      }
      System.out.println("whichmusic" + this.songIndex);
      if (this.selectedItem > 2) {
        this.selectedItem = 0;
      }
      if (this.selectedItem < 0)
      {
        this.selectedItem = 2;
        return;
      }
      break;
    case 74: 
      // The left soft key does nothing here. The right one returns to the menu, and up and down
      // scroll the text one font line, with no bounds.
      switch (keyCode)
      {
      case -6: 
        return;
      case -7: 
        this.screenState = 2;
        break;
      case -1: 
        textOffset -= titleFont.getHeight();
        return;
      case -2: 
        textOffset += titleFont.getHeight();
        return;
      }
      break;
    case 76: 
      switch (keyCode)
      {
      case -6: 
        System.out.println("sssssssssssssssssssssss");
        System.out.println("fffffffffffffffffffffffff");
        return;
      case -7: 
        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        
        this.screenState = 2;
        break;
      case -1: 
        textOffset -= titleFont.getHeight();
        return;
      case -2: 
        textOffset += titleFont.getHeight();
      }
      break;
    }
  }
  
  /**
   * Game loop: each pass sleeps 100 ms, updates the current state, then requests a repaint.
   * frameTick counts ticks and is reset by state changes and wrapped past 10000; tickCounter is
   * never reset. Because paint runs after the state update, drawing always sees the state this
   * tick produced.
   */
  public final void run()
  {
    for (;;)
    {
      if (this.frameTick > 10000) {
        this.frameTick = 0;
      }
      this.frameTick += 1;
      this.tickCounter += 1;
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      switch (this.screenState)
      {
      // The splash lasts 50 ticks, about 5 seconds, while the menu images load in the background.
      // The splash images are then freed.
      case 0: 
        loadImagesForState(2);
        if (this.frameTick > 50)
        {
          this.screenState = 2;
          releaseImages(0);
        }
        break;
      case 2: 
        // Each tick moves scrollOffset 5 px. A step finishes when its absolute value reaches a
        // multiple of 15, so after 3 ticks. For example, going up from 0 passes -5 and -10, and at
        // -15 menuIndex rises by one and wraps from 7 to 0.
        if (this.upPressed)
        {
          this.scrollOffset -= 5;
          if (this.scrollOffset == -150) {
            this.scrollOffset = 0;
          }
          if (Math.abs(this.scrollOffset) % 15 == 0)
          {
            this.menuIndex += 1;
            if (this.menuIndex > 7) {
              this.menuIndex = 0;
            }
            this.upPressed = false;
          }
        }
        if (this.downPressed)
        {
          this.scrollOffset += 5;
          if (this.scrollOffset == 75) {
            this.scrollOffset = 0;
          }
          if (Math.abs(this.scrollOffset) % 15 == 0)
          {
            this.menuIndex -= 1;
            if (this.menuIndex < 0) {
              this.menuIndex = 7;
            }
            this.downPressed = false;
          }
        }
        break;
      case 3: 
        // This runs on every tick while the transition screen shows. It sets the round size key,
        // the stage length in rounds, and beatDivisor for the coming stage. roundsTotal remembers
        // the start value so drawGame and run can tell when the intro is still running.
        switch (this.stage)
        {
        case 1: 
          this.levelKey = 2;
          this.bonusNotes = 2;
          this.beatDivisor = 1;
          this.roundsLeft = 50;
          this.roundsTotal = this.roundsLeft;
          
          break;
        case 2: 
          this.levelKey = 5;
          this.beatDivisor = 1;
          this.roundsLeft = 55;
          this.roundsTotal = this.roundsLeft;
          
          break;
        case 3: 
          this.levelKey = 8;
          this.beatDivisor = 1;
          this.roundsLeft = 21;
          this.roundsTotal = this.roundsLeft;
          
          break;
        case 4: 
          this.levelKey = 5;
          this.beatDivisor = 1;
          this.roundsLeft = 26;
          this.roundsTotal = this.roundsLeft;
          
          break;
        case 5: 
          this.levelKey = 4;
          this.bonusNotes = 4;
          this.beatDivisor = 1;
          this.roundsLeft = 31;
          this.roundsTotal = this.roundsLeft;
          
          break;
        }
        break;
      case 4: 
        this.now = System.currentTimeMillis();
        // Adds the real time since the last tick plus 20 ms, so a round's timers run a little
        // faster than the wall clock. Nothing is added while paused or hidden (active false).
        if (this.active) {
          this.elapsed += (int)(this.now - this.lastTime) + 20;
        }
        this.lastTime = this.now;
        // With no lives left the game stops the music, resets frameTick for drawResult's slide,
        // and turns music off. musicEnabled stays off after the return to the menu until the music
        // option is toggled.
        if (this.lives == 0)
        {
          pauseMusic();
          this.screenState = 5;
          this.frameTick = 0;
          this.musicEnabled = false;
          // As at the stage-5 finish, the result screen's ticks store the score once.
          this.scoresPending = true;
        }
        // Round logic runs only after the intro. In phase 0 the notes are revealed by paint. When
        // noteProgress reaches noteCount, phase 1 starts with a fresh 2000-ms input window. When
        // the window ends, a fully hit row requests the next round, and a partly hit one costs a
        // life.
        if (this.roundsLeft != this.roundsTotal) {
          if (this.awaitingInput)
          {
            if (this.noteProgress >= this.noteCount)
            {
              this.noteProgress = 0;
              if (this.phase == 0)
              {
                this.phase += 1;
                this.elapsed = 0;
                this.lastTime = System.currentTimeMillis();
              }
            }
            if (this.phase == 1)
            {
              if ((this.noteIndex == this.noteCount) && 
                (this.elapsed * 2 > 4000)) {
                this.spawnPending = true;
              }
              if ((this.noteIndex < this.noteCount) && (this.elapsed * 2 > 4000))
              {
                this.awaitingInput = false;
                this.lives -= 1;
                this.missTick = this.frameTick;
              }
            }
          }
          else if (this.missTick + 15 == this.frameTick)
          {
            this.spawnPending = true;
          }
        }
        // While roundsLeft still equals roundsTotal, the stage is in its intro. The first decrement
        // after 8000 ms ends the intro and lets rounds spawn.
        if (this.roundsLeft == this.roundsTotal)
        {
          if (this.elapsed > 8000)
          {
            this.roundsLeft -= 1;
            this.elapsed = 0;
          }
        }
        else if (this.spawnPending)
        {
          this.spawnPending = false;
          this.phase = 0;
          this.noteProgress = 0;
          this.activeNotes = 0;
          clearLaneHits();
          this.frameTick = 3;
          this.awaitingInput = true;
          this.noteCount = (randomInt(this.levelKey) + this.bonusNotes);
          this.noteIndex = 0;
          initNotes(this.noteCount, 40);
          // The stage ends once roundsLeft reaches 0 and more than 6000 ms have passed.
          this.roundsLeft -= 1;
        }
        if (this.hitFlash)
        {
          // The hit pose lasts 3 ticks. tickCounter is used because frameTick is reset at each
          // spawn and could skip the match.
          if (this.hitTick + 3 == this.tickCounter) {
            this.hitFlash = false;
          }
        }
        // Every note of the round was hit. The score depends on the round size: 2 notes give 5, 6
        // give 25, and other counts add nothing. The lanes marked 8 below show that the round has
        // been scored, so it scores once and not on each tick until the next round.
        if ((this.noteIndex == this.noteCount) && (this.awaitingInput) && (this.lanes[0][1] != 8))
        {
          switch (this.noteCount)
          {
          case 2: 
            this.score += 5;
            break;
          case 3: 
            this.score += 10;
            break;
          case 4: 
            this.score += 15;
            break;
          case 5: 
            this.score += 20;
            break;
          case 6: 
            this.score += 25;
          }
          for (int i = 0; i < this.noteCount; i++) {
            this.lanes[i][1] = 8;
          }
        }
        // Stages 1 to 4 end the same way, 6000 ms after the last round spawns: they load the
        // transition images, advance the stage and restart the walk. Stage 5 instead goes to the
        // finished screen 9 and flags the score for saving. The Player is not released between
        // stages.
        switch (this.stage)
        {
        case 1: 
          if ((this.roundsLeft <= 0) && (this.elapsed > 6000))
          {
            loadImagesForState(3);
            this.screenState = 3;
            this.frameTick = 0;
            this.stage += 1;
            this.scrollX = 0;
          }
          break;
        case 2: 
          if ((this.roundsLeft <= 0) && (this.elapsed > 6000))
          {
            loadImagesForState(3);
            this.screenState = 3;
            this.frameTick = 0;
            this.stage += 1;
            this.scrollX = 0;
          }
          break;
        case 3: 
          if ((this.roundsLeft <= 0) && (this.elapsed > 6000))
          {
            loadImagesForState(3);
            this.screenState = 3;
            this.frameTick = 0;
            this.stage += 1;
            this.scrollX = 0;
          }
          break;
        case 4: 
          if ((this.roundsLeft <= 0) && (this.elapsed > 6000))
          {
            loadImagesForState(3);
            this.screenState = 3;
            this.frameTick = 0;
            this.stage += 1;
            this.scrollX = 0;
          }
          break;
        case 5: 
          if ((this.roundsLeft <= 0) && (this.elapsed > 6000))
          {
            loadImagesForState(9);
            this.screenState = 9;
            this.scoresPending = true;
          }
          break;
        }
        break;
      case 5: 
        // The flag is flipped after the save and reload, so the score is stored once and not on
        // every tick of the result screen.
        if (this.scoresPending)
        {
          saveScores(this.score);
          loadScores();
          this.scoresPending = (!this.scoresPending);
        }
        break;
      case 9: 
        if (this.scoresPending)
        {
          saveScores(this.score);
          loadScores();
          this.scoresPending = (!this.scoresPending);
        }
        break;
      case 17: 
        // Hands the midlet, this canvas, the text arguments, the canvas size and the two soft-key
        // codes to GameLauncher.launch, then destroys this MIDlet.
        GameLauncher.launch(this.midlet, this, "YOUR_APP_ID", "[MJ舞步]", "10", this.canvasWidth, this.canvasHeight, -6, -7);
        this.midlet.destroyApp(true);
        break;
      case 18: 
        // PaymentManager.purchase runs inside the tick, so no further tick or repaint happens
        // until it returns. On success the purchase is recorded and purchaseCount is persisted.
        // Either way the game returns to the menu.
        boolean paid = PaymentManager.purchase(this.midlet, this, "买MJ舞步，需要600拉币（6元RMB），是否支付？", "YOUR_APP_ID", "3", "3", 600, false);
        if (paid)
        {
          PaymentManager.recordPurchase("3", 0);
          purchaseCount += 1;
          saveProgress();
        }
        this.screenState = 2;
        break;
      case 19: 
        GameLauncher.launch(this.midlet, this, "test", "[测试样例]", "10", this.canvasWidth, this.canvasHeight, -6, -7);
        // Like state 17, but with test arguments, and it ends with notifyDestroyed.
        this.midlet.notifyDestroyed();
      }
      repaint();
    }
  }
  
  /**
   * Fills the first count rows of lanes. For example, direction 3 at base 40 gives a source x of
   * 40 - 60 = -20, which puts the fourth 20-px cell of the note strip under the slot's clip.
   */
  private final void initNotes(int count, int baseX)
  {
    for (int i = 0; i < count; i++)
    {
      this.lanes[i][0] = baseX;
      this.lanes[i][1] = randomInt(4);
      this.lanes[i][2] = (this.lanes[i][0] - 20 * this.lanes[i][1]);
    }
  }
  
  private final void revealNotes(Graphics graphics, int offsetX)
  {
    // Every stage sets beatDivisor to 1, so this test always passes. On each paint, the current
    // reveal slot is mapped to row noteProgress, and both counters step forward on ticks where
    // frameTick % 3 == 2.
    if (this.frameTick / 3 % this.beatDivisor == 0)
    {
      graphics.setClip(this.lanes[this.noteProgress][0] + offsetX - 3, this.groundY - 35, 20, 20);
      this.hitLanes[this.activeNotes] = this.noteProgress;
      if (this.frameTick % 3 == 2)
      {
        this.noteProgress += 1;
        this.activeNotes += 1;
      }
    }
  }
  
  private int randomInt(int bound)
  {
    // The remainder lies between -(bound - 1) and bound - 1, so its absolute value is in 0 to
    // bound - 1 even for Integer.MIN_VALUE. bound must be positive, or % throws an
    // ArithmeticException.
    return Math.abs(this.random.nextInt() % bound);
  }
  
  /**
   * Copies up to five records of "op" into scoreTable[0..4]. An enumeration with no comparator has
   * no defined order in MIDP, so the slots need not be sorted. Failures are swallowed and leave
   * the old values. The store is created on first use.
   */
  private void loadScores()
  {
    try
    {
      this.scoreStore = openStore("op");
      RecordEnumeration records = this.scoreStore.enumerateRecords(null, null, false);
      int count = records.numRecords();
      if (count > 5) {
        count = 5;
      }
      for (int j = 0; j < count; j++)
      {
        byte[] data = records.nextRecord();
        parseScore(data, j);
      }
      this.scoreStore.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Decodes one 4-byte big-endian int from a record into scoreTable[index]. A short or bad record
   * leaves that slot unchanged.
   */
  private static void parseScore(byte[] data, int index)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(byteStream);
      scoreTable[index] = dataStream.readInt();
      dataStream.close();
      byteStream.close();
    }
    catch (Exception e) {}
  }
  
  // Inserts the new score, keeps the five best in descending order and rewrites the store
  private void saveScores(int newScore)
  {
    try
    {
      // Slot 5 holds the new score so that six candidates compete. Each of the five passes takes
      // the largest remaining value, keeping the lowest index on ties, and marks it -1. For
      // example, [50,40,30,20,10] with a new 35 yields [50,40,35,30,20].
      scoreTable[5] = newScore;
      for (int j = 0; j < 5; j++)
      {
        int best = 0;
        int bestScore = scoreTable[0];
        for (int m = 0; m < 6; m++) {
          if (bestScore < scoreTable[m])
          {
            best = m;
            bestScore = scoreTable[m];
          }
        }
        this.topScores[j] = scoreTable[best];
        scoreTable[best] = -1;
      }
      // The store is deleted and rebuilt so it holds exactly the five kept scores. They are
      // written from index 4 down to 0, and scoreTable[0..4] is restored from topScores along the
      // way.
      deleteStore("op");
      this.scoreStore = openStore("op");
      for (int j = 4; j >= 0; j--)
      {
        scoreTable[j] = this.topScores[j];
        byte[] data = serializeScore(j);
        this.scoreStore.addRecord(data, 0, data.length);
      }
      this.scoreStore.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Encodes scoreTable[index] as a 4-byte big-endian int record. It returns null if the stream
   * write fails.
   */
  private static byte[] serializeScore(int index)
  {
    byte[] data = null;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      dataStream.writeInt(scoreTable[index]);
      data = byteStream.toByteArray();
      dataStream.close();
      byteStream.close();
    }
    catch (Exception e) {}
    return data;
  }
  
  /**
   * Returns null for names longer than the 32 characters MIDP allows, or when opening or creating
   * the store throws.
   */
  private static RecordStore openStore(String name)
  {
    RecordStore store = null;
    if (name.length() > 32) {
      return null;
    }
    try
    {
      store = RecordStore.openRecordStore(name, true);
    }
    catch (Exception e) {}
    return store;
  }
  
  /**
   * Reports false for an over-long name or when the delete throws, for example when the store is
   * missing or still open.
   */
  private static boolean deleteStore(String name)
  {
    if (name.length() > 32) {
      return false;
    }
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }
  
  /**
   * Creates a MIDI Player from a resource and realizes and prefetches it, so the later start()
   * does not wait for loading. The stream is closed only after prefetch. A failure is logged, and
   * music may be left null.
   */
  private void loadMusic(String path)
  {
    try
    {
      InputStream input = getClass().getResourceAsStream(path);
      this.music = Manager.createPlayer(input, "audio/midi");
      this.music.realize();
      this.music.prefetch();
      input.close();
    }
    catch (Exception e)
    {
      System.out.println("sound create fail");
    }
  }
  
  private void playMusic()
  {
    if (this.music == null) {
      return;
    }
    // start() is called only when the Player is not already playing. pauseMusic mirrors this, and
    // since stop() keeps the position, the next start resumes where it left off.
    if (this.music.getState() != Player.STARTED) {
      try
      {
        this.music.start();
      }
      catch (MediaException e) {}
    }
  }
  
  private void pauseMusic()
  {
    if (this.music == null) {
      return;
    }
    if (this.music.getState() == Player.STARTED) {
      try
      {
        this.music.stop();
      }
      catch (MediaException e) {}
    }
  }
  
  /**
   * Closes the Player and clears the field, so the next transition screen loads a fresh one for
   * the current songIndex.
   */
  private void releaseMusic()
  {
    if (this.music == null) {
      return;
    }
    try
    {
      this.music.close();
      this.music = null;
      System.gc();
    }
    catch (Exception e) {}
  }
  
  /**
   * Resets all 20 hit flags, so no highlight carries over from the previous round's notes.
   */
  private void clearLaneHits()
  {
    for (int i = 0; i < this.laneHit.length; i++) {
      this.laneHit[i] = false;
    }
  }
  
  /**
   * Set by the constructor and used by the payment, launch and exit paths in run().
   */
  private Midlet midlet = null;
  private Thread gameThread = null;
  /**
   * Current screen. Values used here are 0 splash, 2 menu, 3 stage transition, 4 play, 5 result, 7
   * to 13 menu screens, 17 to 19 the launch and payment actions in run(), and 74, 76 and 222 the
   * text screens.
   */
  private int screenState = 0;
  private int menuIndex = 0;
  /**
   * False while hidden or paused. run() then adds nothing to elapsed, and drawGame shows the other
   * left soft-key label.
   */
  private boolean active = true;
  private RecordStore scoreStore;
  private Random random = new Random();
  private int frameTick = 0;
  private int tickCounter = 0;
  private int canvasWidth = 176;
  private int canvasHeight = 208;
  private int centerX = this.canvasWidth >> 1;
  private int groundY = (this.canvasHeight >> 1) - 15;
  private int[][] lanes = new int[20][3];
  private int playerX = this.canvasWidth - 102;
  private boolean musicEnabled = true;
  private int lives = 5;
  /**
   * 0 while paint reveals the round's notes, 1 during the input window.
   */
  private int phase = 1;
  private boolean spawnPending = true;
  private boolean hitFlash = false;
  private int moveDir = 0;
  private int noteCount;
  /**
   * Index of the next note the player must match. It equals noteCount once the whole row is hit.
   */
  private int noteIndex;
  /**
   * True while keys are judged. It becomes false after a miss until the next round spawns.
   */
  private boolean awaitingInput;
  private long lastTime;
  private long now;
  /**
   * Milliseconds counted by run() in state 4, including 20 ms extra per tick. It is reset at the
   * end of the intro and at the start of each input window.
   */
  private int elapsed;
  private int score = 0;
  private int hitTick;
  private int missTick;
  private int stage = 1;
  /**
   * Bound passed to randomInt when a round's note count is chosen, with bonusNotes added to the
   * result.
   */
  private int levelKey;
  /**
   * Rounds still to spawn in the stage. It equals roundsTotal only during the stage intro.
   */
  private int roundsLeft;
  private int roundsTotal;
  private int bonusNotes = 2;
  private int beatDivisor;
  private int scrollOffset = 0;
  /**
   * Set when a game ends, and cleared by run() once the score has been saved.
   */
  private boolean scoresPending;
  private boolean upPressed = false;
  private boolean downPressed = false;
  public int scrollX;
  /**
   * Song chosen on the song-select screen, 0 to 2, read only when drawSongScreen has no Player.
   */
  public byte songIndex;
  public int animTick;
  public boolean showBanner;
  public int laneOffset;
  /**
   * Cursor row on the song-select screen, kept within 0 to 2 by keyPressed.
   */
  public int selectedItem;
  public int cursorX = 40;
  public int cursorY = this.groundY - 40;
  public int blinkTick = 0;
  public int introTick = 0;
  private Image logoImage = null;
  private Image startupImage = null;
  private Image menuBackground = null;
  private Image menuFooter = null;
  private Image menuItem3Image = null;
  
  private Image menuItem4Image = null;
  private Image menuItem5Image = null;
  private Image heroImage = null;
  private Image helpImage = null;
  private Image digitFont = null;
  private Image stageBackground = null;
  private Image playerImage = null;
  private Image playerHitImage = null;
  
  private Image playerDownImage = null;
  private Image npcImage1 = null;
  private Image npcImage2 = null;
  private Image hanImage = null;
  private Image gameOverImage = null;
  private Image backImage;
  private Image borderImage;
  private Image timeBarImage = null;
  private Image lifeImage = null;
  private Image scoreImage = null;
  private Image goImage = null;
  private Image feetImage;
  private Image levelUpImage = null;
  private int noteProgress = 0;
  /**
   * hitLanes maps each revealed slot to its row in lanes. laneHit marks, by note index, the notes
   * already matched in the current round.
   */
  private int[] hitLanes;
  private boolean[] laneHit;
  private int activeNotes = 0;
  /**
   * Scratch space where saveScores collects the five best scores in descending order before
   * writing them back.
   */
  private int[] topScores = new int[5];
  /**
   * Slots 0 to 4 hold the stored top scores shown on screen 8. Slot 5 holds the new score only
   * while saveScores ranks it.
   */
  private static int[] scoreTable = new int[6];
  /**
   * The single Player shared by all stages. It is created by loadMusic, paused and resumed by
   * hide, show and pause events, and closed by releaseMusic.
   */
  public Player music;
}
