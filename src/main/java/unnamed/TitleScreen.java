/*
 * Runs the game's title sequence on a full-screen canvas: a logo animation, a blinking prompt,
 * then a five-entry menu that starts a new game, loads a saved one, opens settings, opens a web
 * page or quits. The constructor reads screen settings, sizes the layout and builds the title
 * sprites. run() then drives the screens in order on a worker thread. Starting or loading a game
 * fills saveData from the record store, frees the title sprites and hands the canvas, graphics,
 * cursor sprite and line buffer to a Session. When that session returns, the sprites are rebuilt
 * and the menu continues. Static screen sizes and offsets are shared with the rest of the game
 * through this class.
 */
package unnamed;

import com.belritro.j2me.Convert_Keycode_Canvas;

import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TitleScreen extends Convert_Keycode_Canvas implements Runnable {
   /**
    * Replaced in the constructor after full-screen mode is set; every draw call here uses this
    * field.
    */
   public Graphics graphics = this.getGraphics();
   public Sprite titleSprite;
   public Sprite selectSprite;
   public Sprite textSprite;
   public Sprite stateSprite;
   public Sprite pushAnyKeySprite;
   public Sprite goldSprite;
   public LayerManager layerManager;
   /**
    * Defaults to the 176x200 layout; readScreenConfig overwrites both sizes when the settings
    * resource exists.
    */
   public static int screenWidth = 176;
   public static int screenHeight = 200;
   public static int clipWidth;
   public static int clipHeight;
   /**
    * One int per screen row; it is filled by Renderer and passed on to each Session, so it is kept
    * when other resources are released.
    */
   public int[] lineBuffer;
   public static int layoutMode;
   public static int charWidth;
   public static int lineHeight;
   /**
    * Toggles on each updateCursor call and picks the direction of the cursor's one-pixel jiggle.
    */
   public boolean stateFlip;
   /**
    * Selected menu row, kept in 0..4 by wrap-around in handleMenuInput.
    */
   public int menuIndex = 0;
   /**
    * Selects one of the soft-key remappings in getKeyStates; it comes from the settings resource
    * and stays 0 without it.
    */
   public byte keyMapType;
   /**
    * Last raw key code from a press or repeat event; getKeyStates consumes it once.
    */
   public int pendingKey;
   /**
    * Parallel per-particle arrays, all of length particleCount, drawn with the single goldSprite.
    */
   public float[] particleSpeedY;
   public int[] particleSpeedX;
   public int[] particleX;
   public int[] particleY;
   public int[] particleFrames;
   public int[] particleTransforms;
   public boolean running = true;
   public int particleCount;
   public static Image backgroundImage;
   /**
    * Centres the fixed 176x200 design inside the configured screen size; see computeOffsets.
    */
   public static int offsetX;
   public static int offsetY;
   public boolean useMediumFont;
   public SaveData saveData;
   public RecordManager recordManager;

   /**
    * Order matters: the settings must be read before initLayers, because sprite positions, offsets
    * and the line buffer all depend on screenWidth and screenHeight.
    */
   public TitleScreen() {
      super(true);
      this.setFullScreenMode(true);
      // Full-screen mode gives the canvas a new off-screen buffer: draw on that one
      this.graphics = this.getGraphics();
      this.readScreenConfig();
      Display.getDisplay(RPGMIDlet.midlet).setCurrent(this);
      this.initLayers();
   }

   /**
    * Also called again after each game session, because releaseResources nulls the sprites and
    * particle arrays.
    */
   private void initLayers() {
      this.initGraphics();
      this.computeOffsets();
      this.lineBuffer = new int[screenHeight];
      this.particleCount = 15;
      // Only the first call creates this manager, so loadFlags reads through the same instance
      // after later rebuilds.
      if (this.recordManager == null) {
         this.recordManager = new RecordManager(this, this.graphics);
      }

      this.titleSprite = createSprite("/images/title/title.png", 1, 1);
      this.titleSprite.setPosition((screenWidth - this.titleSprite.getWidth()) / 2, (screenHeight - this.titleSprite.getHeight()) / 2);
      this.selectSprite = createSprite("/images/title/select.png", 1, 1);
      // The menu is anchored at a fixed point in the 176x200 design, shifted by the centring
      // offsets.
      this.selectSprite.setPosition(132 + offsetX, 141 + offsetY);
      this.textSprite = createSprite("/images/title/text.png", 5, 1);
      this.stateSprite = createSprite("/images/title/state.png", 1, 1);
      this.pushAnyKeySprite = createSprite("/images/title/pushanykey.png", 1, 1);
      this.pushAnyKeySprite.setPosition((screenWidth - this.pushAnyKeySprite.getWidth()) / 2, screenHeight - this.pushAnyKeySprite.getHeight());
      this.pushAnyKeySprite.setVisible(false);
      this.goldSprite = createSprite("/images/title/gold.png", 5, 1);
      this.initParticles(this.particleCount);
      // LayerManager paints index 0 on top, so the prompt is drawn over the cursor, text and menu,
      // and the title image lies at the bottom.
      this.layerManager = new LayerManager();
      this.layerManager.setViewWindow(0, 0, screenWidth, screenHeight);
      this.layerManager.append(this.pushAnyKeySprite);
      this.layerManager.append(this.stateSprite);
      this.layerManager.append(this.textSprite);
      this.layerManager.append(this.selectSprite);
      this.layerManager.append(this.titleSprite);
   }

   /**
    * A locked build skips the title and goes straight into a new game, then quits when that
    * session returns.
    */
   public final void run() {
      if (SaveData.isLocked) {
         this.startNewGame();
         exitGame();
      } else {
         this.playLogo();
         this.titleLoop();
         this.menuLoop();
      }
   }

   /**
    * The font choice comes from the settings resource, so readScreenConfig must run before this.
    */
   private void initGraphics() {
      clipWidth = this.getWidth();
      clipHeight = this.getHeight();
      layoutMode = 3;
      this.graphics.setClip(0, 0, clipWidth, clipHeight);
      Font font = this.useMediumFont ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM) : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.graphics.setFont(font);
      lineHeight = 17;
      // Measured on a full-width digit so that layout code can step by one wide character.
      charWidth = font.charWidth(GameText.fullWidthZero);
   }

   /**
    * Example: a 240x320 screen gives offsetX = (240-176)/2 = 32 and offsetY = (320-200)/2 = 60;
    * the default size gives zero for both.
    */
   private static void computeOffsets() {
      offsetX = (screenWidth - 176) / 2;
      offsetY = (screenHeight - 200) / 2;
   }

   /**
    * Shows the 19 frames at 100 ms each, then holds for one second, so the logo takes about 2.9
    * seconds before the music is stopped.
    */
   private void playLogo() {
      SoundManager.play("logo.mid", 1);
      Sprite sprite = createSprite("/images/title/e7play.png", 19, 1);
      sprite.setPosition((screenWidth - sprite.getWidth()) / 2, (screenHeight - sprite.getHeight()) / 2);

      for(int i = 0; i < 19; ++i) {
         sprite.paint(this.graphics);
         this.flushGraphics();
         sprite.nextFrame();
         sleep(100);
      }

      sleep(1000);
      SoundManager.setMusic(false, 0);
   }

   /**
    * Shows the prompt screen and returns on the first key state other than zero; only the prompt
    * layer is visible here.
    */
   private void titleLoop() {
      System.out.println(this.getWidth() + " " + this.getHeight());

      this.showIntroFade();
      // Waits for keys still held from the logo, so a held key does not skip the prompt at once.
      waitKeysReleased(this);
      SoundManager.play("2205001.mid", -1);
      this.pushAnyKeySprite.setVisible(true);
      this.selectSprite.setVisible(false);
      this.textSprite.setVisible(false);
      this.stateSprite.setVisible(false);

      int blinkTimer = 0;
      while(this.getKeyStates() == 0) {
         this.graphics.setColor(0, 0, 0);
         this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.layerManager.paint(this.graphics, 0, 0);
         // Each 200 ms frame adds 200: frames 1 to 4 give 200..800 and keep the prompt visible,
         // frame 5 reaches 1000, hides it and resets, so it blinks off one frame in five. The
         // change shows on the next paint.
         blinkTimer += 200;
         if (blinkTimer >= 1000) {
            this.pushAnyKeySprite.setVisible(false);
            blinkTimer = 0;
         } else {
            this.pushAnyKeySprite.setVisible(true);
         }

         // Particles are drawn after the layers, so they appear over the title art.
         this.updateParticles(0, 0, 176, 200, this.particleCount, offsetX, offsetY);
         drawBackground(this.graphics);
         if (SaveData.unsellable) {
            this.graphics.setColor(255, 0, 0);
            this.graphics.drawString("這是不能賣的版本", 0, screenHeight / 2, 0);
         }

         this.flushGraphics();
         sleep(200);
      }
   }

   /**
    * Runs the menu until running is false, redrawing every 200 ms and reading one key per frame
    * after the frame is shown.
    */
   private void menuLoop() {
      waitKeysReleased(this);
      this.pushAnyKeySprite.setVisible(false);
      this.selectSprite.setVisible(true);
      this.textSprite.setVisible(true);
      this.stateSprite.setVisible(true);
      this.updateCursor();

      while(this.running) {
         this.graphics.setColor(0, 0, 0);
         this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.layerManager.paint(this.graphics, 0, 0);
         this.updateParticles(0, 0, 176, 200, this.particleCount, offsetX, offsetY);
         drawBackground(this.graphics);
         if (SaveData.unsellable) {
            this.graphics.setColor(255, 0, 0);
            this.graphics.drawString("這是不能賣的版本", 0, screenHeight / 2, 0);
         }

         this.flushGraphics();
         this.handleMenuInput();
         sleep(200);
      }

   }

   /**
    * Compares the whole key state for equality, so only a single key held alone moves or selects;
    * -6 is one of the remapped soft-key codes. Example: UP on row 0 gives -1, which wraps to row
    * 4.
    */
   private void handleMenuInput() {
      int keyStates;
      if ((keyStates = this.getKeyStates()) == UP_PRESSED) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 4;
         }
      } else if (keyStates == DOWN_PRESSED) {
         ++this.menuIndex;
         if (this.menuIndex > 4) {
            this.menuIndex = 0;
         }
      } else if (keyStates == FIRE_PRESSED || keyStates == -6) {
         this.activateMenuItem();
      }

      // Runs every frame, even without input, which is what keeps the cursor jiggling.
      this.updateCursor();
   }

   private void activateMenuItem() {
      switch(this.menuIndex) {
         case 0:
            this.startNewGame();
            break;
         case 1:
            this.loadGame();
            break;
         case 2:
            this.openSettings();
            break;
         case 3:
            // An empty address makes openUrl fall back to its built-in default.
            openUrl("");
            break;
         case 4:
            exitGame();
      }

   }

   /**
    * Row n is placed 12*n pixels below the select image. Example: row 2 puts the text at
    * select.y+24 and the cursor stateSprite's width plus 2 pixels left of the select image. The
    * position is reset before the jiggle, so the offset alternates between +1 and -1 and never
    * drifts.
    */
   private void updateCursor() {
      this.textSprite.setVisible(true);
      switch(this.menuIndex) {
         case 0:
            this.textSprite.setFrame(0);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY());
            this.textSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY());
            break;
         case 1:
            this.textSprite.setFrame(1);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY() + 12);
            this.textSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + 12);
            break;
         case 2:
            this.textSprite.setFrame(2);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY() + 24);
            this.textSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + 24);
            break;
         case 3:
            this.textSprite.setFrame(3);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY() + 36);
            this.textSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + 36);
            break;
         case 4:
            this.textSprite.setFrame(4);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY() + 48);
            this.textSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + 48);
      }

      // Jiggle the cursor one pixel left and right on each update
      if (this.stateFlip) {
         this.stateFlip = false;
         this.stateSprite.move(1, 0);
      } else {
         this.stateFlip = true;
         this.stateSprite.move(-1, 0);
      }

   }

   /**
    * Builds a fresh save and checks that it can be stored, quitting if not. It may then import a
    * saved record and play only if every step succeeded. After the session it rebuilds the title
    * and shows the fade again.
    */
   private void startNewGame() {
      this.resetSave();
      Image image = loadImage("/images/title/saveupdata.png");
      RecordManager manager = new RecordManager(this, this.graphics);
      boolean proceed = true;
      // If the empty save cannot be checked, the memory message is shown and the game quits
      // without playing.
      if (!manager.checkSave(this.saveData, this.serializeSave())) {
         this.drawMessage(image, GameText.getMemoryInsufficient());
         exitGame();
         return;
      }

      // With continuation allowed, an existing save must pass verifySave; with no save, loadSlot
      // must succeed. On either success the bytes are written back; on failure a message is shown
      // and play is skipped.
      if (SaveData.continueAllowed) {
         if (manager.hasSave()) {
            if (manager.verifySave(manager.readSave(), false)) {
               this.drawMessage(image, GameText.getReadSuccess());
               manager.writeSave(manager.getBytes());
            } else {
               this.drawMessage(image, GameText.getReadFailure());
               proceed = false;
            }
         } else if (manager.loadSlot(true)) {
            manager.writeSave(manager.getBytes());
         } else {
            this.drawMessage(image, GameText.getCannotReadLastRecord());
            this.drawMessage(image, GameText.getReadErrorReasons());
            proceed = false;
         }
      }

      if (proceed) {
         this.releaseResources();
         SoundManager.setMusic(false, 0);
         // The session is built before loadFlags, so the flags are applied to the same saveData
         // object the session already holds.
         Session session = new Session(this, this.graphics, this.stateSprite, this.lineBuffer, this.saveData);
         this.loadFlags();
         if (!SaveData.isLocked) {
            Renderer.setBackground("/images/title/story.png");
            // The story screen and fade run only when the build is not locked; a locked build goes
            // straight into play.
            Renderer.fade(10, 587202560);
         }

         session.play();
         // After play returns, the session reference is cleared and the sprites freed earlier are
         // rebuilt.
         Session.current = null;
         this.initLayers();
         SoundManager.setMusic(false, 0);
         SoundManager.play("2205001.mid", -1);
         this.showIntroFade();
      }

   }

   /**
    * Opens the record store and restores every saved record into a fresh saveData before playing.
    * With no store, a red message stays on screen until any key is pressed.
    */
   private void loadGame() {
      this.resetSave();
      RecordManager manager = new RecordManager(this, this.graphics);
      if (manager.openStore(true)) {
         this.releaseResources();
         SoundManager.setMusic(false, 0);
         // Must come before loadSave, which reads from getStore and closes that store when it
         // finishes.
         manager.useStore(manager.getStore());
         this.loadSave(manager);
         Session session = new Session(this, this.graphics, this.stateSprite, this.lineBuffer, this.saveData);
         Renderer.setMode(5);
         session.play();
         Session.current = null;
         this.initLayers();
         SoundManager.setMusic(false, 0);
         SoundManager.play("2205001.mid", -1);
         this.showIntroFade();
      } else {
         waitKeysReleased(this);

         while(true) {
            if (this.getKeyStates() != 0) {
               return;
            }

            this.graphics.setColor(255, 0, 0);
            this.graphics.drawString(GameText.getNoRecordMessage(), 0, screenHeight / 2, 0);
            this.flushGraphics();
         }
      }

   }

   /**
    * Stops the music before asking the MIDlet to quit.
    */
   private static void exitGame() {
      SoundManager.setMusic(false, 0);
      RPGMIDlet.midlet.quit();
   }

   private void openSettings() {
      new OptionMenu(this.stateSprite, this, this.graphics).run();
   }

   /**
    * A null or empty address is replaced by the built-in default. In MIDP, platformRequest returns
    * true when the MIDlet must exit before the request is served, which is why the game quits
    * then. Failures are only printed.
    */
   public static void openUrl(String url) {
      try {
         if (url == null || url.equals("")) {
            url = "http://game.example/";
         }

         if (RPGMIDlet.midlet.platformRequest(url)) {
            exitGame();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Clears the demo flag and replaces the config, save data and item list, so each new or loaded
    * game starts from the same base.
    */
   private void resetSave() {
      Flags.demoMode = false;
      RPGMIDlet.midlet.config = new GameConfig();
      this.saveData = new SaveData();
      initPlayerStats();
   }

   /**
    * A new game starts holding items 1 to 5.
    */
   private static void initPlayerStats() {
      RPGMIDlet.midlet.itemList = new ItemList();
      RPGMIDlet.midlet.itemList.addItem(1);
      RPGMIDlet.midlet.itemList.addItem(2);
      RPGMIDlet.midlet.itemList.addItem(3);
      RPGMIDlet.midlet.itemList.addItem(4);
      RPGMIDlet.midlet.itemList.addItem(5);
   }

   /**
    * Frees the title sprites and particle arrays before a session. stateSprite and lineBuffer are
    * left intact because the Session receives them.
    */
   private void releaseResources() {
      this.layerManager = null;
      this.titleSprite = null;
      this.selectSprite = null;
      this.textSprite = null;
      this.pushAnyKeySprite = null;
      this.goldSprite = null;
      this.particleFrames = null;
      this.particleSpeedY = null;
      this.particleSpeedX = null;
      this.particleX = null;
      this.particleY = null;
      this.particleTransforms = null;
      System.gc();
   }

   /**
    * Blanks the line buffer, then draws five frames 200 ms apart. Step s applies the overlay 5-s
    * times, so the count drops from five to one as the title shows through.
    */
   private void showIntroFade() {
      Renderer.fillBuffer(this.lineBuffer, 0);
      this.titleSprite.setPosition((screenWidth - this.titleSprite.getWidth()) / 2, (screenHeight - this.titleSprite.getHeight()) / 2);

      for(int step = 0; step < 5; ++step) {
         drawBackground(this.graphics);
         this.titleSprite.paint(this.graphics);

         for(int layer = step; layer < 5; ++layer) {
            Renderer.drawOverlay(this.graphics, this.lineBuffer);
         }

         this.flushGraphics();
         sleep(200);
      }

      this.titleSprite.setPosition((screenWidth - this.titleSprite.getWidth()) / 2, (screenHeight - this.titleSprite.getHeight()) / 2);
   }

   /**
    * Speeds are 1..3 on each axis, frames 0..4 and transforms 0..7, which is the range of Sprite
    * transform constants. The X value uses the signed remainder plus offsetX.
    */
   private void initParticles(int count) {
      this.particleSpeedY = new float[count];
      this.particleSpeedX = new int[count];
      this.particleX = new int[count];
      this.particleY = new int[count];
      this.particleFrames = new int[count];
      this.particleTransforms = new int[count];

      for(int i = 0; i < count; ++i) {
         // Math.abs of a remainder by 3 gives 0..2, and the +1 keeps every speed at least 1.
         this.particleSpeedX[i] = Math.abs(RandomSource.random.nextInt() % 3) + 1;
         this.particleSpeedY[i] = Math.abs(RandomSource.random.nextInt() % 3) + 1;
         this.particleX[i] = RandomSource.random.nextInt() % 176 + offsetX;
         this.particleY[i] = Math.abs(RandomSource.random.nextInt() % 200);
         this.particleFrames[i] = Math.abs(RandomSource.random.nextInt() % 5);
         this.particleTransforms[i] = Math.abs(RandomSource.random.nextInt() % 8);
      }

   }

   /**
    * Moves each particle by its speed. A particle whose X passes width is respawned with new
    * random position, speeds and frame. Each frame has a 1-in-200 chance per case to set its
    * transform; cases 1 to 3 also raise its speeds, and this builds up until the next respawn.
    */
   private void updateParticles(int originX, int originY, int width, int height, int count, int drawOffsetX, int drawOffsetY) {
      for(int i = 0; i < count; ++i) {
         // The compound assignment casts the float sum back to int; the speeds are whole numbers,
         // so nothing is lost.
         this.particleY[i] += this.particleSpeedY[i];
         this.particleX[i] += this.particleSpeedX[i];
         if (this.particleX[i] > width) {
            this.particleX[i] = RandomSource.random.nextInt() % width + originX;
            this.particleY[i] = RandomSource.random.nextInt() % height + originY;
            this.particleSpeedX[i] = Math.abs(RandomSource.random.nextInt() % 3) + 1;
            this.particleSpeedY[i] = Math.abs(RandomSource.random.nextInt() % 3) + 1;
            this.particleFrames[i] = Math.abs(RandomSource.random.nextInt() % 5);
         }

         switch(Math.abs(RandomSource.random.nextInt() % 200)) {
            case 0:
               this.particleTransforms[i] = 0;
               break;
            case 1:
               this.particleTransforms[i] = 1;
               ++this.particleSpeedX[i];
               this.particleSpeedY[i] += 1.0F;
               break;
            case 2:
               this.particleTransforms[i] = 2;
               this.particleSpeedX[i] += 2;
               this.particleSpeedY[i] += 2.0F;
               break;
            case 3:
               this.particleTransforms[i] = 3;
               this.particleSpeedX[i] += 3;
               this.particleSpeedY[i] += 3.0F;
               break;
            case 4:
               this.particleTransforms[i] = 4;
               break;
            case 5:
               this.particleTransforms[i] = 5;
               break;
            case 6:
               this.particleTransforms[i] = 6;
               break;
            case 7:
               this.particleTransforms[i] = 7;
         }

         // One sprite is reused for all particles: transform, position and frame are set, then it
         // is painted before the next particle overwrites them.
         this.goldSprite.setTransform(this.particleTransforms[i]);
         this.goldSprite.setPosition(this.particleX[i] + drawOffsetX, this.particleY[i] + drawOffsetY);
         this.goldSprite.setFrame(this.particleFrames[i]);
         this.goldSprite.paint(this.graphics);
      }

   }

   /**
    * Reads the header, switch, counter and item records in that order into saveData, then closes
    * the store.
    */
   private void loadSave(RecordManager manager) {
      RecordStore store = manager.getStore();
      this.loadSaveData(store, RecordManager.HEADER);
      this.loadSaveBits(store, RecordManager.SWITCHES);
      this.loadStats(store, RecordManager.COUNTERS);
      this.loadItems(store, RecordManager.ITEMS);
      RecordManager.closeStore(store);
   }

   /**
    * On a store error the trace is printed and saveData keeps the defaults set by resetSave.
    */
   private void loadSaveData(RecordStore store, int recordId) {
      SaveSerializer serializer = new SaveSerializer();

      try {
         serializer.fromBytes(store.getRecord(recordId));
         this.saveData.name = serializer.name;
         this.saveData.level = serializer.level;
         this.saveData.gold = serializer.gold;
         this.saveData.steps = serializer.steps;
         this.saveData.playTime = serializer.playTime;
         this.saveData.mapX = serializer.mapX;
         this.saveData.mapY = serializer.mapY;
         SoundManager.savedFlags = serializer.savedFlags;
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the switch record through the shared recordManager. A zero byte sets a flag only if its
    * index is listed in unlockedIds, so a new game carries over just those flags. A short record
    * ends the loop through the caught exception, and the store is still closed.
    */
   private void loadFlags() {
      RecordStore store = this.recordManager.getStore();

      try {
         byte[] record = store.getRecord(RecordManager.SWITCHES);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream dataStream = new DataInputStream(byteStream);

         for(int i = 0; i < this.saveData.unlocked.length; ++i) {
            byte value = dataStream.readByte();
            if (value == 0) {
               for(int j = 0; j < this.saveData.unlockedIds.length; ++j) {
                  if (i == this.saveData.unlockedIds[j]) {
                     this.saveData.unlocked[i] = true;
                  }
               }
            }
         }

         dataStream.close();
         byteStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      RecordManager.closeStore(store);
   }

   /**
    * One byte per flag in order, and every zero byte marks that flag as unlocked. Other values
    * leave the flag as it was.
    */
   private void loadSaveBits(RecordStore store, int recordId) {
      try {
         byte[] record = store.getRecord(recordId);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream dataStream = new DataInputStream(byteStream);

         for(int i = 0; i < this.saveData.unlocked.length; ++i) {
            byte value = dataStream.readByte();
            if (value == 0) {
               this.saveData.unlocked[i] = true;
            }
         }

         dataStream.close();
         byteStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each counter is a 4-byte big-endian int read in order, so the record must hold 4 times
    * counters.length bytes.
    */
   private void loadStats(RecordStore store, int recordId) {
      try {
         byte[] record = store.getRecord(recordId);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream dataStream = new DataInputStream(byteStream);

         for(int i = 0; i < this.saveData.counters.length; ++i) {
            int value = dataStream.readInt();
            this.saveData.counters[i] = value;
         }

         dataStream.close();
         byteStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Only items whose getItemBytes result is not null use a record, and they take consecutive ids
    * from firstRecordId. Example: if only the first and third items have bytes, they read records
    * firstRecordId and firstRecordId+1. The bytes are copied into the array that getItemBytes
    * returns.
    */
   private void loadItems(RecordStore store, int firstRecordId) {
      try {
         int offset = 0;

         for(int i = 0; i < this.saveData.itemIds.length; ++i) {
            byte[] itemBytes;
            if ((itemBytes = this.saveData.getItemBytes(this.saveData.itemIds[i])) != null) {
               byte[] record = store.getRecord(firstRecordId + offset);

               for(int j = 0; j < itemBytes.length; ++j) {
                  itemBytes[j] = record[j];
               }

               ++offset;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void drawMessage(Image image, String[] lines) {
      waitKeysReleased(this);
      this.graphics.drawImage(image, offsetX, offsetY, 0);
      this.graphics.setColor(255, 255, 255);

      for(int i = 0; i < lines.length; ++i) {
         this.graphics.drawString(lines[i], offsetX, offsetY + 30 + lineHeight * i, 0);
      }

      this.flushGraphics();
      waitForKey(this, FIRE_PRESSED);
      waitKeysReleased(this);
   }

   /**
    * A null name becomes an empty string before serializing, so the serializer is never given a
    * null name.
    */
   private byte[] serializeSave() {
      if (this.saveData.name == null) {
         this.saveData.name = "";
      }

      SaveSerializer serializer = new SaveSerializer(this.saveData.name, this.saveData.gold, this.saveData.steps, this.saveData.playTime, this.saveData.level, this.saveData.mapX, this.saveData.mapY, "");
      return serializer.toBytes();
   }

   /**
    * Also blacks out the strip below the design height. Example: a 220-pixel clip with a 200-pixel
    * screen clears a 20-pixel band.
    */
   public static void drawBackground(Graphics g) {
      if (backgroundImage != null) {
         g.drawImage(backgroundImage, 0, 0, 0);
      }

      g.setColor(0, 0, 0);
      g.fillRect(0, screenHeight, clipWidth, clipHeight - screenHeight);
   }

   /**
    * Returns null on a read error after printing the path.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         System.out.println("載入圖片" + path + "錯誤");
         return null;
      }
   }

   /**
    * Frame size is the image size divided by the grid. Example: a 190-pixel-wide strip with 19
    * columns gives 10-pixel frames.
    */
   private static Sprite createSprite(String path, int columns, int rows) {
      Image image = loadImage(path);
      return new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
   }

   /**
    * Spins without sleeping; on this class each getKeyStates call also consumes pendingKey.
    */
   public static void waitKeysReleased(Convert_Keycode_Canvas canvas) {
      while(canvas.getKeyStates() != 0) {
      }

   }

   /**
    * Releases first, so a key already held does not count, then polls every 100 ms until the state
    * equals key exactly.
    */
   public static void waitForKey(Convert_Keycode_Canvas canvas, int key) {
      waitKeysReleased(canvas);

      while(canvas.getKeyStates() != key) {
         sleep(100);
      }

   }

   public static void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Covers only the design area given by screenWidth by screenHeight, not the whole clip.
    */
   public static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * The resource layout is: two ints for width and height, a key-map byte, four booleans for
    * sound, keypad, full screen and medium font, then two UTF strings. A missing resource keeps
    * every default, and a short one keeps whatever was read before the error.
    */
   private void readScreenConfig() {
      InputStream input = this.getClass().getResourceAsStream("/text/set");
      if (input == null) {
         return;
      }

      DataInputStream dataStream = new DataInputStream(input);

      try {
         screenWidth = dataStream.readInt();
         screenHeight = dataStream.readInt();
         this.keyMapType = dataStream.readByte();
         SaveData.hasSound = dataStream.readBoolean();
         SaveData.hasKeypad = dataStream.readBoolean();
         SaveData.hasFullScreen = dataStream.readBoolean();
         this.useMediumFont = dataStream.readBoolean();
         SaveData.appName = dataStream.readUTF();
         SaveData.appUrl = dataStream.readUTF();
         input.close();
         dataStream.close();
      } catch (IOException e) {
         System.err.println("read screen size error!!");
         e.printStackTrace();
      }

   }

   // Maps the handset-specific soft-key codes to -6 / -7 according to the configured key map
   public final int getKeyStates() {
      // The pending code is cleared on read, so each press is reported once; map types 1 and 2
      // behave the same. Codes that are unmapped, or no pending key, fall through to the canvas's
      // own key state.
      int key = this.pendingKey;
      this.pendingKey = 0;
      if (this.keyMapType == 0) {
         switch(key) {
            case -7:
               return -7;
            case -6:
               return -6;
         }
      } else if (this.keyMapType == 1) {
         switch(key) {
            case -22:
               return -7;
            case -21:
               return -6;
         }
      } else if (this.keyMapType == 2) {
         switch(key) {
            case -22:
               return -7;
            case -21:
               return -6;
         }
      } else if (this.keyMapType == 3) {
         switch(key) {
            case -7:
               return -6;
            case -6:
               return -7;
         }
      } else if (this.keyMapType == 4) {
         switch(key) {
            case -11:
               return -7;
            case -10:
               return -6;
         }
      }

      return super.getKeyStates();
   }

   /**
    * Only the latest press or repeat is kept; a second event before the next getKeyStates call
    * replaces the first.
    */
   public final void keyPress_m(int key) {
      this.pendingKey = key;
   }

   public final void keyRepeat_m(int key) {
      this.pendingKey = key;
   }
}
