/*
 * Runs a six-row options screen drawn onto TitleScreen's canvas: run() loops handleInput and
 * render every 100 ms until running is cleared by the exit row or a back key. The rows toggle
 * music, adjust a volume bar, and open scrollable text pages (help, credits, version) that run
 * their own nested loops on the same canvas and graphics until dismissed. Sound state and volume
 * are static, so they outlast each menu instance and are shared with setSoundOn, applyVolume and
 * getVolume. The constructor loads the images and waits for keys to be released, and it must
 * complete before run() is called.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class OptionMenu {

    // Variáveis estáticas mantêm o estado entre diferentes instâncias do menu
    public static boolean soundOn = true;
    /**
     * Kept within 0 to 100 by the clamps in the volume methods; the bar in drawMenu scales from
     * it.
     */
    private static int volume = 80;
    // Read by BattleScene; all off
    public static boolean debugKeys = false;
    public static boolean disableFlashEffects = false;
    public static boolean cacheMonsterImages = false;

    // Recursos gráficos
    public Sprite titleSprite, cursorSprite, selector;
    public TitleScreen canvas;
    public Graphics graphics;

    // Propriedades de renderização
    public LayerManager layers;
    public boolean running;
    public int cursorY;
    public int selectedIndex;
    public int itemCount;
    public int textColor;

    // Controle de volume
    public VolumeControl volumeControl;
    public int decreaseStep;
    public int increaseStep;

    // ================== SISTEMA DE LISTAS ================== //

    //add arrow
    public Sprite scrollArrow;
    /**
     * Base positions plus fixed offsets; TitleScreen.offsetX and offsetY are added again when the
     * arrow is painted.
     */
    public int upArrowX = 143 + 20;
    public int upArrowY = 1 + 34;
    public int downArrowX = 143 + 20;
    public int downArrowY = 159 + 34;

    // ================== CONTEÚDO DO MENU ================== //
    public String soundLabel;    
    public String volumeLabel;

    public String versionLabel;
    public String creditsLabel;
    public String helpLabel;
    public String exitLabel;


    public OptionMenu(Sprite sel, TitleScreen canvas, Graphics graphics) {
        layers = new LayerManager();
        running = true;
        selectedIndex = 0;
        // Must stay 6: updateCursorY, moveUp's wrap to 5 and activateItem all assume rows 0 to 5.
        itemCount = 6;
        // Step counters that make held left or right presses accelerate; see decreaseVolume.
        decreaseStep = 0;
        increaseStep = 0;
        textColor = 0;
        
        //obtem os textos das opções
        soundLabel = GameText.getMusicLabel();
        volumeLabel = GameText.getVolumeLabel();
        versionLabel = GameText.getVersionLabel();
        creditsLabel = GameText.getAuthorLabel();
        helpLabel = GameText.getHelpLabel();
        exitLabel = GameText.getReturnMenuLabel();
        this.canvas = canvas;
        this.graphics = graphics;
        selector = sel;
        init();
    }

    // ================== INICIALIZAÇÃO ================== //
    private void init() {
        // Inicializa controle de volume se o player existir
        if (SoundManager.musicPlayer != null) {
            // Left null when no music player exists; the volume methods then change only the
            // stored number.
            volumeControl = (VolumeControl) SoundManager.musicPlayer
                    .getControl("VolumeControl");
        }

        // Blocks until no key is held, so the key that opened this menu is not read as a menu
        // action on the first poll.
        TitleScreen.waitKeysReleased(canvas);
        loadImages();
    }

    /**
     * Carrega sprites e configura o LayerManager.
     */
    private void loadImages() {
        try {
            // Sprite de título
            Image titleImage = Image.createImage("/images/title/saveupdata.png");
            titleSprite = new Sprite(titleImage);

            // Sprite de cursor do menu
            Image cursorImage = Image.createImage("/images/title/systemcursor.png");
            cursorSprite = new Sprite(cursorImage);

            //add arrow
            Image arrow_img = Image.createImage("/images/transaction/arrow.png");
            // Sheet of 11x7 frames; the list screens use frame 1 for the down arrow and frame 0
            // for the up arrow.
            scrollArrow = new Sprite(arrow_img,11,7);


            // Configura camadas
            layers.setViewWindow(0, 0, 176, 200);
            layers.append(selector); //Sprite
            layers.append(cursorSprite);      // Cursor do menu
            layers.append(titleSprite);       // Fundo do menu

            // Posiciona elementos iniciais
            cursorSprite.setPosition(0, cursorY);
            selector.setPosition(20,cursorY+2); //position cursor
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ================== LOOP PRINCIPAL ================== //
    public final void run() {
        // Each pass reads input before drawing, so a change shows in the same frame, at roughly
        // ten passes per second.
        while (running) {
            handleInput();
            render();
            TitleScreen.sleep(100);
        }
    }

    // ================== RENDERIZAÇÃO ================== //
    private void render() {
        titleSprite.setPosition(0, 0);
        // Recomputed every frame so the cursor follows the selectedIndex that handleInput just
        // changed.
        updateCursorY();

        // Limpa fundo
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, TitleScreen.clipWidth, TitleScreen.clipHeight);

        // Atualiza posição do cursor
        cursorSprite.setPosition(0, cursorY);
        selector.setPosition(20,cursorY+2); //position cursor

        // Renderiza layers
        layers.paint(graphics,TitleScreen.offsetX,TitleScreen.offsetY);

        // Desenha elementos de UI
        drawMenu();
        // Drawn after the layers and text, so whatever it paints lands over them.
        TitleScreen.drawBackground(graphics);

        canvas.flushGraphics();
    }

    private void drawMenu() {
        // Cor do texto (preto)
        graphics.setColor(textColor);

        // Marca ON/OFF
        graphics.drawString(soundLabel, 21 + 20 + TitleScreen.offsetX, 49
                + 20 + TitleScreen.offsetY, 0);

        // Reads the static flag, so a change made through setSoundOn shows on the next frame.
        String musicLabel = soundOn ? "ON" : "OFF";
        graphics.drawString(musicLabel, 95 + 20 + TitleScreen.offsetX, 49 + 20
                + TitleScreen.offsetY, 0);
            
        // VOLUME(%)
        graphics.drawString(volumeLabel, 21 + 20 + TitleScreen.offsetX, 67 + 20
                + TitleScreen.offsetY, 0);

        graphics.setColor(0x483A0E);
        graphics.drawRect(95 + 20 + TitleScreen.offsetX, 72 + 20 + TitleScreen.offsetY,
                50, 7);
        graphics.setColor(0x560F0F);
        // Dark track filled the full 50 pixels wide, then the light fill goes over it.
        graphics.fillRect(95 + 20 + TitleScreen.offsetX, 72 + 20 + TitleScreen.offsetY, 50, 7);

        graphics.setColor(0xE8CA6E);
        // Multiplying before dividing keeps precision: volume 80 gives 4000 / 100 = 40 pixels,
        // while dividing first would give 80 / 100 = 0.
        graphics.fillRect(95 + 20 + TitleScreen.offsetX, 72 + 20 + TitleScreen.offsetY, volume * 50/100 , 7);

        // Outras opções
        graphics.setColor(textColor);
        graphics.drawString(helpLabel, 21 + 20 + TitleScreen.offsetX, 85 + 20
                + TitleScreen.offsetY, 0);
        graphics.drawString(creditsLabel, 21 + 20 + TitleScreen.offsetX, 103 + 20
                + TitleScreen.offsetY, 0);

        graphics.drawString(versionLabel, 21 + 20 + TitleScreen.offsetX, 121 + 20
                + TitleScreen.offsetY, 0);
        graphics.drawString(exitLabel, 21 + 20 + TitleScreen.offsetX, 139 + 20
                + TitleScreen.offsetY, 0);
    }

    /**
     * Atualiza a posição Y do cursor conforme a opção selecionada.
     */
    private void updateCursorY() {
        // Rows are 18 pixels apart starting at 69, matching the text lines in drawMenu (49+20,
        // 67+20, and so on). An index outside 0 to 5 leaves cursorY unchanged.
        switch (selectedIndex) {
            case 0:
                cursorY = 69;
                break;
            case 1:
                cursorY = 87;
                break;
            case 2:
                cursorY = 105;
                break;
            case 3:
                cursorY = 123;
                break;
            case 4:
                cursorY = 141;
                break;
            case 5:
                cursorY = 159;
                break;
        }
    }

    // ================== INPUT DE ENTRADA ================== //
    private void handleInput() {
        // Compared with ==, so an action fires only when exactly that key state is held; two keys
        // held together match nothing.
        int keys = canvas.getKeyStates();

        if (keys == TitleScreen.UP_PRESSED) {
            moveUp();
        } else if (keys == TitleScreen.DOWN_PRESSED) {
            moveDown();
        } else if (keys == TitleScreen.LEFT_PRESSED) {
            decreaseVolume();
        } else if (keys == TitleScreen.RIGHT_PRESSED) {
            increaseVolume();
        } else if (keys == TitleScreen.FIRE_PRESSED
                || keys == -6) {
            activateItem();
            // Spins until all keys are released, so one press activates a row once instead of on
            // every 100 ms poll, and the key that closed a sub-list is not read again here.
            while (canvas.getKeyStates() != 0) {
                // Aguarda liberação
            }
        } else if (keys == TitleScreen.GAME_D_PRESSED || keys == -7) {
            stop();
        }
    }

    private void moveUp() {
        selectedIndex--;
        // Wraps from the top row to row 5; moveDown wraps the other way through the modulo, so 5
        // becomes 0.
        if (selectedIndex < 0) {
            selectedIndex = 5;
        }
    }

    private void moveDown() {
        selectedIndex = (selectedIndex + 1) % itemCount;
    }

    /**
     * Acts only on the volume row. Each poll while held raises the step by one, so from 80 three
     * polls give 79, 77 and 74. increaseStep is cleared so a later increase starts again at 1;
     * decreaseStep itself is reset only by an increase.
     */
    private void decreaseVolume() {
        if (selectedIndex == 1) {
            increaseStep = 0;
            decreaseStep++;
            volume -= decreaseStep;

            if (volumeControl != null) {
                volumeControl.setLevel(volume);
                // Reads back the level the control accepted; MMAPI's setLevel clamps its argument
                // to 0 to 100.
                volume = volumeControl.getLevel();
            }
            // Without a control, this clamp alone keeps the stored value from going negative.
            if (volume < 0) {
                volume = 0;
            }
        }
    }

    /**
     * Symmetric with decreaseVolume: from 95 two polls give 96 and then 98, and any larger result
     * is clamped to 100.
     */
    private void increaseVolume() {
        if (selectedIndex == 1) {
            decreaseStep = 0;
            increaseStep++;
            volume += increaseStep;

            if (volumeControl != null) {
                volumeControl.setLevel(volume);
                volume = volumeControl.getLevel();
            }
            if (volume > 100) {
                volume = 100;
            }
        }
    }

    /**
     * Row 1 has no case, so fire on the volume row does nothing; volume changes only through left
     * and right.
     */
    private void activateItem() {
        switch (selectedIndex) {
            case 0:
                // Toggles the static flag, then setSoundOn reassigns it and starts or stops
                // playback.
                soundOn = !soundOn;
                setSoundOn(soundOn);
                break;
            case 2:
                showKeyHelp();
                break;
            case 3:
                showCredits();
                break;
            case 4:
                showVersionInfo();
                break;
            case 5:
                stop();
                break;
            // Casos 1 (Volume) têm navegação, não ativação
        }
    }

    // ================== OPÇÕES DE MENU ================== //

    private void showKeyHelp() {
        showColoredList(GameText.getKeyHelpList(), GameText.getColorPalette());
    }

    private void showCredits() {
        showList(GameText.getCreditsList());
    }

    private void showVersionInfo() {
        showList(GameText.getVersionInfo());
    }

    private void stop() {
        running = false;
    }
    // ================== SISTEMA DE LISTAS ================== //
    /**
     * Mostra uma lista de itens navegável.
     */
    private void showList(String[] items) 
    {
        // Waits for the fire key that opened the list to be released, so it does not close the
        // list at once.
        while (canvas.getKeyStates() != 0) {
                // aguarda soltar botoes
        } 
         
        int offset = 0;
        int itemHeight = TitleScreen.lineHeight;
        // These locals shadow the fields of the same names, so leaving a list ends only this loop
        // and the menu keeps running.
        int itemCount = items.length;
        // Number of rows that fit in 165 pixels, capped at the item count: lineHeight 15 gives 11
        // rows, and with 20 items offset can then range from 0 to 9.
        int visibleItems = Math.min(165 / itemHeight,
                items.length);
        boolean running = true;
        titleSprite.setPosition(TitleScreen.offsetX, TitleScreen.offsetY);
        while (running) {
            int keys = canvas.getKeyStates();
            titleSprite.paint(graphics);
            switch (keys) {

                case -7:
                    running = false;
                    break;
                case TitleScreen.UP_PRESSED:
                    offset--;
                    if (offset < 0) {
                        offset = 0;
                    }
                    break;
                case TitleScreen.DOWN_PRESSED:
                    offset++;
                    // Undoes the step if the last page would run past the end, so itemIndex never
                    // exceeds items.length - 1.
                    if (offset + visibleItems > itemCount) {
                        offset--;
                    }
                    break;

                case TitleScreen.FIRE_PRESSED:
                    running = false;
                    break;

                case TitleScreen.GAME_D_PRESSED:
                    running = false;
                    break;
            }

            graphics.setColor(textColor);
            // An empty array yields zero visible rows, so nothing is drawn and no index is read.
            for (int i = 0, itemIndex = offset; i < visibleItems; i++, itemIndex++) {
                graphics.drawString(items[itemIndex],
                        88 + TitleScreen.offsetX,
                        TitleScreen.offsetY + i * itemHeight + 35,
                        Graphics.HCENTER | Graphics.TOP);
            }

            // add arrow down when can scrolling
            if (offset + visibleItems < itemCount) {
                // Shown only when rows remain below the last visible one.
                scrollArrow.setPosition(this.downArrowX+TitleScreen.offsetX,
                        this.downArrowY + TitleScreen.offsetY);
                scrollArrow.setFrame(1);
                scrollArrow.paint(graphics);
            }

            // add arrow up when can scrolling
            if (offset > 0) {
                // Shown only when rows are scrolled off the top.
                scrollArrow.setPosition(upArrowX + TitleScreen.offsetX,
                        upArrowY + TitleScreen.offsetY);
                scrollArrow.setFrame(0);
                scrollArrow.paint(graphics);
            }

                    
            TitleScreen.drawBackground(graphics);
            canvas.flushGraphics();
            try {
                // 200 ms per pass, so a held key scrolls about five rows per second; an interrupt
                // only ends that pause early.
                Thread.sleep(200);
            } catch (Exception e) {
            }


        }

    }
    /**
     * Mostra uma lista de itens com cores personalizadas.
     */
    private void showColoredList(String[] items, int[] colors) 
    {
        // Same release wait as showList, so the opening fire press does not dismiss this list.
        while (canvas.getKeyStates() != 0) {
             // aguardar sair de batoes 
        }
        
        int offset = 0;
        int itemHeight = TitleScreen.lineHeight;
        int rowsPerPage = Math.min(165 / itemHeight,items.length);
        int itemCount = items.length;
        boolean running = true;
        titleSprite.setPosition(TitleScreen.offsetX, TitleScreen.offsetY);
        while (running) {

            int keys = canvas.getKeyStates();
            titleSprite.paint(graphics);
            switch (keys) {
                
                case -7:
                    running = false;
                    break;
                case TitleScreen.UP_PRESSED:
                    offset--;
                    if (offset < 0) {
                        offset = 0;
                    }
                    break;
                case TitleScreen.DOWN_PRESSED:
                    offset++;
                    if (offset + rowsPerPage > itemCount) {
                        offset--;
                    }
                    break;

	            case TitleScreen.FIRE_PRESSED:
                    running = false;
                    break;
                case TitleScreen.GAME_D_PRESSED:
                    running = false;
                    break;
            }


            for (int i = 0, idx = offset; i < rowsPerPage; i++, idx++) {
                // Colors are indexed in step with items, so colors needs at least as many entries
                // as items.
                graphics.setColor(colors[idx]);
                graphics.drawString(items[idx],
                        88 + TitleScreen.offsetX,
                        TitleScreen.offsetY + i * itemHeight + 35,
                        Graphics.HCENTER | Graphics.TOP);
            }

            // add arrow down when can scrolling
            if (offset + rowsPerPage < itemCount) {
                scrollArrow.setPosition(downArrowX + TitleScreen.offsetX,
                        downArrowY + TitleScreen.offsetY);
                        scrollArrow.setFrame(1);
                        scrollArrow.paint(graphics);
            }

            // add arrow up when can scrolling
            if (offset > 0) {
                    scrollArrow.setPosition(upArrowX + TitleScreen.offsetX,
                            upArrowY + TitleScreen.offsetY);
                            scrollArrow.setFrame(0);
                            scrollArrow.paint(graphics);
            }
            
            

            // Fundo se disponível
            if (TitleScreen.backgroundImage != null) {
                // Drawn at the screen origin after the rows, so wherever the image is opaque it
                // covers them.
                graphics.drawImage(TitleScreen.backgroundImage, 0, 0, 0);
            }

            canvas.flushGraphics();
            // Half of showList's pause, so scrolling here runs about twice as fast.
            TitleScreen.sleep(100);
        }
    }

    // ================== CONTROLE DE SOM ================== //
    public static void setSoundOn(boolean flag) 
    {
        // The static flag is set before playback changes, so drawMenu shows the new state on its
        // next frame even when this is called from outside the menu.
        soundOn = flag;
        if (soundOn) {
            SoundManager.play(SoundManager.musicPlayer, -1);
        } else {
            SoundManager.stopAll();
        }
    }

    /**
     * Sets the static volume that the menu bar draws. With a player, the stored value is what its
     * VolumeControl reports after setting; without one, level is clamped to 0 to 100, so 150
     * becomes 100.
     */
    public static void applyVolume(Player player, int level) {
        volume = level;
        if (player != null) {
            VolumeControl vc = (VolumeControl) player
                    .getControl("VolumeControl");
            vc.setLevel(volume);
            volume = vc.getLevel();
        } else {
            if (level > 100) {
                volume = 100;
            }
            if (level < 0) {
                volume = 0;
            }
        }
    }

    public static int getVolume() {
        return volume;
    }
}
