/*
 * Runs one turn-based battle on a MIDP GameCanvas: it picks an enemy team, loads units, sprites
 * and music a few at a time, then repeats draw, tick and key reading about every 33 ms until
 * endBattle sets exitRequested. The byte field phase steers everything: 0 while loading, 1 while
 * the player gives each ally a command through handleCommandKeys, 2 while updateAction plays the
 * queued round one unit at a time, 3 for victory messages and 4 for defeat. Within playback,
 * turnStep walks each action through paying costs, loading an effect, computing results, animating
 * popups and applying them. Almost all state is in shared public fields, so the order in which
 * methods set them matters.
 */
package unnamed;

import com.belritro.j2me.Convert_Keycode_Canvas;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BattleScene implements GameConstants {

    /**
     * Both constructors store the scene they build here, so the public static field always points
     * at the latest battle created.
     */
    public static BattleScene instance;
    /**
     * runLoop keeps looping while this is false; endBattle sets it, after which runLoop restores
     * the full-screen clip and returns.
     */
    public boolean exitRequested;
    public Convert_Keycode_Canvas canvas;
    public Graphics graphics;
    /**
     * Set true when victory starts and by the debug end key, and false when the defeat phase
     * starts.
     */
    public boolean drawEnabled = true;

    /**
     * Parallel with weights and conditions in the weighted constructor: teamIds[i] can be picked
     * only while conditions[i] is -1 or indexes an unlocked flag in the session state, and
     * weights[i] sets its share of the roll.
     */
    public int[] teamIds;
    public int[] weights;
    public int[] conditions;

    /**
     * items and itemCounts are kept parallel by loadItems, one entry per usable item stack, so the
     * same index reads an item and its count in drawItemList.
     */
    public Vector items;
    public Vector itemCounts;
    /**
     * Rebuilt by loadSkills for the ally currently taking commands; the menus read it back to
     * front, so skillIndex 0 is the last element.
     */
    public Vector skills;

    /**
     * True while the team's event list still has entries that may trigger; turnStep 4 checks
     * triggers only while it is set and recomputes it afterwards.
     */
    public boolean eventsPending;

    public int allyCount;
    public int enemyCount;
    /**
     * The enemy team chosen by the constructor; both the event list and the team data are fetched
     * with it.
     */
    public int monsterTeamNo;

    /**
     * Events for the chosen team, fetched in the first init step and run in turnStep 4 before each
     * unit acts.
     */
    public Vector eventSequence;
    
    public BattleCalculator calculator;
    
    public BattleUnit[] allies;
    public BattleUnit[] enemies;
    /**
     * The unit whose queue entry updateAction is playing; turnStep 0 sets it from actionQueue and
     * every later step reads its actionType, targetIndex and statusApplied.
     */
    public BattleUnit activeUnit;
    
    public GameConfig party;

    public Sprite commandBar;
    public Sprite commandSelector;
    public Sprite fingerCursor;
    public Sprite backgroundSprite;
    public Sprite mpBar;
    public Sprite hpBar;
    public Sprite redSmallNumbers;
    public Sprite whiteSmallNumbers;
    public Sprite whiteMediumNumbers;
    public Sprite whiteLargeNumbers;
    public Sprite greenMediumNumbers;
    public Sprite missSprite;
    public Sprite immuneSprite;
    public Sprite gaugeBackground;
    public Sprite stateBackground;
    public Sprite messageBackground;
    public Sprite mpCostSprite;
    public Sprite itemIcon;
    public Sprite skillIcon;
    public Sprite stateIcon;
    public Sprite scrollArrows;
    public Sprite effectSprite;
    public Sprite secondEffectSprite;
    public Sprite[] effectSprites;
    
    public String bgmName;
    public String message;
    
    public Player bgmPlayer;

    /**
     * Counts finished rounds. While it is 0, turnStep 4 skips straight to the end of the queue, so
     * the opening pass of phase 2 runs events only and nobody acts.
     */
    public int turnCounter;
    /**
     * Position in messageLog shown during victory or defeat; each key press in phase 3 advances it
     * and passing the last entry ends the battle.
     */
    public int messageIndex;
    /**
     * Size in pixels of the highlight block flashPixels drawn behind the selected list entry; the
     * 73 also bounds the four-character test in computeTextColumns.
     */
    public int cellWidth = 73;
    public int cellHeight = 16;
    /**
     * Size of the bannerPixels overlay drawn over the command bar while a round plays.
     */
    public int bannerWidth = 176;
    public int bannerHeight = 18;
    /**
     * Selected command: 0 attack, 1 skill, 2 item, 3 escape, 4 auto battle. For the first three it
     * is copied straight into the ally's actionType once a target is confirmed.
     */
    public int menuIndex;
    public int allyIndex;
    public int targetIndex;
    /**
     * Target kind of the chosen attack, skill or item, as read from the ally's point of view: 1
     * one ally, 2 all living allies, 3 one fallen ally, 4 every ally, 5 one enemy, 6 every visible
     * enemy, 7 the user itself.
     */
    public int actionKind;
    /**
     * 0 when the acting unit is an ally and 1 when it is an enemy; renderEffects picks which set
     * of hit sprites to draw from it.
     */
    public int activeSide;
    public int itemIndex;
    public int itemCount;
    /**
     * Replaced by initLayout with 2 or 4, depending on how many text columns fit.
     */
    public int itemsPerPage = 6;
    public int itemPage;
    public int itemPageCount;
    public int skillIndex;
    public int skillCount;
    public int skillsPerPage = 3;
    public int skillPage;
    public int skillPageCount;
    
    public Item selectedItem;
    
    public Skill selectedSkill;
    
    public int actionIndex;
    public int actionCount;
    
    public boolean autoBattle;
    public boolean escapeBlocked;
    public boolean escaped;
    public boolean actionSucceeded;
    public boolean escapePending;

    /**
     * One row per unit, filled by arrangeActionQueue: [0] side (0 ally, 1 enemy), [1] index in
     * allies or enemies, [2] speed used for ordering.
     */
    public int[][] actionQueue;
    /**
     * Frames left in the current skill or item animation, loaded from the effect file; it keeps
     * counting below zero, and turnStep 2 treats a negative value as the animation being over.
     */
    public int effectDuration;
    /**
     * Frames left in the flash or fade of enemy images; when it reaches 0 every flashing flag and
     * effectPlaying are cleared.
     */
    public int effectTimer;
    public int effectId;
    /**
     * Layout read by readEffectParams: [0] duration, [1] and [2] main sprite frame size, [3] and
     * [4] second sprite frame size, [5] and [6] effect position, [7] effect mode, [8] colour used
     * to tint living enemies.
     */
    public int[] effectParams = new int[9];
    public boolean effectLoops;
    public String effectFileName;
    public String secondEffectFile;
    
    public boolean effectPlaying;
    /**
     * Indexed by enemy slot: true while that enemy's pixel copy is being faded and drawn over its
     * sprite.
     */
    public boolean[] flashing;
    /**
     * Hit result per target; single-target kinds write slot 0, while the all-ally and all-enemy
     * kinds write the unit's own index.
     */
    public boolean[] targetHit;
    /**
     * Hit or miss per popup slot, in the order popups were added; renderEffects shows digits for a
     * hit and the miss sprite otherwise.
     */
    public boolean[] popupHit;
    /**
     * Per popup slot, set from BattleCalculator.immune when applyAction resolves a hit on an
     * enemy, and drawn during the damageDone countdown.
     */
    public boolean[] popupImmune;
    public boolean isCritical;
    public boolean showDamage;
    public boolean damageDone;
    public boolean pendingEnd;
    
    /**
     * One row per popup: [0] signed amount, [1] x, [2] y, [3] number of digits, [4] frame counter
     * that starts at 14 and counts down.
     */
    public int[][] damagePopups;
    /**
     * Digits of each popup's amount, least significant at index 1, matching the digit count in the
     * popup row.
     */
    public int[][] damageDigits;
    public int popupCount;
    
    /**
     * Per enemy, an ARGB copy of its image from loadMonsterImage, used for tint flashes and
     * fade-outs; it may be null when flash effects are turned off.
     */
    public int[][] unitFlashPixels;
    
    /**
     * Stage of the current action in updateAction: 0 pick the actor, 1 pay costs and compute, 2
     * animate and apply, 3 advance the queue, 4 run events, 5 show a timed escape message.
     */
    public byte turnStep;
    
    /**
     * Lines shown one per key press in the victory or defeat phase; it is created on first use and
     * kept for the scene's lifetime.
     */
    public Vector messageLog;
    
    /**
     * Counts down 15 ticks per blink step; blinkFrame then advances modulo 9 and picks which
     * status icon an enemy shows.
     */
    public int blinkTimer;
    public int blinkFrame;
    
    /**
     * Single-colour ARGB blocks drawn with processAlpha on: flashPixels behind the selected list
     * entry and bannerPixels over the command bar during playback.
     */
    public int[] flashPixels;
    public int[] bannerPixels;
    
    /**
     * When set, the next render repaints the lower status panel in the style chosen by redrawMode:
     * 0 ally status, 2 skill list, 3 item list.
     */
    public boolean needsRedraw;
    public byte redrawMode;

    /**
     * Scene phase: 0 loading, 1 command input, 2 round playback, 3 victory, 4 defeat. Only
     * setPhase and the last init step change it.
     */
    public byte phase;
    /**
     * Command sub-mode while phase is 1: 0 main menu, 1 choosing a target, 2 skill list, 3 item
     * list.
     */
    public byte targetMode;
    /**
     * Mode to return to when the player cancels target selection; FIRE records the current mode
     * here before switching.
     */
    public byte savedTargetMode;
    /**
     * Which side loses its actions this round: 2 makes allies skip, 1 makes enemies skip, 0 lets
     * both act. A failed escape sets 2.
     */
    public byte turnOwner;
    
    /**
     * Start time of a timed message in turnStep 5; both the 500 ms wait and the message box in
     * renderStatusText measure from it.
     */
    public long actionStartTime;
    public long currentTime;
    
    /**
     * Next loading step for runInitStep; drawFade also reads it as the height of its black bands.
     */
    public int initStep = 0;
    /**
     * Both constructors set 2, the value drawFade draws banded black for.
     */
    public int fadeMode;
    
    public int finalWidth = 176;
    public int finalHeight = 220;
    /**
     * Full-screen ARGB overlay built when defeat starts and drawn every third frame after the
     * first 8 frames of the ending.
     */
    public int[] finalImagePixels;
    
    /**
     * handleKeyInput plays the second tune when messageIndex equals this value.
     */
    public int musicTriggerIndex = 0;
    
    /**
     * Frames since the last key press was handled; keys are read only once it exceeds 3, so a held
     * key repeats at most every fourth frame.
     */
    public int inputTick = 0;
    /**
     * Frames spent in the defeat phase; tick ends the battle once it passes 40.
     */
    public int endingTimer = 0;

    /**
     * Picks a team uniformly from teamIds, without weights or conditions.
     */
    public BattleScene(Convert_Keycode_Canvas canvas, Graphics graphics, int[] teamIds) {
        this.canvas = canvas;
        this.graphics = graphics;
        // Limits drawing to a 176 by 200 area at the title screen offsets; runLoop widens the clip
        // to the whole screen again on exit.
        this.graphics.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 176, 200);
        this.teamIds = teamIds;
        instance = this;
        this.fadeMode = 2;
        this.monsterTeamNo =
                teamIds[(RANDOM.nextInt() >>> 16) % teamIds.length];
        // Runs last because it measures text with the font of the graphics stored above.
        this.initLayout();
    }

    /**
     * Same as the uniform constructor, but the team is drawn by weight among entries whose
     * condition holds.
     */
    public BattleScene(Convert_Keycode_Canvas canvas, Graphics graphics, int[] teamIds, int[] weights, int[] conditions) {
        this.canvas = canvas;
        this.graphics = graphics;
        this.graphics.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 176, 200);
        this.teamIds = teamIds;
        this.weights = weights;
        this.conditions = conditions;
        instance = this;
        this.fadeMode = 2;
        this.monsterTeamNo = this.pickRandomMonsterTeam();
        this.initLayout();
    }

    /**
     * Sizes the lists from the font: the width of the string from GameText.getOne serves as the
     * width of one character.
     */
    private void initLayout() {
        this.charWidth = this.graphics.getFont().stringWidth(GameText.getOne());
        this.textColumns = this.computeTextColumns();
        // One text column gives 2 items and 2 skills per page; two columns give 4 items or 3
        // skills, laid out two per row.
        this.itemsPerPage = this.textColumns == 1 ? 2 : 4;
        this.skillsPerPage = this.textColumns == 1 ? 2 : 3;
    }

    // Counts how many characters fit into the 166-pixel message line.
    private int computeTextColumns() {
        // Finds the largest character count that fits in 166 pixels: with characters 12 pixels
        // wide the loop stops at 14 (168 pixels) and the decrement leaves 13 (156 pixels).
        this.charsPerLine = 0;
        while (this.charsPerLine * this.charWidth <= 166) {
            ++this.charsPerLine;
        }

        --this.charsPerLine;
        // Two columns are used only if four characters fit in one 73-pixel list cell: width 12
        // gives 48 and two columns, width 19 gives 76 and one.
        return this.charWidth * 4 > 73 ? 1 : 2;
    }

    /**
     * Rolls a team by weight among entries whose condition is -1 or an unlocked flag; a single-id
     * list, or a zero eligible total, falls back to the first id.
     */
    private int pickRandomMonsterTeam() {
        int totalWeight = 0;
        if (this.teamIds.length == 1) {
            return this.teamIds[0];
        } else {
            int i;
            // First pass sums the weights of eligible entries only, so locked teams take no share
            // of the roll.
            for (i = 0; i < this.weights.length; ++i) {
                if (this.conditions[i] == -1
                    || Session.current.state.unlocked[this.conditions[i]]) {
                    totalWeight += this.weights[i];
                }
            }
            if (totalWeight == 0) {
                return this.teamIds[0];
            } else {
                // Roll in 0 to total minus 1, compared with half-open ranges of the eligible
                // weights in turn.
                i = (RANDOM.nextInt() >>> 16) % totalWeight;

                int upper;
                int lower;
                upper = lower = 0;
                // Example: eligible weights 3 and 1 give a total of 4; rolls 0 to 2 fall in [0,3)
                // and pick the first team, roll 3 falls in [3,4) and picks the second.
                for (int index = 0; index < this.weights.length; ++index) {
                    if (this.conditions[index] == -1 || Session.current.state.unlocked[this.conditions[index]]) {
                        upper += this.weights[index];
                        if (lower <= i && i < upper) {
                            return this.teamIds[index];
                        }

                        lower = upper;
                    }
                }

                // Reached only if no range matched; returns the first id as in the other
                // fallbacks.
                return this.teamIds[0];
            }
        }
    }

    /**
     * Does one slice of loading per call so runLoop can draw the fade between slices; each case
     * raises initStep, and the last one switches phase away from 0 to end the loading loop.
     */
    private void runInitStep() {
        switch (this.initStep) {
            case 0:
                this.loadEventSequence();
                ++this.initStep;
                return;
            case 1:
                this.loadEnemies();
                ++this.initStep;
                return;
            case 2:
                this.loadAllies();
                ++this.initStep;
                return;
            case 3:
                // One queue row per unit on both sides; the flag and popup arrays are sized to the
                // larger side because their indexes may name either allies or enemies.
                this.actionCount = this.allyCount + this.enemyCount;
                this.actionQueue = new int[this.actionCount][3];
                this.flashing = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
                this.targetHit = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
                this.popupHit = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
                this.popupImmune = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
                this.damagePopups = new int[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount][5];
                this.damageDigits = new int[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount][8];
                // Only enemies get flash images, so this is sized by enemy count and filled
                // lazily.
                this.unitFlashPixels = new int[this.enemyCount][];
                this.turnCounter = 0;
                this.blinkTimer = 15;
                this.blinkFrame = 0;
                // Needs the queue allocated just above: setPhase(0) fills it with allies first and
                // sorts it by speed.
                this.setPhase((byte) 0);
                ++this.initStep;
                return;
            case 4:
                // loadSprite returns a non-null field unchanged, so these assignments load each
                // picture once; the numbers are frame width and height, and 0 by 0 means the whole
                // image is one frame.
                this.commandBar = loadSprite(this.commandBar, "battle/", "command_bottom.png", 0, 0);
                this.commandSelector = loadSprite(this.commandSelector, "battle/", "command_select.png", 23, 12);
                this.fingerCursor = loadSprite(this.fingerCursor, "battle/", "finger.png", 15, 14);
                // The gauges use 1 by 3 pixel frames: drawGauge paints one column at a time,
                // picking a left cap, middle or right cap frame.
                this.hpBar = loadSprite(this.hpBar, "current/", "bar_red.png", 1, 3);
                this.mpBar = loadSprite(this.mpBar, "current/", "bar_blue.png", 1, 3);
                this.redSmallNumbers = loadSprite(this.redSmallNumbers, "current/", "red_number_s.png", 7, 7);
                ++this.initStep;
                return;
            case 5:
                this.greenMediumNumbers = loadSprite(this.greenMediumNumbers, "current/", "green_number_m.png", 7, 10);
                this.whiteSmallNumbers = loadSprite(this.whiteSmallNumbers, "current/", "white_number_s.png", 7, 7);
                this.whiteMediumNumbers = loadSprite(this.whiteMediumNumbers, "current/", "white_number_m.png", 7, 10);
                this.whiteLargeNumbers = loadSprite(this.whiteLargeNumbers, "current/", "white_number_l.png", 9, 13);
                ++this.initStep;
                return;
            case 6:
                this.missSprite = loadSprite(this.missSprite, "battle/", "miss.png", 0, 0);
                this.immuneSprite = loadSprite(this.immuneSprite, "battle/", "immune.png", 0, 0);
                this.gaugeBackground = loadSprite(this.gaugeBackground, "battle/", "bar.png", 0, 0);
                this.stateBackground = loadSprite(this.stateBackground, "battle/", "state_bg.png", 0, 0);
                ++this.initStep;
                return;
            case 7:
                this.messageBackground = loadSprite(this.messageBackground, "battle/", "msg_bg.png", 0, 0);
                this.mpCostSprite = loadSprite(this.mpCostSprite, "battle/", "mp_cost.png", 0, 0);
                this.stateIcon = loadSprite(this.stateIcon, "battle/", "state_icon.png", 15, 20);
                ++this.initStep;
                return;
            case 8:
                this.itemIcon = loadSprite(this.itemIcon, "current/", "item_icon.png", 13, 13);
                this.skillIcon = loadSprite(this.skillIcon, "current/", "skill_icon.png", 13, 13);
                this.scrollArrows = loadSprite(this.scrollArrows, "info/", "info_updown.png", 15, 12);
                // Built once at list cell size and reused for every highlighted entry in both
                // lists.
                this.flashPixels = filledIntArray(this.cellWidth, this.cellHeight, -2007556337);
                ++this.initStep;
                return;
            case 9:
                this.items = new Vector();
                this.itemCounts = new Vector();
                this.skills = new Vector();
                this.calculator = new BattleCalculator();
                // The party data object; items are added to and removed from it while choosing,
                // playing actions and rewarding.
                this.party = RPGMIDlet.midlet.config;
                ++this.initStep;
                return;
            case 10:
                // The team's tune loops without end (loop count -1). setPhase(2) then starts an
                // opening pass where enemies decide and events run; no unit acts until the player
                // has given commands.
                this.playBgm(this.bgmName, -1);
                this.setPhase((byte) 2);
            default:
        }
    }

    /**
     * Sets phase and does that phase's entry work; several callers depend on these side effects,
     * such as the round setup done on entering phase 2.
     */
    private void setPhase(byte newPhase) {
        this.phase = newPhase;
        switch (newPhase) {
            case 0:
                // Builds a starting queue: allies are listed first with speed jitter, then mode 0
                // sorts by speed.
                this.turnOwner = 0;
                this.arrangeActionQueue((byte) 2);
                this.arrangeActionQueue((byte) 0);
                this.needsRedraw = true;
                this.redrawMode = 0;
                break;
            case 1:
                // Command input starts at the main menu; canAct is refreshed from the sleep effect
                // so sleeping units are skipped below.
                this.menuIndex = 0;
                this.targetMode = 0;
                int index;
                for (index = 0; index < this.allyCount; ++index) {
                    this.allies[index].canAct = !StatusEffects.hasEffect(this.allies[index].statusEffects, StatusEffects.SLEEP);
                }

                for (index = 0; index < this.enemyCount; ++index) {
                    this.enemies[index].canAct = !StatusEffects.hasEffect(this.enemies[index].statusEffects, StatusEffects.SLEEP);
                }

                index = 0;

                // Walks from ally 0 to the first one that can act and is not down; if it reaches
                // the last ally without a match, there is nothing to command and the round starts
                // at once.
                do {
                    this.allyIndex = index;
                    if (isActive(this.allies[this.allyIndex]) && !isDefeated(this.allies[this.allyIndex])) {
                        break;
                    }

                    if (this.allyIndex == this.allyCount - 1) {
                        this.setPhase((byte) 2);
                        break;
                    }

                    index = this.allyIndex + 1;
                } while (true);

                this.updateMessage();
                this.needsRedraw = true;
                this.redrawMode = 0;
                break;
            case 2:
                // Starts a round of playback: refreshes sleep flags, lets enemies choose, orders
                // the queue and sets turnStep 4 so events run before the first actor.
                System.out.println("●回合開始");

                int i;
                for (i = 0; i < this.allyCount; ++i) {
                    this.allies[i].canAct = !StatusEffects.hasEffect(this.allies[i].statusEffects, StatusEffects.SLEEP);
                    // An item chosen in the menu was already taken from the party at choice time,
                    // and turnStep 1 takes it again when used; adding it back here leaves one
                    // removal per use. Allies asleep or down are not credited.
                    if (this.allies[i].canAct && this.allies[i].state != BattleUnit.DOWN && this.allies[i].actionType == 2) {
                        Item item = RPGMIDlet.midlet.config.getItem(this.allies[i].actionId);
                        this.party.addItem(item.id, 1);
                    }
                }

                for (i = 0; i < this.enemyCount; ++i) {
                    this.enemies[i].canAct = !StatusEffects.hasEffect(this.enemies[i].statusEffects, StatusEffects.SLEEP);
                }

                this.actionIndex = 0;

                try {
                    // Each enemy picks an action, a skill and a target now, before the order is
                    // built.
                    for (i = 0; i < this.enemyCount; ++i) {
                        decideUnitAction(this.enemies, i, this.allies);
                    }

                    // Roll 1 to 100. Below 50 allies are listed first, otherwise enemies, which
                    // settles equal speeds after the stable sort. Below 10 the order is shuffled
                    // and not sorted: roll 7 shuffles, roll 30 sorts with allies first, roll 80
                    // sorts with enemies first.
                    int roll = (RANDOM.nextInt() >>> 16) % 100 + 1;
                    if (roll < 50) {
                        this.arrangeActionQueue((byte) 2);
                    } else {
                        this.arrangeActionQueue((byte) 3);
                    }

                    if (roll < 10) {
                        this.arrangeActionQueue((byte) 1);
                    } else {
                        this.arrangeActionQueue((byte) 0);
                    }

                    // Created on the first round and reused for later rounds.
                    if (this.bannerPixels == null) {
                        this.bannerPixels = filledIntArray(this.bannerWidth, this.bannerHeight, 1426063360);
                    }
                } catch (Exception e) {
                    System.err.println("init fight action err!");
                    e.printStackTrace();
                }

                this.turnStep = 4;
                // After the player chose escape the round opens with the 500 ms result message in
                // turnStep 5; success ends the battle there, while failure sets turnOwner to 2 so
                // allies lose their actions.
                if (this.escapePending) {
                    this.actionStartTime = System.currentTimeMillis();
                    this.turnStep = 5;
                    if (this.escaped) {
                        this.message = GameText.getEscapeSuccess();
                    } else {
                        this.message = GameText.getEscapeFailed();
                        this.turnOwner = 2;
                    }
                }
                break;
            case 3:
                // Victory: rewards and messages are computed first, then each standing ally's
                // sprite is cleared and reloaded from its victory file, because loadSprite would
                // otherwise return the battle sprite unchanged.
                this.applyBattleRewards();

                for (i = 0; i < this.allyCount; ++i) {
                    if (!isDefeated(this.allies[i])) {
                        this.allies[i].sprite = null;
                        this.allies[i].sprite = loadSprite(this.allies[i].sprite, "battle/effect/", this.allies[i].monster.victoryFile,
                            this.allies[i].frameWidth, this.allies[i].frameHeight);
                        this.allies[i].sprite.setPosition(this.allies[i].x, this.allies[i].y);
                    }
                }

                // The victory tune plays once (loop count 1).
                this.playBgm("2201004.mid", 1);
                this.drawEnabled = true;
                break;
            case 4:
                // Defeat: one message and a full-screen overlay; tick ends the battle after 40
                // more frames.
                if (this.messageLog == null) {
                    this.messageLog = new Vector();
                }

                this.messageLog.addElement(GameText.getPerfect());
                this.messageIndex = 0;
                this.endingTimer = 0;
                if (this.finalImagePixels == null) {
                    this.finalImagePixels = filledIntArray(this.finalWidth, this.finalHeight, 1426063360);
                }

                this.drawEnabled = false;
        }

    }

    /**
     * Advances the playing action by one tick; runs only in phase 2 from tick, with turnStep
     * selecting the stage.
     */
    private void updateAction() {
        int i;
        switch (this.turnStep) {
            case 0:
                // Step 0 reads the next queue row and turns it into activeUnit and activeSide.
                if (this.actionQueue[this.actionIndex][0] == 0) {
                    this.activeUnit = this.allies[this.actionQueue[this.actionIndex][1]];
                    this.activeSide = 0;
                } else if (this.actionQueue[this.actionIndex][0] == 1) {
                    this.activeUnit = this.enemies[this.actionQueue[this.actionIndex][1]];
                    this.activeSide = 1;
                }

                // A unit can lose its turn to sleep applied earlier in the round, but a unit
                // already unable to act is not re-enabled here.
                if (this.activeUnit.canAct) {
                    this.activeUnit.canAct = !StatusEffects.hasEffect(this.activeUnit.statusEffects, StatusEffects.SLEEP);
                }

                // Down units and enemies whose sprite is hidden, such as ones that fled, skip
                // straight to advancing the queue.
                if (isDefeated(this.activeUnit) || !this.activeUnit.sprite.isVisible()) {
                    this.activeUnit.statusApplied = false;
                    this.turnStep = 3;
                    return;
                } else if (isActive(this.activeUnit) && (this.activeSide == 0 ? this.turnOwner != 2 : this.turnOwner != 1)) {
                    this.activeUnit.statusApplied = false;
                    this.turnStep = 1;
                    // Both attacks and skills are stored as a skill id, so the target kind and
                    // effect come from the Skill built from actionId.
                    if (this.activeUnit.actionType == 1 || this.activeUnit.actionType == 0) {
                        this.selectedSkill = new Skill(this.activeUnit.actionId);
                        this.actionKind = this.selectedSkill.targetKind;
                        this.effectId = this.selectedSkill.effectId;
                        switch (this.actionKind) {
                            case 1:
                            case 7:
                                // A single-ally target that is down is moved to the next ally,
                                // wrapping: with three allies and ally 2 down, index 2 becomes 0.
                                while (isDefeated(this.allies[this.activeUnit.targetIndex])) {
                                    this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
                                }

                                return;
                            case 2:
                            case 3:
                            case 4:
                                return;
                            case 5:
                                // A single-enemy target that is down or hidden is moved forward to
                                // the next visible living enemy, wrapping by enemy count.
                                while (isDefeated(this.enemies[this.activeUnit.targetIndex]) || !this.enemies[this.activeUnit.targetIndex].sprite.isVisible()) {
                                    this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
                                }

                                return;
                            default:
                                return;
                        }
                    } else if (this.activeUnit.actionType == 2) {
                        this.selectedItem = RPGMIDlet.midlet.config.getItem(this.activeUnit.actionId);
                        this.actionKind = this.selectedItem.targetKind;
                        this.effectId = this.selectedItem.effectId;
                        switch (this.actionKind) {
                            case 1:
                                while (isDefeated(this.allies[this.activeUnit.targetIndex])) {
                                    this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
                                }

                                return;
                            case 2:
                            case 3:
                            case 4:
                                return;
                            case 5:
                                while (isDefeated(this.enemies[this.activeUnit.targetIndex]) || !this.enemies[this.activeUnit.targetIndex].sprite.isVisible()) {
                                    this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
                                }

                                return;
                            default:
                                return;
                        }
                    } else if (this.activeUnit.actionType == 3) {
                        // An ally's escape was settled in the menu, so here it goes straight to
                        // step 2.
                        if (this.activeSide == 0) {
                            this.turnStep = 2;
                            return;
                        }

                        // An enemy's escape is rolled now and shows its message for 500 ms in step
                        // 5; on success the enemy image starts a 5-frame fade and step 5 hides its
                        // sprite afterwards.
                        if (this.activeSide == 1) {
                            this.actionStartTime = System.currentTimeMillis();
                            this.actionSucceeded = BattleCalculator.tryEscape(this.allies, this.enemies);
                            this.turnStep = 5;
                            if (this.actionSucceeded) {
                                this.message = new StringBuffer().append(this.activeUnit.monster.name).append(GameText.getEscapeSuccess()).toString();
                                this.unitFlashPixels[this.actionQueue[this.actionIndex][1]] = this.loadMonsterImage(this.activeUnit, this.activeUnit.monster.imageFile, 0);
                                this.effectTimer = 5;
                                this.flashing[this.actionQueue[this.actionIndex][1]] = true;
                                this.effectPlaying = true;
                                return;
                            }

                            this.message = new StringBuffer().append(this.activeUnit.monster.name).append(GameText.getEscapeFailed()).toString();
                        }

                        return;
                    } else if (this.activeUnit.actionType == 5) {
                        this.turnStep = 2;
                        return;
                    } else {
                        return;
                    }
                } else {
                    this.activeUnit.statusApplied = false;
                    this.turnStep = 2;
                    return;
                }
            case 1:
                // Step 1 pays for the action, loads its effect and computes hits and amounts. MP
                // cannot drop below 0, and an acting ally's portrait switches to its acting frame.
                if (this.activeUnit.actionType == 1) {
                    this.activeUnit.monster.mp -= this.selectedSkill.mpCost;
                    if (this.activeUnit.monster.mp < 0) {
                        this.activeUnit.monster.mp = 0;
                    }

                    if (this.actionQueue[this.actionIndex][0] == 0) {
                        this.activeUnit.state = BattleUnit.ACTING;
                        this.needsRedraw = true;
                        this.redrawMode = 0;
                    }
                } else if (this.activeUnit.actionType == 2) {
                    // The item leaves the party here as it is used; the copy taken at choice time
                    // was returned when the round started.
                    this.party.removeItem(this.selectedItem.id, 1);
                }

                try {
                    // A failed effect load is logged and the action still resolves, so a missing
                    // file does not stop the battle.
                    this.loadEffect();
                } catch (Exception e) {
                    System.err.println("load effect err!!");
                    e.printStackTrace();
                }

                // Results are only computed here; applyAction changes the units after the popups
                // finish.
                this.prepareTargets();
                this.showDamage = false;
                this.turnStep = 2;
                break;
            case 2:
                // Ends the enemy flash after effectTimer frames; the loop clears every flag and
                // leaves effectPlaying false.
                if (this.effectPlaying) {
                    --this.effectTimer;
                    if (this.effectTimer == 0) {
                        for (i = 0; i < this.flashing.length; ++i) {
                            this.flashing[i] = false;
                            this.effectPlaying = this.flashing[i];
                        }
                    }
                }

                // Counts down the after-apply popups, such as immune labels; when every counter is
                // at or below 0, popups are dropped and the status panel redraws.
                if (this.damageDone) {
                    int done = 1;

                    for (int j = 0; j < this.popupCount; ++j) {
                        --this.damagePopups[j][4];
                        if (this.damagePopups[j][4] > 0) {
                            done = 0;
                        }
                    }

                    if (done != 0) {
                        this.popupCount = 0;
                        this.needsRedraw = true;
                        this.redrawMode = 0;
                        this.damageDone = false;
                    }
                }

                // Counts down the damage numbers together from 14. When all reach 0 they are reset
                // to 14, so the labels that follow get a full count, and the results are applied,
                // or, after a status tick, the unit is refreshed. No popups means it applies at
                // once.
                if (this.showDamage) {
                    int done = 1;

                    for (int j = 0; j < this.popupCount; ++j) {
                        --this.damagePopups[j][4];
                        if (this.damagePopups[j][4] > 0) {
                            done = 0;
                        } else {
                            this.damagePopups[j][4] = 14;
                        }
                    }

                    if (done != 0) {
                        this.popupCount = 0;
                        // The first pass applies the action; after the status tick only a refresh
                        // is needed, plus a fade-out if that tick defeated an enemy.
                        if (!this.activeUnit.statusApplied) {
                            this.applyAction();
                        } else {
                            this.activeUnit.refresh();
                            if (this.activeUnit.side == 1 && isDefeated(this.activeUnit)) {
                                this.unitFlashPixels[this.actionQueue[this.actionIndex][1]] =
                                        this.loadMonsterImage(this.activeUnit,
                                                this.activeUnit.monster.imageFile, 0);
                                this.effectTimer = 5;
                                this.flashing[this.actionQueue[this.actionIndex][1]] = true;
                                this.effectPlaying = true;
                            }
                        }

                        this.showDamage = false;
                        this.damageDone = true;
                    }
                }

                // When the animation counter hits 0, the popups start; actions with no HP or MP
                // amount and skills with zero power show none.
                --this.effectDuration;
                if (this.effectDuration == 0) {
                    this.showDamage = true;
                    if (this.activeUnit.actionType == 2) {
                        if (this.selectedItem.hpAmount == 0 && this.selectedItem.mpAmount == 0) {
                            this.popupCount = 0;
                        }
                    } else if (this.selectedSkill.power == 0) {
                        this.popupCount = 0;
                    }

                    this.activeUnit.refresh();
                    // Effect sprites are released once the animation ends; loadSprite reuses
                    // non-null fields, so without clearing them the next action would keep this
                    // action's picture.
                    this.effectSprite = null;
                    this.secondEffectSprite = null;
                    this.effectSprites = null;
                    EffectRenderer.frameCache = null;
                    System.gc();
                }

                // Waits until animation, popups and flashes are all done. Then, in order: an
                // event-requested end, victory when no enemy is visible, defeat when every ally is
                // down, the unit's status tick if it has not run, else the next queue entry.
                if (this.effectDuration < 0 && !this.showDamage && !this.effectPlaying && !this.damageDone) {
                    if (this.pendingEnd) {
                        this.turnStep = 3;
                    } else if (this.noEnemiesVisible()) {
                        this.setPhase((byte) 3);
                    } else if (this.allAlliesDead()) {
                        this.setPhase((byte) 4);
                    } else if (!this.activeUnit.statusApplied) {
                        this.activeUnit.statusApplied = true;
                        this.startUnitAction(this.activeUnit);
                    } else {
                        this.turnStep = 3;
                    }
                }
                break;
            case 3:
                // Step 3 moves to the next queue row; after the last one the round ends, and auto
                // battle or a pending end starts the next round directly instead of asking for
                // commands.
                ++this.actionIndex;
                if (this.actionIndex == this.actionCount) {
                    ++this.turnCounter;
                    if (this.autoBattle || this.pendingEnd) {
                        this.setPhase((byte) 2);
                        return;
                    }

                    this.setPhase((byte) 1);
                    this.turnOwner = 0;
                    return;
                }

                this.turnStep = 4;
                break;
            case 4:
                // Step 4 runs triggered events before each unit acts, then redraws the panel since
                // events may change the party.
                if (this.eventsPending) {
                    for (int j = 0; j < EventSequence.count(this.eventSequence); ++j) {
                        EventSequence event = (EventSequence) this.eventSequence.elementAt(j);
                        if (event.isTriggered()) {
                            event.run();
                        }
                    }

                    this.eventsPending = EventSequence.hasPending(this.eventSequence);
                    this.needsRedraw = true;
                    this.redrawMode = 0;
                }

                this.turnStep = 0;
                // On the opening pass the index jumps to the last row so step 3 ends the round at
                // once and opens command input with turnCounter 1.
                if (this.turnCounter == 0) {
                    this.actionIndex = this.actionCount - 1;
                    this.turnStep = 3;
                }
                break;
            case 5:
                // Step 5 holds a message for 500 ms, while renderStatusText draws it. A successful
                // party escape ends the battle with fallen allies raised to 1 HP; a failed one
                // resumes at step 4.
                this.currentTime = System.currentTimeMillis();
                if (this.currentTime - this.actionStartTime > 500L) {
                    if (this.escapePending) {
                        if (this.escaped) {
                            for (i = 0; i < this.allyCount; ++i) {
                                if (isDefeated(this.allies[i])) {
                                    this.allies[i].monster.hp = 1;
                                }
                            }

                            this.endBattle();
                            System.gc();
                        } else {
                            this.turnStep = 4;
                            this.escapePending = false;
                        }
                    } else {
                        // For an enemy's escape the sprite is hidden only after the message, and
                        // the unit then passes through step 2 like any action.
                        if (this.actionSucceeded) {
                            this.activeUnit.sprite.setVisible(false);
                        }

                        this.turnStep = 2;
                    }
                }
        }

    }

    /**
     * Clears any pending end and fetches the chosen team's event list.
     */
    private void loadEventSequence() {
        this.pendingEnd = false;
        this.eventSequence = TeamRepository.getInstance().getEvents(this.monsterTeamNo);
        this.eventsPending = EventSequence.hasPending(this.eventSequence);
    }

    /**
     * Builds an ally unit for every party member with its inParty flag set, in member order,
     * placed by the formation table for that count.
     */
    private void loadAllies() {
        Vector members = RPGMIDlet.midlet.config.members;
        Vector partyMembers = new Vector();
        this.allyCount = 0;
        for (int i = 0; i < members.size(); i++) {
            Monster monster = (Monster) members.elementAt(i);
            if (monster.inParty) {
                partyMembers.addElement(monster);
            }
        }

        this.allyCount = partyMembers.size();
        // Formation offsets come as x,y pairs per ally, so ally i uses entries 2i and 2i+1.
        int[] offsets = getFormationOffsets(this.allyCount);
        this.allies = new BattleUnit[this.allyCount];
        for (int i = 0; i < this.allyCount; i++) {
            this.allies[i] = new BattleUnit();
            this.allies[i].monster = (Monster) partyMembers.elementAt(i);
            int[] layout = this.allies[i].monster.layout;
            this.allies[i].side = 0;
            this.allies[i].x = offsets[2 * i] + OFFSET_X;
            this.allies[i].y = offsets[2 * i + 1] + OFFSET_Y;
            // The monster's layout array holds frame width and height in [0] and [1] and a
            // bounding box in [2] to [5], shifted here by the screen offsets.
            this.allies[i].bounds = (new int[]{
                layout[2] + OFFSET_X,
                layout[3] + OFFSET_Y,
                layout[4] + OFFSET_X,
                layout[5] + OFFSET_Y
            });
            this.allies[i].frameWidth = layout[0];
            this.allies[i].frameHeight = layout[1];
            this.allies[i].refresh();
        }

    }

    /**
     * Loads the team entry: element 0 is an int array, element 1 the background file and element 2
     * the tune name. The array holds the enemy count, then a monster id, x and y per enemy.
     */
    private void loadEnemies() {
        try {
            Vector team = TeamRepository.getInstance().getTeam(this.monsterTeamNo);
            int[] teamData = (int[]) team.elementAt(0);
            this.loadBackground((String) team.elementAt(1));
            this.bgmName = (String) team.elementAt(2);
            this.enemyCount = teamData[0];
            this.enemies = new BattleUnit[this.enemyCount];
            for (int i = 0; i < this.enemyCount; i++) {
                // With a count of 2, enemy 0 reads entries 1 to 3 and enemy 1 reads entries 4 to
                // 6.
                int monsterId = teamData[3 * i + 1];
                int posX = teamData[3 * i + 2] + OFFSET_X;
                int posY = teamData[3 * i + 3] + OFFSET_Y;
                this.enemies[i] = new BattleUnit();
                this.enemies[i].side = 1;
                // loadMonster also stores the monster's bounding box in the unit, which is then
                // shifted in place by the screen offsets below.
                this.enemies[i].monster = loadMonster(monsterId, this.enemies[i]);
                this.enemies[i].x = posX;
                this.enemies[i].y = posY;
                int[] bounds = this.enemies[i].bounds;
                bounds[0] += OFFSET_X;
                bounds[1] += OFFSET_Y;
                bounds[2] += OFFSET_X;
                bounds[3] += OFFSET_Y;
                this.enemies[i].refresh();
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("iMonsterTeamNo = ").append(this.monsterTeamNo).toString());
            System.err.println(new StringBuffer().append("iMonsterCount = ").append(this.enemyCount).toString());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the usable item list from the party's [id, count] pairs, keeping items whose
     * useType is 0 or 1, and resets paging to the first entry.
     */
    private void loadItems() {
        try {
            this.items.removeAllElements();
            this.itemCounts.removeAllElements();
            int size = this.party.items.size();
            for (int i = 0; i < size; i++) {
                int[] entry = (int[]) this.party.items.elementAt(i);
                Item item = RPGMIDlet.midlet.config.getItem(entry[0]);
                if (item.useType == 0 || item.useType == 1) {
                    this.items.addElement(item);
                    this.itemCounts.addElement(new Integer(entry[1]));
                }
            }

            if (this.items.size() > 0) {
                this.itemIndex = 0;
                this.itemCount = this.items.size();
                this.itemPage = 0;
                // Pages round up: 5 items at 4 per page give 1 full page plus a remainder, so 2
                // pages. With no usable items, index and page values are left as they were.
                this.itemPageCount = this.items.size() / this.itemsPerPage;
                if (this.items.size() % this.itemsPerPage > 0) {
                    this.itemPageCount++;
                }
            }
        } catch (Exception e) {
            for (int i = 0; i < this.items.size(); i++) {
                System.err.println(new StringBuffer().append("vCanUseItem.elementAt(").append(i).append(") = ").append(((Item) this.items.elementAt(i)).name).toString());
            }

            System.err.println(new StringBuffer().append("iSelectItemIndex = ").append(this.itemIndex).toString());
            System.err.println(new StringBuffer().append("iSelectItemMax = ").append(this.itemCount).toString());
            System.err.println(new StringBuffer().append("iCurrItemPageNo = ").append(this.itemPage).toString());
            System.err.println(new StringBuffer().append("iMaxItemPageNum = ").append(this.itemPageCount).toString());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the skill list for the given ally from its string skill ids and resets to the first
     * page and entry.
     */
    private void loadSkills(int allyNo) {
        Monster monster = this.allies[allyNo].monster;
        this.skills.removeAllElements();
        int size = monster.getSkillIds().size();

        for (int i = 0; i < size; ++i) {
            Skill skill = new Skill(Integer.parseInt((String) monster.getSkillIds().elementAt(i)));
            this.skills.addElement(skill);
        }

        this.skillCount = this.skills.size();
        // An empty list gets one page; otherwise pages round up, so 5 skills at 3 per page give 2.
        this.skillPageCount = this.skills.size() > 0 ? this.skills.size() / this.skillsPerPage : 1;
        if (this.skills.size() % this.skillsPerPage != 0) {
            ++this.skillPageCount;
        }

        this.skillPage = 0;
        this.skillIndex = 0;
    }

    /**
     * Loads the files and settings for the action's effect: the main sprite, a second sprite for
     * allies or per-ally hit sprites for enemies, and tinted copies of each living enemy's image.
     */
    private void loadEffect() {
        this.readEffectParams(this.effectId);
        this.effectDuration = this.effectParams[0];
        this.activeUnit.setEffectPosition(this.effectParams[5] + OFFSET_X,
            this.effectParams[6] + OFFSET_Y);
        this.activeUnit.effectMode = this.effectParams[7];
        this.effectSprite = loadSprite(this.effectSprite, "battle/effect/", this.effectFileName, this.effectParams[1], this.effectParams[2]);
        // For an ally, a used item takes its second sprite from the monster's item effect file
        // instead of the effect file; it is loaded only when a name is given.
        if (this.activeUnit.side == 0) {
            if (this.activeUnit.actionType == 2) {
                this.secondEffectFile = this.activeUnit.monster.itemEffectFile;
            }

            if (!this.secondEffectFile.equals("")) {
                this.secondEffectSprite = loadSprite(this.secondEffectSprite, "battle/effect/", this.secondEffectFile, this.effectParams[3], this.effectParams[4]);
            }
        } else if (this.activeUnit.side == 1) {
            // For an enemy, each ally hit shows that ally's own hit sprite at its frame size; one
            // target uses slot 0, the all-ally kind fills every slot.
            if (this.effectSprites == null) {
                this.effectSprites = new Sprite[this.allyCount];
            }

            switch (this.actionKind) {
                case 1:
                case 7:
                    this.effectSprites[0] = loadSprite(this.effectSprites[0], "battle/effect/",
                        this.allies[this.activeUnit.targetIndex].monster.hitEffectFile, this.allies[this.activeUnit.targetIndex].frameWidth,
                        this.allies[this.activeUnit.targetIndex].frameHeight);
                    break;
                case 2:
                    for (int i = 0; i < this.effectSprites.length; ++i) {
                        this.effectSprites[i] = loadSprite(this.effectSprites[i], "battle/effect/", this.allies[i].monster.hitEffectFile, this.allies[i].frameWidth,
                            this.allies[i].frameHeight);
                    }

                    break;
                default:
                    break;
            }
        }

        // Every living enemy gets an image copy tinted with the effect colour, which the effect
        // renderer may draw over it.
        for (int i = 0; i < this.enemyCount; ++i) {
            if (!isDefeated(this.enemies[i])) {
                this.unitFlashPixels[i] = this.loadMonsterImage(this.enemies[i],
                    this.enemies[i].monster.imageFile, this.effectParams[8]);
            }
        }

        EffectRenderer.getInstance().load(this.effectId, this.effectLoops);
    }

    /**
     * Reads /text/EffectCollection/<id>: eight shorts, one int, a boolean for looping and two UTF
     * file names. A read error is only logged, leaving earlier values in place.
     */
    private void readEffectParams(int id) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text/EffectCollection/").append(id).toString()));
            this.effectParams = new int[9];
            // The loop stops one short of the array's end because the last entry is stored as a
            // full int.
            for (int i = 0; i < this.effectParams.length - 1; ++i) {
                this.effectParams[i] = stream.readShort();
            }

            this.effectParams[8] = stream.readInt();
            this.effectLoops = stream.readBoolean();
            this.effectFileName = stream.readUTF();
            this.secondEffectFile = stream.readUTF();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the hit and amount for every target of the chosen action and adds one popup per
     * shown target; targets are changed later by applyAction.
     */
    private void prepareTargets() {
        for (int i = 0; i < this.targetHit.length; i++) {
            this.targetHit[i] = false;
            this.popupHit[i] = false;
        }

        this.popupCount = 0;
        switch (this.actionKind) {
            case 1:
            case 3:
            case 7:
                // Single ally targets (kinds 1, 3 and 7) use the unit's targetIndex and fill popup
                // slot 0.
                this.calculator.calculate(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                this.targetHit[this.popupCount] = this.calculator.hit;
                this.popupHit[this.popupCount] = this.calculator.hit;
                this.isCritical = this.calculator.critical;
                this.addDamagePopup(this.popupCount, this.calculator.damage, this.allies[this.activeUnit.targetIndex].sprite, 0);
                this.popupCount = 1;
                break;
            // Kind 2 shows popups only for living allies and kind 4 for all; targetHit stays
            // indexed by ally while popups pack into consecutive slots.
            case 2:
            case 4:
                for (int i = 0; i < this.allyCount; i++) {
                    this.calculator.calculate(this.activeUnit, this.allies[i]);
                    this.targetHit[i] = this.calculator.hit;
                    this.popupHit[this.popupCount] = this.calculator.hit;
                    this.isCritical = this.calculator.critical;
                    if (this.actionKind == 2 ? !isDefeated(this.allies[i]) : this.actionKind == 4) {
                        this.addDamagePopup(this.popupCount, this.calculator.damage, this.allies[i].sprite, 0);
                        this.popupCount++;
                    }

                }

                break;
            // Single enemy target at the unit's targetIndex, one popup.
            case 5:
                this.calculator.calculate(this.activeUnit, this.enemies[this.activeUnit.targetIndex]);
                this.targetHit[this.popupCount] = this.calculator.hit;
                this.popupHit[this.popupCount] = this.calculator.hit;
                this.isCritical = this.calculator.critical;
                this.addDamagePopup(this.popupCount, this.calculator.damage, this.enemies[this.activeUnit.targetIndex].sprite, 1);
                this.popupCount = 1;
                break;
            // Every visible enemy is computed; hidden ones, such as fled enemies, are skipped.
            // isCritical keeps the last target's result.
            case 6:
                for (int i = 0; i < this.enemyCount; i++) {
                    if (this.enemies[i].sprite.isVisible()) {
                        this.calculator.calculate(this.activeUnit, this.enemies[i]);
                        this.targetHit[i] = this.calculator.hit;
                        this.popupHit[this.popupCount] = this.calculator.hit;
                        this.isCritical = this.calculator.critical;
                        this.addDamagePopup(this.popupCount, this.calculator.damage, this.enemies[i].sprite, 1);
                        this.popupCount++;
                    }
                }

                break;
            default:
                break;
        }
        // An attack shows text only on a critical hit; skills and items show their names during
        // the animation.
        if (this.activeUnit.actionType == 0) {
            if (this.isCritical) {
                this.message = GameText.getCriticalHit();
            }
        } else if (this.activeUnit.actionType == 1) {
            this.message = this.selectedSkill.name;
        } else if (this.activeUnit.actionType == 2) {
            this.message = this.selectedItem.name;
        }

    }

    /**
     * Fills popup slot i with the amount, its digits and a start position at the top centre of the
     * target sprite, then nudges it by side and digit count.
     */
    private void addDamagePopup(int i, int amount, Sprite sprite, int side) {
        int centerX = sprite.getX() + sprite.getWidth() / 2;
        int top = sprite.getY();
        this.damagePopups[i][0] = amount;
        this.damagePopups[i][1] = centerX;
        this.damagePopups[i][2] = top;
        this.damagePopups[i][3] = 0;

        // Splits the absolute value into digits from index 1 upward, least significant first: 358
        // gives 8, 5, 3 and a count of 3, and 0 gives a single 0.
        int value = Math.abs(amount);
        do {
            ++this.damagePopups[i][3];
            this.damageDigits[i][this.damagePopups[i][3]] = value % 10;
        } while ((value /= 10) > 0);

        // Every path sets the counter to 14, the frame count the wave tables in getWaveOffsets
        // cover.
        if (this.popupHit[i]) {
            switch (this.damagePopups[i][3]) {
                case 1:
                    this.damagePopups[i][4] = 14;
                    break;
                case 2:
                    this.damagePopups[i][4] = 14;
                    break;
                case 3:
                    this.damagePopups[i][4] = 14;
                    break;
                case 4:
                    this.damagePopups[i][4] = 14;
            }
        } else {
            this.damagePopups[i][4] = 14;
        }

        // Moves right by half the number's width at 7 pixels per digit: 3 digits add 21/2 = 10.
        this.damagePopups[i][1] += this.damagePopups[i][3] * 7 / 2;
        // Ally popups drop 15 pixels; enemy popups rise 10, or 13 when critical because the large
        // digits are taller.
        if (side == 0) {
            this.damagePopups[i][2] += 15;
        } else if (side == 1) {
            this.damagePopups[i][2] -= this.isCritical ? 13 : 10;
        }

    }

    /**
     * Reads the item under itemIndex; the index counts from the start of the list.
     */
    private void selectItem() {
        this.selectedItem = (Item) this.items.elementAt(this.itemIndex);
        this.actionKind = this.selectedItem.targetKind;
    }

    /**
     * Skills are listed back to front, so index 0 picks the last element of the list.
     */
    private void selectSkill() {
        this.selectedSkill = (Skill) this.skills.elementAt(this.skills.size() - 1 - this.skillIndex);
        this.actionKind = this.selectedSkill.targetKind;
    }

    /**
     * Makes the computed results real: attacks and skills change only targets that were hit, items
     * always apply, and each enemy that falls starts a 5-frame fade-out.
     */
    private void applyAction() {

        for (int i = 0; i < this.targetHit.length; i++) {
            this.popupImmune[i] = false;
        }

        this.popupCount = 0;
        if ((this.activeUnit.actionType == 1) || (this.activeUnit.actionType == 0)) {
            switch (this.actionKind) {
                case 1:
                case 7:
                    if (this.targetHit[0]) {
                        this.calculator.apply(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                    }

                    this.allies[this.activeUnit.targetIndex].refresh();
                    this.popupCount = 1;
                    break;
                case 2:
                    for (int i = 0; i < this.allyCount; i++) {
                        if (!isDefeated(this.allies[i])) {
                            if (this.targetHit[i]) {
                                this.calculator.apply(this.activeUnit, this.allies[i]);
                            }

                            this.allies[i].refresh();
                            this.popupCount++;
                        }
                    }

                    break;
                // Kinds 3 and 4 call no calculator here; fallen targets are only refreshed.
                case 3:
                    if (isDefeated(this.allies[this.activeUnit.targetIndex])) {
                        this.allies[this.activeUnit.targetIndex].refresh();
                    }

                    this.popupCount = 1;
                    break;
                case 4:
                    for (int i = 0; i < this.allyCount; i++) {
                        if (isDefeated(this.allies[i])) {
                            this.allies[i].refresh();
                        }

                        this.popupCount++;
                    }

                    break;
                // Immunity is recorded only for a hit, and is cleared again when the enemy falls
                // so no immune label covers its fade-out.
                case 5:
                    if (this.targetHit[0]) {
                        this.calculator.apply(this.activeUnit, this.enemies[this.activeUnit.targetIndex]);
                        this.popupImmune[this.popupCount] = BattleCalculator.immune;
                    }

                    this.enemies[this.activeUnit.targetIndex].refresh();
                    if (isDefeated(this.enemies[this.activeUnit.targetIndex])) {
                        this.unitFlashPixels[this.activeUnit.targetIndex] = this.loadMonsterImage(this.enemies[this.activeUnit.targetIndex], this.enemies[this.activeUnit.targetIndex].monster.imageFile, 0);
                        this.effectTimer = 5;
                        this.flashing[this.activeUnit.targetIndex] = true;
                        this.effectPlaying = true;
                        this.popupImmune[this.popupCount] = false;
                    } else {
                        this.popupCount = 1;
                    }
                    break;
                case 6:
                    for (int i = 0; i < this.enemyCount; i++) {
                        if (!isDefeated(this.enemies[i])) {
                            if (this.targetHit[i]) {
                                this.calculator.apply(this.activeUnit, this.enemies[i]);
                                this.popupImmune[this.popupCount] = BattleCalculator.immune;
                            }
                            this.enemies[i].refresh();
                            if (isDefeated(this.enemies[i])) {
                                this.unitFlashPixels[i] = this.loadMonsterImage(this.enemies[i], this.enemies[i].monster.imageFile, 0);
                                this.effectTimer = 5;
                                this.flashing[i] = true;
                                this.effectPlaying = true;
                                this.popupImmune[this.popupCount] = false;
                            }
                            this.popupCount++;
                        }
                    }
                    break;
            }
            return;
        } else if (this.activeUnit.actionType == 2) {
            switch (this.actionKind) {
                case 1:
                case 7:
                    this.calculator.apply(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                    this.allies[this.activeUnit.targetIndex].refresh();
                    this.popupCount = 1;
                    break;
                case 2:
                    for (int i = 0; i < this.allyCount; i++) {
                        if (!isDefeated(this.allies[i])) {
                            this.calculator.apply(this.activeUnit, this.allies[i]);
                            this.allies[i].refresh();
                            this.popupCount++;
                        }
                    }
                    break;
                case 3:
                    if (isDefeated(this.allies[this.activeUnit.targetIndex])) {
                        this.allies[this.activeUnit.targetIndex].refresh();
                    }

                    this.popupCount = 1;
                    break;
                case 4:
                    for (int i = 0; i < this.allyCount; i++) {
                        if (isDefeated(this.allies[i])) {
                            this.allies[i].refresh();
                        }

                        this.popupCount++;
                    }

                    break;
                case 5:
                    this.calculator.apply(this.activeUnit, this.enemies[this.activeUnit.targetIndex]);
                    this.popupImmune[this.popupCount] = BattleCalculator.immune;
                    this.enemies[this.activeUnit.targetIndex].refresh();
                    if (isDefeated(this.enemies[this.activeUnit.targetIndex])) {
                        this.unitFlashPixels[this.activeUnit.targetIndex] = this.loadMonsterImage(this.enemies[this.activeUnit.targetIndex], this.enemies[this.activeUnit.targetIndex].monster.imageFile, 0);
                        this.effectTimer = 5;
                        this.flashing[this.activeUnit.targetIndex] = true;
                        this.effectPlaying = true;
                        this.popupImmune[this.popupCount] = false;
                    } else {
                        this.popupCount = 1;
                    }
                    break;
                case 6:
                    for (int i = 0; i < this.enemyCount; i++) {
                        if (!isDefeated(this.enemies[i])) {
                            this.calculator.apply(this.activeUnit, this.enemies[i]);
                            this.popupImmune[this.popupCount] = BattleCalculator.immune;
                            this.enemies[i].refresh();
                            if (isDefeated(this.enemies[i])) {
                                this.unitFlashPixels[i] = this.loadMonsterImage(this.enemies[i], this.enemies[i].monster.imageFile, 0);
                                this.effectTimer = 5;
                                this.flashing[i] = true;
                                this.effectPlaying = true;
                                this.popupImmune[this.popupCount] = false;
                            }
                            this.popupCount++;
                        }
                    }
                    break;
            }
            return;
        }
    }

    /**
     * Victory is judged by sprite visibility, so enemies that fled count the same as ones whose
     * sprites were hidden on defeat.
     */
    private boolean noEnemiesVisible() {
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.enemies[i].sprite.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the unit's status effects once per action. A nonzero amount becomes a popup on the unit
     * itself, and the refresh waits until that popup ends; with no amount the unit refreshes now.
     */
    private void startUnitAction(BattleUnit unit) {
        int amount;
        if ((amount = StatusEffects.applyTick(unit)) != 0) {
            this.showDamage = true;
            this.popupCount = 1;
            this.targetHit[0] = true;
            this.popupHit[0] = true;
            this.isCritical = false;
            this.addDamagePopup(0, amount, unit.sprite, unit.side);
        }

        StatusEffects.updateDurations(unit.statusEffects, this.turnCounter);
        if (amount == 0) {
            unit.refresh();
        }

    }

    /**
     * Adds the victory lines, rolls drops for each defeated enemy, and shares exp and gold, both
     * ten times the monster values, with every ally.
     */
    private void applyBattleRewards() {
        if (this.messageLog == null) {
            this.messageLog = new Vector();
        }

        this.messageLog.addElement(GameText.getBattleVictory());
        int totalExp = 0;
        int totalGold = 0;
        for (int i = 0; i < this.enemyCount; i++) {
            if (isDefeated(this.enemies[i])) {
                for (int j = 0; j < Monster.DROP_COUNT; j++) {
                    int itemId = this.enemies[i].monster.dropItemIds[j];
                    int dropRate = this.enemies[i].monster.dropRates[j];
                    // Drop conditions are 1-based: 0 means no condition, and n checks unlocked
                    // flag n-1.
                    if (this.enemies[i].monster.dropConditions[j] - 1 == -1
                        || Session.current.state.unlocked[this.enemies[i].monster.dropConditions[j] - 1]) {
                        // Roll 0 to 99 against a percentage: a rate of 25 drops on rolls 0 to 24.
                        int roll = (RANDOM.nextInt() >>> 16) % 100;
                        System.out.println(new StringBuffer().append(this.enemies[i].monster.dropItemIds[j]).append(" 物品掉落率：").append(dropRate).append(" 本次開獎號碼：").append(roll).toString());
                        if (roll < dropRate) {
                            System.out.println(new StringBuffer().append(this.enemies[i].monster.dropItemIds[j]).append(" 有掉落！").toString());
                            // The first two digits of the id choose the table the name comes from:
                            // 11 for items, 12 for equipment. The drop goes to the party either
                            // way.
                            String s = String.valueOf(itemId);
                            s = s.substring(0, 2);
                            if (s.equals("11")) {
                                this.messageLog.addElement(new StringBuffer().append(GameText.getObtainedPrefix()).append(RPGMIDlet.midlet.config.getItem(itemId).name).toString());
                            } else if (s.equals("12")) {
                                this.messageLog.addElement(new StringBuffer().append(GameText.getObtainedPrefix()).append(RPGMIDlet.midlet.config.getEquipment(itemId).name).toString());
                            }
                            this.party.addItem(itemId, 1);
                        }
                    }
                }

                totalExp += this.enemies[i].monster.exp * 10;
                totalGold += this.enemies[i].monster.gold * 10;
            }
        }

        this.messageLog.addElement(new StringBuffer().append(GameText.getObtainedPrefix()).append(GameText.getExperiencePrefix()).append(totalExp).toString());
        this.messageLog.addElement(new StringBuffer().append(GameText.getObtainedPrefix()).append(GameText.getGoldPrefix()).append(totalGold).toString());
        // Allies below their max level get the full exp, fallen ones included, then checkLevelUp
        // may add level-up lines to the log.
        for (int i = 0; i < this.allyCount; i++) {
            if (this.allies[i].monster.level < this.allies[i].monster.maxLevel) {
                this.allies[i].monster.exp += totalExp;
            }

            BattleCalculator.checkLevelUp(this.allies[i].monster, this.messageLog);
        }

        RPGMIDlet.midlet.config.addGold(totalGold);
        this.messageIndex = 0;
    }

    /**
     * True only when every ally is down; an empty party also counts as true.
     */
    private boolean allAlliesDead() {
        for (int i = 0; i < this.allyCount; ++i) {
            if (!isDefeated(this.allies[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * One blink step every 15 ticks; blinkFrame cycles 0 to 8.
     */
    private void updateBlink() {
        --this.blinkTimer;
        if (this.blinkTimer == 0) {
            this.blinkTimer = 15;
            this.blinkFrame = (this.blinkFrame + 1) % 9;
        }

    }

    /**
     * Sets the message line for the current command mode: the ally's name on the main menu, the
     * target or all-target text while aiming, or the description of the highlighted skill or item.
     */
    private void updateMessage() {
        switch (this.targetMode) {
            case 0:
                this.message = new StringBuffer().append(this.allies[this.allyIndex].monster.name).append(GameText.getActingLabel()).toString();
                break;
            case 1:
                switch (this.actionKind) {
                    case 1:
                    case 3:
                        this.message = new StringBuffer().append(GameText.getTargetLabel()).append(this.allies[this.targetIndex].monster.name).toString();
                        break;
                    case 2:
                    case 4:
                        this.message = GameText.getAllyAll();
                        break;
                    case 5:
                        this.message = this.enemies[this.targetIndex].monster.name;
                        break;
                    case 6:
                        this.message = GameText.getEnemyAll();
                        break;
                    // Self-targeted actions name the commanding ally rather than targetIndex.
                    case 7:
                        this.message = new StringBuffer().append(GameText.getTargetLabel()).append(this.allies[this.allyIndex].monster.name).toString();
                }
                break;
            case 2:
                if (this.skills.size() > 0) {
                    // Uses the same back-to-front order as selectSkill and the skill list.
                    this.message = ((Skill) this.skills.elementAt(this.skills.size() - 1 - this.skillIndex)).description;
                }
                break;
            case 3:
                if (this.items.size() > 0) {
                    this.message = ((Item) this.items.elementAt(this.itemIndex)).description;
                }
        }

    }

    /**
     * With fadeMode 2 it paints 22 black bands 10 pixels apart, each initStep pixels tall; the
     * bands thicken as loading proceeds and at step 10 they cover all 220 lines.
     */
    private void drawFade() {
        if (this.fadeMode != 1) {
            if (this.fadeMode == 2) {
                this.graphics.setColor(0);
                for (int i = 0; i < 22; i++) {
                    this.graphics.fillRect(SCREEN_X, SCREEN_Y + i * 10, 176, this.initStep * 1);
                }
            }
        }
    }

    /**
     * Draws one frame back to front: background, units, command bar, text, cursor, then effects
     * and popups; the lower panel is redrawn only when needsRedraw is set.
     */
    public final void render() {
        this.renderBackground();
        this.renderAllies();
        this.renderEnemies();
        this.renderCommandBar();
        this.renderStatusText();
        this.renderCursor();
        this.renderEffects();
        // The panel background is painted again before its content; redrawMode 2 shows the skill
        // list and 3 the item list, both refreshing the message first.
        if (this.needsRedraw) {
            this.stateBackground.setPosition(STATE_BG_X, STATE_BG_Y);
            this.stateBackground.paint(this.graphics);
            switch (this.redrawMode) {
                case 0:
                    for (int i = 0; i < this.allyCount; i++) {
                        this.renderUnit(i);
                    }
                    break;
                case 2:
                    this.updateMessage();
                    this.renderItemMenu();
                    break;
                case 3:
                    this.updateMessage();
                    this.drawItemList(this.graphics, this.items, this.itemIcon, this.itemIndex, this.itemPage, this.itemsPerPage, this.itemPageCount, this.textColumns, 88, 19);
                    break;
                default:
                    break;
            }

            this.needsRedraw = false;
        }
        // When a session is current, its overlay is painted last, over the whole battle.
        if (Session.current != null) {
            Session.current.drawOverlay(0, 20, 176, 100, 50, this.graphics, 0, 0, false);
        }
    }

    /**
     * For the first 8 defeat frames the battle keeps drawing; afterwards the overlay is drawn on
     * every third frame and the other frames leave the buffer as it is.
     */
    private void renderEndingFrame() {
        if (this.endingTimer <= 8) {
            this.render();
        } else if (this.endingTimer % 3 == 0) {
            this.graphics.drawRGB(this.finalImagePixels, 0, this.finalWidth, SCREEN_X, SCREEN_Y, this.finalWidth, this.finalHeight, true);
        }

    }

    /**
     * Draws finger cursors only while commands are taken: one on the commanding ally, switched to
     * frame 1 while aiming, plus one on each target the action kind covers.
     */
    private void renderCursor() {
        if (this.phase != 1) {
            return;
        }

        switch (this.targetMode) {
            case 0:
            case 2:
            case 3:
                this.drawCursorAt(this.allies[this.allyIndex].sprite, false, 0, 0);
                break;
            case 1:
                this.drawCursorAt(this.allies[this.allyIndex].sprite, true, 0, 0);
                switch (this.actionKind) {
                    case 1:
                    case 3:
                        this.drawCursorAt(this.allies[this.targetIndex].sprite, false, -5, 5);
                        break;
                    case 2:
                    case 4:
                        for (int i = 0; i < this.allyCount; i++) {
                            this.drawCursorAt(this.allies[i].sprite, false, -5, 5);
                        }
                        break;
                    case 5:
                        this.drawCursorAt(this.enemies[this.targetIndex].sprite, false, 0, 15);
                        break;
                    case 6:
                        for (int i = 0; i < this.enemyCount; i++) {
                            if ((!isDefeated(this.enemies[i])) && (this.enemies[i].sprite.isVisible())) {
                                this.drawCursorAt(this.enemies[i].sprite, false, 0, 15);
                            }
                        }
                        break;
                    case 7:
                        this.drawCursorAt(this.allies[this.allyIndex].sprite, false, -5, 5);
                }

                break;
        }

    }

    /**
     * Centres the cursor horizontally over the sprite and lifts it by offsetY; offsetX shifts it
     * sideways.
     */
    private void drawCursorAt(Sprite sprite, boolean highlight, int offsetX, int offsetY) {
        int cursorX = sprite.getX() + (sprite.getWidth() - this.fingerCursor.getWidth()) / 2 + offsetX;
        int cursorY = sprite.getY() - offsetY;
        this.fingerCursor.setFrame(highlight ? 1 : 0);
        this.fingerCursor.setPosition(cursorX, cursorY);
        this.fingerCursor.paint(this.graphics);
    }

    public final void renderBackground() {
        this.backgroundSprite.paint(this.graphics);
    }

    /**
     * State for scrolling long skill and item descriptions across the message line.
     */
    public int charWidth = 0;
    public int charsPerLine = 0;
    public int scrollCharOffset = 0;
    public long scrollLastTime;
    public long scrollNowTime;
    public int scrollSubStep = 0;
    public int lastHighlight = 0;
    public int textColumns;

    /**
     * Chooses the message line by phase: command text or a scrolling description, the action name
     * during playback, the timed escape text, or the current victory or defeat line.
     */
    private void renderStatusText() {
        if (this.phase == 1) {
            this.renderMessageBox();
            this.graphics.setColor(16777215);
            switch (this.targetMode) {
                case 0:
                case 1:
                    this.graphics.drawString(this.message, MESSAGE_LAYOUT[2], MESSAGE_LAYOUT[3], 17);
                    break;
                case 2:
                case 3:
                    // Descriptions that fit are centred. Longer ones are drawn left-anchored from
                    // scrollCharOffset; while scrollSubStep is above 0 the text starts that many
                    // characters further right and shows that many fewer.
                    int length = this.message.length();
                    if (length <= this.charsPerLine) {
                        this.graphics.drawString(this.message, MESSAGE_LAYOUT[2], MESSAGE_LAYOUT[3], 17);
                    } else if (length - this.scrollCharOffset >= this.charsPerLine) {
                        this.graphics.drawSubstring(this.message, this.scrollCharOffset, this.charsPerLine - this.scrollSubStep, MESSAGE_LAYOUT[2] - 80 + this.scrollSubStep * this.charWidth, MESSAGE_LAYOUT[3], 20);
                    } else if (this.scrollCharOffset < length) {
                        this.graphics.drawSubstring(this.message, this.scrollCharOffset, length - this.scrollCharOffset - this.scrollSubStep, MESSAGE_LAYOUT[2] - 80 + this.scrollSubStep * this.charWidth, MESSAGE_LAYOUT[3], 20);
                    }

                    this.scrollNowTime = System.currentTimeMillis();
                    // Scrolls every 300 ms, waiting an extra 1700 ms when the text sits at its
                    // start. scrollSubStep counts down first; once it reaches 0 each step moves on
                    // one character.
                    if (this.scrollNowTime - this.scrollLastTime > 300 + (this.scrollCharOffset == 0 ? (this.scrollSubStep == 0 ? 1700 : 0) : 0)) {
                        this.scrollLastTime = this.scrollNowTime;
                        this.scrollSubStep--;
                        if (this.scrollSubStep < 0) {
                            this.scrollSubStep = 0;
                            this.scrollCharOffset++;
                        }
                        // Three characters after the end the text restarts from the right edge:
                        // offset 0 and scrollSubStep charsPerLine-1 let it slide back in.
                        if (this.scrollCharOffset >= length + 3) {
                            this.scrollCharOffset = 0;
                            this.scrollSubStep = this.charsPerLine - 1;
                        }
                    }
                    break;
            }
        } else if (this.phase == 2) {
            // During the animation the action text shows only while effectDuration is above 1, and
            // for attacks only on a critical hit.
            if (this.turnStep == 2) {
                if (this.activeUnit.actionType == 0) {
                    if ((this.isCritical) && (this.effectDuration > 1)) {
                        this.renderMessageBox();
                        this.graphics.setColor(16764057);
                        this.graphics.drawString(this.message, MESSAGE_LAYOUT[2], MESSAGE_LAYOUT[3], 17);
                    }
                } else if (this.activeUnit.actionType == 1) {
                    if (this.effectDuration > 1) {
                        this.renderMessageBox();
                        this.graphics.setColor(16776960);
                        this.graphics.drawString(this.message, MESSAGE_LAYOUT[2], MESSAGE_LAYOUT[3], 17);
                    }
                } else if ((this.activeUnit.actionType == 2) && (this.effectDuration > 1)) {
                    this.renderMessageBox();
                    this.graphics.setColor(16776960);
                    this.graphics.drawString(this.message, MESSAGE_LAYOUT[2], MESSAGE_LAYOUT[3], 17);
                }

            } else if ((this.turnStep == 5)
                && (this.currentTime - this.actionStartTime < 500L)) {
                // Shows the escape result for the first 500 ms of turnStep 5, the same wait that
                // step checks.
                this.renderMessageBox();
                this.graphics.setColor(16777215);
                this.graphics.drawString(this.message, MESSAGE_LAYOUT[2], MESSAGE_LAYOUT[3], 17);
            }

        } else if ((this.phase == 3) || (this.phase == 4)) {
            // Shows the line at messageIndex, guarded so an index past the end draws nothing.
            this.renderMessageBox();
            this.graphics.setColor(16777215);
            if ((this.messageLog.size() > 0)
                && (this.messageIndex < this.messageLog.size())) {
                this.graphics.drawString((String) this.messageLog.elementAt(this.messageIndex), MESSAGE_LAYOUT[2], MESSAGE_LAYOUT[3], 17);
            }
        }
    }

    public final void renderMessageBox() {
        this.messageBackground.setPosition(MESSAGE_LAYOUT[0], MESSAGE_LAYOUT[1]);
        this.messageBackground.paint(this.graphics);
    }

    /**
     * Only allies that can act advance their animation, so sleeping allies stand still but are
     * still drawn.
     */
    public final void renderAllies() {
        for (int i = 0; i < this.allyCount; i++) {
            if (isActive(this.allies[i])) {
                this.allies[i].sprite.nextFrame();
            }

            this.allies[i].sprite.paint(this.graphics);
        }

    }

    /**
     * Draws every enemy sprite, then one status icon for each living visible enemy, cycling
     * through its effects with blinkFrame.
     */
    public final void renderEnemies() {
        for (int i = 0; i < this.enemyCount; i++) {
            this.enemies[i].sprite.paint(this.graphics);
        }

        for (int i = 0; i < this.enemyCount; i++) {
            if ((!isDefeated(this.enemies[i]))
                    && (this.enemies[i].sprite.isVisible())) {
                Vector effects = this.enemies[i].statusEffects;
                if (effects != null && effects.size() > 0) {
                    StatusEffects effect;
                    if ((effect = (StatusEffects) effects.elementAt(this.blinkFrame % effects.size())) != null && effect.icon >= 0) {
                        this.stateIcon.setFrame(effect.icon);
                        // The icon bobs with blinkTimer: with frame height 40 its offset runs from
                        // (20+15)/4 = 8 down to (20+1)/4 = 5 pixels below the unit's y.
                        this.stateIcon.setPosition(this.enemies[i].sprite.getX(), this.enemies[i].y + (this.enemies[i].frameHeight / 2 + this.blinkTimer) / 4);
                        this.stateIcon.paint(this.graphics);
                    }
                }
            }
        }
    }

    /**
     * During playback the banner block covers the bar; during command input the selector frame is
     * the menu index and steps 31 pixels per command.
     */
    public final void renderCommandBar() {
        this.commandBar.setPosition(COMMAND_LAYOUT[0], COMMAND_LAYOUT[1]);
        this.commandBar.paint(this.graphics);
        if (this.phase == 2) {
            this.graphics.drawRGB(this.bannerPixels, 0, this.bannerWidth, COMMAND_LAYOUT[4], COMMAND_LAYOUT[5], this.bannerWidth, this.bannerHeight, true);
        } else if (this.phase == 1) {
            this.commandSelector.setFrame(this.menuIndex);
            this.commandSelector.setPosition(COMMAND_LAYOUT[2] + this.menuIndex * 31, COMMAND_LAYOUT[3]);
            this.commandSelector.paint(this.graphics);
        }

    }

    /**
     * Draws ally i's status panel 60 pixels to the right per ally: portrait frame by state, HP and
     * MP numbers right-aligned, and gauges 33 pixels wide.
     */
    private void renderUnit(int i) {
        this.allies[i].updateStatus();
        Monster monster = this.allies[i].monster;
        int posYOffset = i * 60;
        // The portrait is loaded on the first draw and kept on the unit.
        this.allies[i].portrait = loadSprite(this.allies[i].portrait, "battle/", monster.portraitFile, 54, 18);
        switch (this.allies[i].state) {
            case BattleUnit.WELL:
                this.allies[i].portrait.setFrame(0);
                break;
            case BattleUnit.WEAK:
                this.allies[i].portrait.setFrame(2);
                break;
            case BattleUnit.DOWN:
                this.allies[i].portrait.setFrame(3);
                break;
            case BattleUnit.ACTING:
                this.allies[i].portrait.setFrame(1);
                break;
        }
        this.allies[i].portrait.setPosition(STATUS_LAYOUT[0] + posYOffset, STATUS_LAYOUT[1]);
        this.allies[i].portrait.paint(this.graphics);
        this.gaugeBackground.setPosition(STATUS_LAYOUT[2] + posYOffset, STATUS_LAYOUT[3]);
        this.gaugeBackground.paint(this.graphics);
        // Anchor 24 is the MIDP TOP|RIGHT combination, so numbers end at the given x; spacing -1
        // overlaps neighbouring digits by one pixel.
        drawNumber(this.graphics, this.whiteSmallNumbers, monster.hp, STATUS_LAYOUT[4] + posYOffset, STATUS_LAYOUT[5], -1, 24);
        drawGauge(this.graphics, this.hpBar, monster.hp, this.allies[i].getMaxHp(), STATUS_LAYOUT[8] + posYOffset, STATUS_LAYOUT[9], 33);
        drawNumber(this.graphics, this.whiteSmallNumbers, monster.mp, STATUS_LAYOUT[10] + posYOffset, STATUS_LAYOUT[11], -1, 24);
        drawGauge(this.graphics, this.mpBar, monster.mp, this.allies[i].getMaxMp(), STATUS_LAYOUT[14] + posYOffset, STATUS_LAYOUT[15], 33);
        Vector effects = this.allies[i].statusEffects;
        if (effects != null) {
            for (int j = 0; j < effects.size(); j++) {
                StatusEffects effect;
                if ((effect = (StatusEffects) effects.elementAt(j)) != null && effect.icon >= 0) {
                    this.stateIcon.setFrame(effect.icon);
                    this.stateIcon.setPosition(STATUS_LAYOUT[0] + posYOffset + j * this.stateIcon.getWidth() / 2, STATUS_LAYOUT[1]);
                    this.stateIcon.paint(this.graphics);
                }
            }
        }
    }

    /**
     * Despite its name it draws the skill list: panel background, the MP cost label and the
     * current page of skills.
     */
    private void renderItemMenu() {
        this.stateBackground.setPosition(STATE_BG_X, STATE_BG_Y);
        this.stateBackground.paint(this.graphics);
        this.mpCostSprite.setPosition(MP_COST_X, MP_COST_Y);
        this.mpCostSprite.paint(this.graphics);

        if (this.skills.size() > 0) {
            this.drawSkillList(this.graphics, this.skills, this.skillIcon, this.skillIndex, this.skillPage, this.skillsPerPage, this.skillPageCount, this.textColumns, 88, 19);
        }
    }

    /**
     * Draws one page of the list in a grid with itemsPerRow columns, highlighting the selected
     * entry and adding page arrows when earlier or later pages exist.
     */
    private void drawSkillList(Graphics graphics, Vector skills, Sprite sprite, int selectedIndex, int currPageNum, int itemsPerPage, int maxPageNum, int itemsPerRow, int itemW, int itemH) {
        if (skills.size() > 0) {
            int shownCount;
            if (currPageNum == maxPageNum - 1) {
                // A full page is shown except on the last, which holds the remainder: 5 skills at
                // 3 per page show 2 on page 1.
                shownCount = skills.size() % itemsPerPage != 0 ? skills.size() % itemsPerPage : itemsPerPage;
            } else {
                shownCount = itemsPerPage;
            }

            for (int i = 0; i < shownCount; ++i) {
                int index = currPageNum * itemsPerPage + i;
                // Entries are read back to front, matching selectSkill.
                Skill skill = (Skill) skills.elementAt(skills.size() - 1 - index);
                int col = i % itemsPerRow;
                int row = i / itemsPerRow;
                graphics.setColor(16777215);
                if (selectedIndex == index) {
                    graphics.drawRGB(this.flashPixels, 0, this.cellWidth, LIST_LAYOUT[0] + col * itemW, LIST_LAYOUT[1] + row * itemH, this.cellWidth, this.cellHeight, true);
                    drawNumber(graphics, this.redSmallNumbers, skill.mpCost, LIST_LAYOUT[6], LIST_LAYOUT[7], -1, 24);
                    graphics.setColor(16763955);
                    // When the highlight moves to another entry, the description scroll restarts
                    // from the start.
                    if (this.lastHighlight != selectedIndex) {
                        this.lastHighlight = selectedIndex;
                        this.scrollCharOffset = 0;
                        this.scrollSubStep = 0;
                    }
                }

                sprite.setFrame(skill.icon);
                sprite.setPosition(LIST_LAYOUT[2] + col * itemW, LIST_LAYOUT[3] + row * itemH);
                sprite.paint(graphics);
                // Skills costing more MP than the ally has are drawn in a grey colour; FIRE also
                // refuses them.
                if (this.allies[this.allyIndex].monster.mp < skill.mpCost) {
                    graphics.setColor(6710886);
                }

                graphics.drawString(skill.name, LIST_LAYOUT[4] + col * itemW, LIST_LAYOUT[5] + row * itemH, 20);
            }

            if (currPageNum > 0) {
                this.scrollArrows.setFrame(0);
                this.scrollArrows.setPosition(ARROW_LAYOUT[0], ARROW_LAYOUT[1]);
                this.scrollArrows.paint(graphics);
            }

            if (currPageNum < maxPageNum - 1) {
                this.scrollArrows.setFrame(1);
                this.scrollArrows.setPosition(ARROW_LAYOUT[2], ARROW_LAYOUT[3]);
                this.scrollArrows.paint(graphics);
            }
        }

    }

    /**
     * Item version of the list: the same grid and highlighting, plus a count per entry, read front
     * to back.
     */
    private void drawItemList(Graphics graphics, Vector items, Sprite sprite, int selectedIndex, int currPageNum, int itemsPerPage, int maxPageNum, int itemsPerRow, int itemW, int itemH) {
        if (items.size() > 0) {
            int shownCount;
            if (currPageNum == maxPageNum - 1) {
                shownCount = items.size() % itemsPerPage != 0 ? items.size() % itemsPerPage : itemsPerPage;
            } else {
                shownCount = itemsPerPage;
            }

            for (int i = 0; i < shownCount; i++) {
                int itemIndex = currPageNum * itemsPerPage + i;
                int col = i % itemsPerRow;
                int row = i / itemsPerRow;
                graphics.setColor(16777215);

                if (selectedIndex == itemIndex) {
                    graphics.drawRGB(this.flashPixels, 0, this.cellWidth, LIST_LAYOUT[0] + col * itemW, LIST_LAYOUT[1] + row * itemH, this.cellWidth, this.cellHeight, true);
                    graphics.setColor(16763955);
                    if (this.lastHighlight != selectedIndex) {
                        this.lastHighlight = selectedIndex;
                        this.scrollCharOffset = 0;
                        this.scrollSubStep = 0;
                    }
                }

                Item item;
                // Items that list the commanding ally's monster id as excluded are drawn in a
                // dimmer colour, matching the FIRE check that rejects them.
                if ((item = (Item) items.elementAt(itemIndex)).excludedIds != null) {
                    for (int j = 0; j < item.excludedIds.length; ++j) {
                        if (item.excludedIds[j] == this.allies[this.allyIndex].monster.id) {
                            graphics.setColor(11316396);
                            break;
                        }
                    }
                }

                sprite.setFrame(item.icon);
                sprite.setPosition(LIST_LAYOUT[2] + col * itemW, LIST_LAYOUT[3] + row * itemH);
                sprite.paint(graphics);
                graphics.drawString(item.name, LIST_LAYOUT[4] + col * itemW,
                        LIST_LAYOUT[5] + row * itemH, 20);
                // The count comes from the parallel itemCounts vector and is right-aligned, 20
                // pixels further right when there is only one column.
                int count = ((Integer) this.itemCounts.elementAt(itemIndex)).intValue();
                drawNumber(graphics, this.whiteSmallNumbers, count,
                        LIST_LAYOUT[8] + col * itemW + (itemsPerRow == 1 ? 20 : 0),
                        LIST_LAYOUT[9] + row * itemH, -1, 24);
            }

            if (currPageNum > 0) {
                this.scrollArrows.setFrame(0);
                this.scrollArrows.setPosition(ARROW_LAYOUT[0], ARROW_LAYOUT[1]);
                this.scrollArrows.paint(graphics);
            }

            if (currPageNum < maxPageNum - 1) {
                this.scrollArrows.setFrame(1);
                this.scrollArrows.setPosition(ARROW_LAYOUT[2], ARROW_LAYOUT[3]);
                this.scrollArrows.paint(graphics);
            }
        }
    }

    /**
     * Draws the effect animation while effectDuration is positive, then damage or miss popups,
     * immune labels after applying, and fading enemy images.
     */
    private void renderEffects() {
        if (this.phase == 2) {
            if (this.activeSide == 0) {
                if (this.effectDuration > 0) {
                    EffectRenderer.getInstance().draw(this.graphics, this.effectDuration, this.actionQueue[this.actionIndex][1], this.activeUnit.targetIndex, this.allies, this.enemies, this.secondEffectSprite, this.effectSprite, this.unitFlashPixels, this.targetHit);
                }
            } else if ((this.activeSide == 1) && (this.effectDuration > 0)) {
                EffectRenderer.getInstance().draw(this.graphics, this.effectDuration, this.actionQueue[this.actionIndex][1], this.activeUnit.targetIndex, this.allies, this.enemies, this.effectSprites, this.effectSprite, this.unitFlashPixels, this.targetHit);
            }

            if (this.showDamage) {
                for (int i = 0; i < this.popupCount; i++) {
                    if (this.popupHit[i]) {
                        this.drawDamageDigits(this.damagePopups[i], this.damageDigits[i]);
                    } else {
                        this.drawMissPopup(this.damagePopups[i]);
                    }
                }
            }

            if (this.damageDone) {
                for (int i = 0; i < this.popupCount; i++) {
                    if (this.popupImmune[i]) {
                        this.drawImmunePopup(this.damagePopups[i]);
                    }
                }
            }

            // Each frame lowers the alpha of the enemy's pixel copy by 50 before drawing it; a
            // fully opaque pixel is at 55 after four frames and 5 after five.
            for (int i = 0; i < this.enemyCount; i++) {
                if ((this.flashing[i]) && (this.unitFlashPixels[i] != null)) {
                    this.unitFlashPixels[i] = fadePixels(this.unitFlashPixels[i], 50);
                    this.graphics.drawRGB(this.unitFlashPixels[i], 0, this.enemies[i].sprite.getWidth(), this.enemies[i].sprite.getX(), this.enemies[i].sprite.getY(), this.enemies[i].sprite.getWidth(), this.enemies[i].sprite.getHeight(), true);
                }
            }
        }
    }


    /**
     * Reads the key state once per frame and acts on it only when more than 3 frames have passed
     * since the last handled press; the comparisons use ==, so two keys held together match no
     * case.
     */
    private void handleKeyInput() {
        int keyStates = this.canvas.getKeyStates();
        if (++this.inputTick > 3) {
            // Debug keys: GAME_B ends the battle at once, GAME_D restores every ally's HP and MP
            // to the maximum.
            if (OptionMenu.debugKeys) {
                if (keyStates == GameCanvas.GAME_B_PRESSED) {
                    this.drawEnabled = true;
                    this.endBattle();
                }

                if (keyStates == GameCanvas.GAME_D_PRESSED) {
                    for (int i = 0; i < this.allies.length; i++) {
                        this.allies[i].monster.hp = this.allies[i].getMaxHp();
                        this.allies[i].monster.mp = this.allies[i].getMaxMp();
                    }

                    this.needsRedraw = true;
                }
            }

            switch (this.phase) {
                case 1:
                    this.handleCommandKeys(keyStates);
                    break;
                case 2:
                    // Cancel during playback turns auto battle off; it takes effect when the round
                    // ends, since step 3 checks autoBattle there.
                    if ((keyStates == -7) || (keyStates == GameCanvas.GAME_C_PRESSED)) {
                        if (this.autoBattle) {
                            this.autoBattle = false;
                        }
                    }
                    break;
                case 3:
                    // Any key moves to the next victory line; passing the last one ends the
                    // battle.
                    if (keyStates != 0) {
                        this.messageIndex++;
                        if (this.messageIndex > this.messageLog.size() - 1) {
                            this.endBattle();
                            System.gc();
                        }

                        if (this.messageIndex == this.musicTriggerIndex) {
                            this.playBgm("2201005.mid", 1);
                        }
                    }
            }

            if (keyStates != 0) {
                this.inputTick = 0;
            }
        }
    }

    /**
     * Handles one key press in command input: arrows move in the menu, target or list, FIRE
     * confirms and cancel steps back. Each branch returns, so one press does one thing.
     */
    private void handleCommandKeys(int keyStates) {
        if (keyStates == GameCanvas.UP_PRESSED) {
            switch (this.targetMode) {
                case 0:
                    return;
                case 1:
                    // Enemy targets skip fallen and hidden enemies, wrapping; this loop needs at
                    // least one visible living enemy to stop.
                    if (this.actionKind == 5) {
                        do {
                            --this.targetIndex;
                            if (this.targetIndex < 0) {
                                this.targetIndex = this.enemyCount - 1;
                            }
                        } while ((isDefeated(this.enemies[this.targetIndex]))
                                || (!this.enemies[this.targetIndex].sprite.isVisible()));
                    } else if ((this.actionKind == 1) || (this.actionKind == 3)) {
                        --this.targetIndex;
                        if (this.targetIndex < 0) {
                            this.targetIndex = this.allyCount - 1;
                        }
                    } else if (this.actionKind == 7) {
                        this.targetIndex = this.allyIndex;
                    }
                    this.updateMessage();
                    return;
                case 2:
                    // At a page's first entry, up moves one step back to the previous page's last
                    // entry instead of a whole row: with 3 per page and 2 columns, index 3 goes to
                    // 2.
                    if ((this.skillIndex > 0) && (this.skillIndex % this.skillsPerPage == 0)) {
                        this.skillIndex -= 1;
                    } else {
                        this.skillIndex -= this.textColumns;
                    }
                    if (this.skillIndex < 0) {
                        this.skillIndex = (this.skillCount - 1);
                        this.skillPage = (this.skillPageCount - 1);
                    } else {
                        this.skillPage = (this.skillIndex / this.skillsPerPage);
                    }
                    this.needsRedraw = true;
                    return;
                case 3:
                    // Up and down move by a whole row; going past the top wraps to the last item
                    // and its page.
                    this.itemIndex -= this.textColumns;
                    if (this.itemIndex < 0) {
                        this.itemIndex = (this.itemCount - 1);
                        this.itemPage = (this.itemPageCount - 1);
                    } else {
                        this.itemPage = (this.itemIndex / this.itemsPerPage);
                    }

                    this.needsRedraw = true;
                    return;
            }
            return;
        }
        if (keyStates == GameCanvas.DOWN_PRESSED) {
            switch (this.targetMode) {
                case 0:
                    return;
                case 1:
                    if (this.actionKind == 5) {
                        do {
                            ++this.targetIndex;
                            if (this.targetIndex > this.enemyCount - 1) {
                                this.targetIndex = 0;
                            }
                        } while ((isDefeated(this.enemies[this.targetIndex]))
                                || (!this.enemies[this.targetIndex].sprite.isVisible()));
                    } else if ((this.actionKind == 1) || (this.actionKind == 3)) {
                        ++this.targetIndex;
                        if (this.targetIndex > this.allyCount - 1) {
                            this.targetIndex = 0;
                        }
                    } else if (this.actionKind == 7) {
                        this.targetIndex = this.allyIndex;
                    }
                    this.updateMessage();
                    return;
                case 2:
                    // At a page's last entry, down moves one step into the next page instead of a
                    // row: with 3 per page, index 2 goes to 3. Past the end wraps to the first
                    // entry.
                    if ((this.skillIndex > 0) && ((this.skillIndex + 1) % this.skillsPerPage == 0)) {
                        this.skillIndex += 1;
                    } else {
                        this.skillIndex += this.textColumns;
                    }
                    if (this.skillIndex > this.skillCount - 1) {
                        this.skillIndex = 0;
                        this.skillPage = 0;
                    } else {
                        this.skillPage = (this.skillIndex / this.skillsPerPage);
                    }
                    this.needsRedraw = true;
                    return;
                case 3:
                    this.itemIndex += this.textColumns;
                    if (this.itemIndex > this.itemCount - 1) {
                        this.itemIndex = 0;
                        this.itemPage = 0;
                    } else {
                        this.itemPage = (this.itemIndex / this.itemsPerPage);
                    }
                    this.needsRedraw = true;
                    return;
            }
            return;
        }
        if (keyStates == GameCanvas.LEFT_PRESSED) {
            switch (this.targetMode) {
                case 0:
                    // The command menu wraps over its five entries; moving away from a blocked
                    // escape clears the escape flag and restores the ally's prompt.
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                    }
                    if (this.escapePending) {
                        this.updateMessage();
                        this.escapePending = false;
                    }
                    return;
                case 1:
                    if (this.actionKind == 5) {
                        do {
                            --this.targetIndex;
                            if (this.targetIndex < 0) {
                                this.targetIndex = this.enemyCount - 1;
                            }
                        } while ((isDefeated(this.enemies[this.targetIndex]))
                                || (!this.enemies[this.targetIndex].sprite.isVisible()));
                    } else if ((this.actionKind == 1) || (this.actionKind == 3)) {
                        --this.targetIndex;
                        if (this.targetIndex < 0) {
                            this.targetIndex = this.allyCount - 1;
                        }
                    } else if (this.actionKind == 7) {
                        this.targetIndex = this.allyIndex;
                    }
                    this.updateMessage();
                    return;
                case 2:
                    // Left and right in the lists stop at the ends instead of wrapping.
                    this.skillIndex -= 1;
                    if (this.skillIndex < 0) {
                        this.skillIndex = 0;
                        this.skillPage = 0;
                    } else {
                        this.skillPage = (this.skillIndex / this.skillsPerPage);
                    }

                    this.needsRedraw = true;
                    return;
                case 3:
                    this.itemIndex -= 1;
                    if (this.itemIndex < 0) {
                        this.itemIndex = 0;
                        this.itemPage = 0;
                    } else {
                        this.itemPage = (this.itemIndex / this.itemsPerPage);
                    }

                    this.needsRedraw = true;
                    return;
            }
            return;
        }
        if (keyStates == GameCanvas.RIGHT_PRESSED) {
            switch (this.targetMode) {
                case 0:
                    ++this.menuIndex;
                    if (this.menuIndex > 4) {
                        this.menuIndex = 0;
                    }
                    if (this.escapePending) {
                        this.updateMessage();
                        this.escapePending = false;
                    }
                    return;
                case 1:
                    if (this.actionKind == 5) {
                        do {
                            ++this.targetIndex;
                            if (this.targetIndex > this.enemyCount - 1) {
                                this.targetIndex = 0;
                            }
                        } while ((isDefeated(this.enemies[this.targetIndex]))
                                || (!this.enemies[this.targetIndex].sprite.isVisible()));
                    } else if ((this.actionKind == 1) || (this.actionKind == 3)) {
                        ++this.targetIndex;
                        if (this.targetIndex > this.allyCount - 1) {
                            this.targetIndex = 0;
                        }
                    } else if (this.actionKind == 7) {
                        this.targetIndex = this.allyIndex;
                    }
                    this.updateMessage();
                    return;
                case 2:
                    this.skillIndex += 1;
                    if (this.skillIndex > this.skillCount - 1) {
                        this.skillIndex = (this.skillCount - 1);
                        this.skillPage = (this.skillPageCount - 1);
                    } else {
                        this.skillPage = (this.skillIndex / this.skillsPerPage);
                    }

                    this.needsRedraw = true;
                    return;
                case 3:
                    this.itemIndex += 1;
                    if (this.itemIndex > this.itemCount - 1) {
                        this.itemIndex = (this.itemCount - 1);
                        this.itemPage = (this.itemPageCount - 1);
                    } else {
                        this.itemPage = (this.itemIndex / this.itemsPerPage);
                    }
                    this.needsRedraw = true;
                    return;
            }
            return;
        }

        if (keyStates == GameCanvas.FIRE_PRESSED || keyStates == -6) {
            // Remembers the mode FIRE was pressed in, so cancelling target selection returns to
            // the menu or list it came from.
            this.savedTargetMode = this.targetMode;
            switch (this.targetMode) {
                case 0:
                    switch (this.menuIndex) {
                        case 0:
                            // Attack aims at the first visible living enemy as an enemy-target
                            // action.
                            this.targetIndex = 0;
                            while ((isDefeated(this.enemies[this.targetIndex]))
                                    || (!this.enemies[this.targetIndex].sprite.isVisible())) {
                                this.targetIndex = (this.targetIndex + 1);
                            }
                            this.actionKind = 5;
                            this.targetMode = 1;
                            this.updateMessage();
                            break;
                        case 1:
                            this.targetMode = 2;
                            this.needsRedraw = true;
                            this.redrawMode = 2;
                            this.loadSkills(this.allyIndex);
                            if (this.skills.size() > 0) {
                                this.updateMessage();
                            }
                            break;
                        case 2:
                            this.targetMode = 3;
                            this.needsRedraw = true;
                            this.redrawMode = 3;
                            this.loadItems();
                            if (this.items.size() > 0) {
                                this.updateMessage();
                            }

                            break;
                        case 3:
                            // When escape is blocked only the message changes. Otherwise it is
                            // rolled now, each ally's earlier item choice is returned, every
                            // ally's action becomes escape and the round starts with the result
                            // message.
                            this.escapePending = true;
                            if (this.escapeBlocked) {
                                try {
                                    this.message = GameText.getCannotEscape();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                this.escapePending = true;
                                this.escaped = BattleCalculator.tryEscape(this.allies, this.enemies);

                                for (int i = 0; i < this.allyCount; i++) {
                                    this.returnChosenItem(i);
                                    this.allies[i].actionType = 3;
                                }

                                this.setPhase((byte) 2);
                            }
                            break;
                        case 4:
                            // Auto battle gives every ally its default skill as a plain attack at
                            // target 0, returning items chosen earlier; turnStep 0 then moves the
                            // target off fallen enemies.
                            this.autoBattle = true;
                            for (int i = 0; i < this.allyCount; i++) {
                                this.returnChosenItem(i);
                                this.allies[i].actionType = 0;
                                this.allies[i].actionId = this.allies[i].monster.defaultSkillId;
                                this.allies[i].targetIndex = 0;
                            }

                            this.setPhase((byte) 2);
                            break;
                    }
                    break;
                case 1:
                    BattleUnit ally = this.allies[this.allyIndex];
                    // The menu index doubles as the action type: 0 attack, 1 skill, 2 item.
                    ally.actionType = (byte) this.menuIndex;
                    ally.targetIndex = this.targetIndex;
                    // Rejects a target that does not suit the kind: kind 1 needs a standing ally,
                    // kind 3 a fallen one, and kind 7 is forced onto the user. A rejection sets
                    // the message and makes cancel lead back to the list.
                    if (ally.actionType == 2) {
                        if (this.selectedItem.targetKind == 1) {
                            if (isDefeated(this.allies[this.targetIndex])) {
                                this.message = GameText.getInvalidTarget();
                                this.savedTargetMode = 3;
                                return;
                            }
                        } else if ((this.selectedItem.targetKind == 3) &&
                                (!isDefeated(this.allies[this.targetIndex]))) {
                            this.message = GameText.getInvalidTarget();
                            this.savedTargetMode = 3;
                            return;
                        }
                    } else if (ally.actionType == 1) {
                        if (this.selectedSkill.targetKind == 1) {
                            if (isDefeated(this.allies[this.targetIndex])) {
                                this.message = GameText.getInvalidTarget();
                                this.savedTargetMode = 2;
                                return;
                            }
                        } else if (this.selectedSkill.targetKind == 3) {
                            if (!isDefeated(this.allies[this.targetIndex])) {
                                this.message = GameText.getInvalidTarget();
                                this.savedTargetMode = 2;
                                return;
                            }
                        } else if (this.selectedSkill.targetKind == 7) {
                            this.targetIndex = this.allyIndex;
                            ally.targetIndex = this.targetIndex;
                            if (isDefeated(this.allies[this.targetIndex])) {
                                this.message = GameText.getInvalidTarget();
                                this.savedTargetMode = 2;
                                return;
                            }
                        }
                    }

                    // The chosen item is taken from the party at once, so the counts already shown
                    // for the next ally's item list exclude it.
                    if (ally.actionType == 2) {
                        this.party.removeItem(this.selectedItem.id, 1);
                        ally.actionId = this.selectedItem.id;
                        this.selectedItem = null;
                    } else if (ally.actionType == 0) {
                        ally.actionId = ally.monster.defaultSkillId;
                    } else if (ally.actionType == 1) {
                        ally.actionId = this.selectedSkill.id;
                        this.selectedSkill = null;
                    }

                    // Moves to the next ally that can act and is standing; after the last ally the
                    // round starts.
                    do {
                        this.targetMode = 0;
                        if (this.allyIndex == this.allyCount - 1) {
                            this.setPhase((byte) 2);
                            break;
                        }
                        this.allyIndex += 1;
                    } while ((!isActive(this.allies[this.allyIndex])) || (isDefeated(this.allies[this.allyIndex])));

                    this.updateMessage();
                    this.menuIndex = 0;
                    this.needsRedraw = true;
                    // With targetMode back at 0 this asks for the status panel redraw.
                    this.redrawMode = this.targetMode;
                    break;
                case 2:
                    if (this.skills.size() > 0) {
                        this.selectSkill();
                        Monster m = this.allies[this.allyIndex].monster;
                        // A skill the ally cannot pay for is ignored and the list stays open.
                        if (m.mp >= this.selectedSkill.mpCost) {
                            this.targetIndex = 0;
                            if (this.actionKind == 5) {
                                while ((isDefeated(this.enemies[this.targetIndex]))
                                        || (!this.enemies[this.targetIndex].sprite.isVisible())) {
                                    this.targetIndex += 1;
                                }
                            }
                            this.targetMode = 1;
                            this.updateMessage();
                        }
                    }
                    break;
                case 3:
                    if (this.items.size() > 0) {
                        boolean usable = true;
                        Item item;
                        // An item that lists this monster's id as excluded cannot be chosen by
                        // this ally.
                        if ((item = (Item) this.items.elementAt(this.itemIndex)).excludedIds != null) {
                            for (int i = 0; i < item.excludedIds.length; i++) {
                                if (item.excludedIds[i] == this.allies[this.allyIndex].monster.id) {
                                    usable = false;
                                    break;
                                }
                            }
                        }

                        if (usable) {
                            this.selectItem();
                            this.targetIndex = 0;
                            if (this.actionKind == 5) {
                                while ((isDefeated(this.enemies[this.targetIndex]))
                                        || (!this.enemies[this.targetIndex].sprite.isVisible())) {
                                    this.targetIndex += 1;
                                }
                            }
                            this.targetMode = 1;
                            this.updateMessage();
                            this.needsRedraw = true;
                            this.redrawMode = 0;
                        }
                    }
                    break;
            }



        } else if ((keyStates == -7) || (keyStates == GameCanvas.GAME_C_PRESSED)) {
            switch (this.targetMode) {
                case 0:
                    // Cancel on the main menu goes back one ally if that ally can act and is
                    // standing, and returns the item it had chosen, since choosing took it from
                    // the party.
                    if (this.allyIndex > 0) {
                        this.allyIndex -= 1;
                        if ((!isActive(this.allies[this.allyIndex]))
                                || (isDefeated(this.allies[this.allyIndex]))) {
                            this.allyIndex += 1;
                        } else if (this.allies[this.allyIndex].actionType == 2) {
                            this.party.addItem(RPGMIDlet.midlet.config.getItem(this.allies[this.allyIndex].actionId).id, 1);
                        }
                    }
                    break;
                case 2:
                case 3:
                    this.targetMode = 0;
                    this.needsRedraw = true;
                    this.redrawMode = this.targetMode;
                    break;
                case 1:
                    // Returns to the mode saved when FIRE entered target selection.
                    this.targetMode = this.savedTargetMode;
                    this.needsRedraw = true;
                    this.redrawMode = this.targetMode;
                    break;
                default:
                    return;
            }
            this.updateMessage();
        }


    }

    /**
     * A unit counts as defeated only in the DOWN state, whatever its HP.
     */
    private static boolean isDefeated(BattleUnit unit) {
        if (unit.state == BattleUnit.DOWN) {
            return true;
        }
        return false;
    }

    // Gives back the item that a member before the current one took when choosing it this round
    private void returnChosenItem(int i) {
        // Only allies before the current one have made a choice this round, and only an item
        // choice took something from the party.
        if (i < this.allyIndex && isActive(this.allies[i]) && !isDefeated(this.allies[i]) && this.allies[i].actionType == 2) {
            this.party.addItem(this.allies[i].actionId, 1);
        }
    }

    /**
     * Null units and units that cannot act, as set from the sleep effect, are not active.
     */
    private static boolean isActive(BattleUnit unit) {
        if (unit == null) {
            return false;
        }
        if (!unit.canAct) {
            return false;
        }
        return true;
    }

    /**
     * Per-frame logic: blinking in command input, blinking plus action playback in a round, and
     * the defeat countdown; victory waits for keys only.
     */
    public final void tick() {

        switch (this.phase) {
            case 1:
                this.updateBlink();
                return;
            case 2:
                this.updateBlink();
                this.updateAction();
                return;
            case 3:
                return;
            case 4:
                this.endingTimer++;
                if (this.endingTimer > 40) {
                    this.endBattle();
                    System.gc();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads in slices with the fade until phase leaves 0, then repeats render, tick, input and
     * flush with a 33 ms sleep, about 30 frames a second, until exitRequested.
     */
    public final void runLoop() {
        while (this.phase == 0) {
            this.runInitStep();
            this.drawFade();
            this.canvas.flushGraphics();
        }
        while (!this.exitRequested) {
            try {
                switch (this.phase) {
                    case 1:
                    case 2:
                    case 3:
                        this.render();
                        break;
                    case 4:
                        this.renderEndingFrame();
                        break;
                    default:
                        break;
                }

                this.tick();
                this.handleKeyInput();
                this.canvas.flushGraphics();
                // Exceptions in a frame are logged and the loop continues with the next frame.
                Thread.sleep(33L);
            } catch (Exception e) {
                System.err.println("run err!");
                e.printStackTrace();
            }
        }

        // Undoes the narrow clip set in the constructor.
        this.graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
    }

    /**
     * Fills or orders actionQueue: 0 sorts by speed, 1 shuffles with raw speeds, 2 lists allies
     * then enemies with jittered speed, 3 lists enemies then allies with jittered speed.
     */
    private void arrangeActionQueue(byte mode) {
        int slot;
        int i;
        int j;
        int[] swap;
        switch (mode) {
            case 0:
                // A bubble sort that swaps only when the next speed is strictly higher, so equal
                // speeds keep the order mode 2 or 3 gave them.
                for (slot = 0; slot < this.actionCount - 1; ++slot) {
                    for (i = 0; i < this.actionCount - 1 - slot; ++i) {
                        if (this.actionQueue[i][2] < this.actionQueue[i + 1][2]) {
                            swap = this.actionQueue[i];
                            this.actionQueue[i] = this.actionQueue[i + 1];
                            this.actionQueue[i + 1] = swap;
                        }
                    }
                }
                return;
            case 1:
                // Speeds are zeroed first because a zero speed marks a free slot during the
                // probing below.
                for (i = 0; i < this.actionCount; ++i) {
                    this.actionQueue[i][2] = 0;
                }

                for (i = 0; i < this.actionCount; ++i) {
                    // Each unit starts at a random slot and probes forward, wrapping, to the next
                    // free one.
                    slot = (RANDOM.nextInt() >>> 16) % this.actionCount;

                    while (this.actionQueue[slot][2] != 0) {
                        slot = (slot + 1) % this.actionCount;
                    }

                    if (i < this.allyCount) {
                        this.actionQueue[slot][0] = 0;
                        this.actionQueue[slot][1] = i;
                        this.actionQueue[slot][2] = this.allies[i].getSpeed();
                    } else {
                        this.actionQueue[slot][0] = 1;
                        this.actionQueue[slot][1] = i - this.allyCount;
                        this.actionQueue[slot][2] = this.enemies[i - this.allyCount].getSpeed();
                    }
                }

                return;
            case 2:
                for (j = 0; j < this.actionCount; ++j) {
                    if (j < this.allyCount) {
                        this.actionQueue[j][0] = 0;
                        this.actionQueue[j][1] = j;
                        this.actionQueue[j][2] = this.allies[j].getSpeed();
                    } else {
                        this.actionQueue[j][0] = 1;
                        this.actionQueue[j][1] = j - this.allyCount;
                        this.actionQueue[j][2] = this.enemies[j - this.allyCount].getSpeed();
                    }

                    // Adds a random -20% to +20% of the speed, truncated: speed 50 gets an offset
                    // of -10 to +10, so 40 to 60.
                    this.actionQueue[j][2] += this.actionQueue[j][2] * ((RANDOM.nextInt() >>> 16) % 41 - 20) / 100;
                }

                return;
            case 3:
                for (j = 0; j < this.actionCount; ++j) {
                    if (j < this.enemyCount) {
                        this.actionQueue[j][0] = 1;
                        this.actionQueue[j][1] = j;
                        this.actionQueue[j][2] = this.enemies[j].getSpeed();
                    } else {
                        this.actionQueue[j][0] = 0;
                        this.actionQueue[j][1] = j - this.enemyCount;
                        this.actionQueue[j][2] = this.allies[j - this.enemyCount].getSpeed();
                    }

                    this.actionQueue[j][2] += this.actionQueue[j][2] * ((RANDOM.nextInt() >>> 16) % 41 - 20) / 100;
                }
        }

    }

    /**
     * Replaces the current tune with /sound/<fileName> as MIDI when sound is on; loop count -1
     * repeats without end and 1 plays once. A missing file leaves no music playing.
     */
    private void playBgm(String fileName, int loopCount) {
        if (OptionMenu.soundOn) {
            this.stopMusic();

            try {
                InputStream stream;
                if ((stream = this.getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(fileName).toString())) != null) {
                    this.bgmPlayer = Manager.createPlayer(stream, "audio/midi");
                    this.bgmPlayer.prefetch();
                    // Loop count and volume are set after prefetch and before start, so they apply
                    // from the first note.
                    this.bgmPlayer.setLoopCount(loopCount);
                    ((VolumeControl) this.bgmPlayer.getControl("VolumeControl")).setLevel(OptionMenu.getVolume());
                    this.bgmPlayer.start();
                    stream.close();
                }
            } catch (Exception e) {
                System.err.println(new StringBuffer().append("load background music err ").append(fileName).toString());
                e.printStackTrace();
            }

        }
    }

    /**
     * The background is loaded once, as a single frame, at the screen origin used by the layout.
     */
    private void loadBackground(String fileName) {
        this.backgroundSprite = loadSprite(this.backgroundSprite, "battle/background/", fileName, 0, 0);
        this.backgroundSprite.setPosition(SCREEN_X, SCREEN_Y);
    }

    public static Sprite loadSprite(Sprite sprite, String folder, String fileName, int frameWidth, int frameHeight) {
        if (sprite != null) {
            return sprite;
        }

        StringBuffer path = new StringBuffer("/images/");
        path.append(folder);
        path.append(fileName);

        try {
            // Frame size 0 by 0 makes the whole image one frame; any other size splits it into
            // frames.
            if (frameWidth == 0 && frameHeight == 0) {
                sprite = new Sprite(Image.createImage(path.toString()));
            } else {
                sprite = new Sprite(Image.createImage(path.toString()), frameWidth, frameHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sprite;
    }

    /**
     * Draws a bar one pixel column at a time, with a left cap, middle frames and a right cap; a
     * value of 0 draws nothing.
     */
    private static void drawGauge(Graphics g, Sprite bar, int value, int max, int x, int y, int width) {
        // The scaled division keeps fractions: HP 45 of 120 on 33 pixels gives 45*10000/120 = 3750
        // and 33*3750/10000 = 12 columns.
        int length = width * (value * 10000 / max) / 10000;
        if (value != 0) {
            for (int px = x; px < length + x; ++px) {
                int frame;
                if (px == x) {
                    frame = 0;
                } else if (px == length + x - 1) {
                    frame = 2;
                } else {
                    frame = 1;
                }

                bar.setFrame(frame);
                bar.setPosition(px, y);
                bar.paint(g);
            }

        }
    }

    private static int[] filledIntArray(int width, int height, int value) {
        int[] pixels = new int[width * height];

        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = value;
        }

        return pixels;
    }

    /**
     * Picks white digits for zero or positive amounts and green ones for negative amounts, large
     * white for critical hits, then draws each digit raised by its wave offset times 3 pixels.
     */
    private void drawDamageDigits(int[] popup, int[] digits) {
        Sprite numbers = null;
        if (popup[0] >= 0) {
            numbers = this.whiteMediumNumbers;
        } else if (popup[0] < 0) {
            numbers = this.greenMediumNumbers;
        }

        if (this.isCritical) {
            numbers = this.whiteLargeNumbers;
        }

        int[] wave;
        if ((wave = getWaveOffsets(popup[3], popup[4])) != null) {
            // Digit i is drawn right-aligned at x minus i digit widths, so the highest digit,
            // stored last, lands furthest left.
            for (int i = popup[3]; i >= 1; --i) {
                int offset = numbers.getWidth() * i;
                drawNumber(this.graphics, numbers, digits[i], popup[1] - offset, popup[2] - wave[i - 1] * 3, 0, 24);
            }

        }
    }

    /**
     * Miss and immune labels use the single-offset wave row, centred on the popup x.
     */
    private void drawMissPopup(int[] popup) {
        int[] wave;
        if ((wave = getWaveOffsets(0, popup[4])) != null) {
            this.missSprite.setPosition(popup[1] - this.missSprite.getWidth() / 2, popup[2] - wave[0] * 3);
            this.missSprite.paint(this.graphics);
        }

    }

    private void drawImmunePopup(int[] popup) {
        int[] wave;
        if ((wave = getWaveOffsets(0, popup[4])) != null) {
            this.immuneSprite.setPosition(popup[1] - this.immuneSprite.getWidth() / 2, popup[2] - wave[0] * 3);
            this.immuneSprite.paint(this.graphics);
        }

    }

    /**
     * Per-digit bounce table indexed by digit count and by the counter, which runs from 14 down to
     * 1. Example: 2 digits at frame 9 give {3, 2}, raising them 9 and 6 pixels. A frame outside 1
     * to 14 matches no inner case, and the method returns null so nothing is drawn.
     */
    private static int[] getWaveOffsets(int digitCount, int frame) {
        switch (digitCount) {
            case 0:
                switch (frame) {
                    case 1:
                        return new int[]{0};
                    case 2:
                        return new int[]{0};
                    case 3:
                        return new int[]{0};
                    case 4:
                        return new int[]{1};
                    case 5:
                        return new int[]{0};
                    case 6:
                        return new int[]{1};
                    case 7:
                        return new int[]{0};
                    case 8:
                        return new int[]{1};
                    case 9:
                        return new int[]{2};
                    case 10:
                        return new int[]{1};
                    case 11:
                        return new int[]{0};
                    case 12:
                        return new int[]{0};
                    case 13:
                        return new int[]{0};
                    case 14:
                        return new int[]{0};
                }
            case 1:
                switch (frame) {
                    case 1:
                        return new int[]{0};
                    case 2:
                        return new int[]{0};
                    case 3:
                        return new int[]{0};
                    case 4:
                        return new int[]{1};
                    case 5:
                        return new int[]{0};
                    case 6:
                        return new int[]{1};
                    case 7:
                        return new int[]{0};
                    case 8:
                        return new int[]{1};
                    case 9:
                        return new int[]{2};
                    case 10:
                        return new int[]{1};
                    case 11:
                        return new int[]{0};
                    case 12:
                        return new int[]{0};
                    case 13:
                        return new int[]{0};
                    case 14:
                        return new int[]{0};
                }
            case 2:
                switch (frame) {
                    case 1:
                        return new int[]{0, 0};
                    case 2:
                        return new int[]{0, 0};
                    case 3:
                        return new int[]{0, 0};
                    case 4:
                        return new int[]{0, 0};
                    case 5:
                        return new int[]{1, 0};
                    case 6:
                        return new int[]{0, 1};
                    case 7:
                        return new int[]{1, 0};
                    case 8:
                        return new int[]{2, 1};
                    case 9:
                        return new int[]{3, 2};
                    case 10:
                        return new int[]{2, 3};
                    case 11:
                        return new int[]{1, 2};
                    case 12:
                        return new int[]{0, 1};
                    case 13:
                        return new int[]{0, 0};
                    case 14:
                        return new int[]{0, 0};
                }
            case 3:
                switch (frame) {
                    case 1:
                        return new int[]{0, 0, 0};
                    case 2:
                        return new int[]{0, 0, 0};
                    case 3:
                        return new int[]{0, 0, 0};
                    case 4:
                        return new int[]{0, 0, 0};
                    case 5:
                        return new int[]{1, 0, 0};
                    case 6:
                        return new int[]{0, 1, 0};
                    case 7:
                        return new int[]{1, 0, 1};
                    case 8:
                        return new int[]{0, 1, 0};
                    case 9:
                        return new int[]{1, 0, 1};
                    case 10:
                        return new int[]{2, 1, 0};
                    case 11:
                        return new int[]{3, 2, 1};
                    case 12:
                        return new int[]{2, 3, 2};
                    case 13:
                        return new int[]{1, 2, 3};
                    case 14:
                        return new int[]{0, 1, 2};
                }
            case 4:
                switch (frame) {
                    case 1:
                        return new int[]{0, 0, 0, 0};
                    case 2:
                        return new int[]{0, 0, 0, 0};
                    case 3:
                        return new int[]{0, 0, 0, 0};
                    case 4:
                        return new int[]{0, 0, 0, 0};
                    case 5:
                        return new int[]{1, 0, 0, 0};
                    case 6:
                        return new int[]{0, 1, 0, 0};
                    case 7:
                        return new int[]{1, 0, 1, 0};
                    case 8:
                        return new int[]{0, 1, 0, 1};
                    case 9:
                        return new int[]{1, 0, 1, 0};
                    case 10:
                        return new int[]{2, 1, 0, 1};
                    case 11:
                        return new int[]{3, 2, 1, 0};
                    case 12:
                        return new int[]{2, 3, 2, 1};
                    case 13:
                        return new int[]{1, 2, 3, 2};
                    case 14:
                        return new int[]{0, 1, 2, 3};
                }
        }



        return null;
    }

    /**
     * Draws a non-negative number from a digit strip whose frame n shows digit n, placed by a MIDP
     * anchor.
     */
    private static void drawNumber(Graphics g, Sprite digits, int value, int x, int y, int spacing, int anchor) {
        int drawX = x;
        int drawY = y;
        int digitCount = 0;
        int rest = value;

        do {
            ++digitCount;
        } while ((rest /= 10) != 0);
        // Anchors follow the MIDP Graphics bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
        // BOTTOM 32). For 120 at anchor 24 with 7-pixel digits and spacing -1, the start is x-18.
        switch (anchor) {
            case 3:
                drawX = x - digitCount * (digits.getWidth() + spacing) / 2;
                drawY = y - digits.getHeight() / 2;
                break;
            case 6:
                drawX = x;
                drawY = y - digits.getHeight() / 2;
                break;
            case 10:
                drawX = x - digitCount * (digits.getWidth() + spacing);
                drawY = y - digits.getHeight() / 2;
                break;
            case 17:
                drawX = x - digitCount * (digits.getWidth() + spacing) / 2;
                break;
            case 20:
                drawX = x;
                break;
            case 24:
                drawX = x - digitCount * (digits.getWidth() + spacing);
                break;
            case 33:
                drawX = x - digitCount * (digits.getWidth() + spacing) / 2;
                drawY = y - digits.getHeight();
                break;
            case 36:
                drawX = x;
                drawY = y - digits.getHeight();
                break;
            case 40:
                drawX = x - digitCount * (digits.getWidth() + spacing);
                drawY = y - digits.getHeight();
        }

        String text = String.valueOf(value);
        int length = text.length();

        // Each character of the decimal text picks its own frame, stepping one digit width plus
        // spacing.
        for (int i = 0; i < length; ++i) {
            digits.setFrame(Integer.valueOf(text.substring(i, i + 1)).intValue());
            digits.setPosition(drawX + i * (digits.getWidth() + spacing), drawY);
            digits.paint(g);
        }

    }

    /**
     * Returns ARGB pixels of a monster image, tinted with addColor when nonzero, or null when
     * flash effects are off. Opaque white becomes transparent white so backgrounds vanish.
     */
    public final int[] loadMonsterImage(BattleUnit unit, String imageFile, int addColor) {
        if (OptionMenu.disableFlashEffects) {
            return null;
        } else if (OptionMenu.cacheMonsterImages && unit.pixelCache != null) {
            // Tints and fades change the pixels they are given: hand out a copy and keep the cache plain
            int[] pixels = new int[unit.pixelCache.length];
            System.arraycopy(unit.pixelCache, 0, pixels, 0, pixels.length);
            return addColor == 0 ? pixels : tintPixels(pixels, addColor);
        } else {
            Image image = null;
            try {
                image = Image.createImage(new StringBuffer().append("/images/battle/monster/").append(imageFile).toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Decodes the image into the unit's cache; with caching on, the recursive call then
            // returns a copy from the cache branch.
            unit.pixelCache = new int[image.getHeight() * image.getWidth()];
            image.getRGB(unit.pixelCache, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            for (int i = 0; i < unit.pixelCache.length; ++i) {
                if (unit.pixelCache[i] == -1) {// opaque white becomes transparent white
                    unit.pixelCache[i] = 0xffffff;
                }
            }
            if (OptionMenu.cacheMonsterImages) {
                return this.loadMonsterImage(unit, imageFile, addColor);
            }
            // With caching off the cache array itself is returned, so later tinting or fading
            // changes the unit's stored pixels too.
            if (addColor == 0) {
                return unit.pixelCache;
            } else {
                return tintPixels(unit.pixelCache, addColor);
            }
        }
    }

    /**
     * Replaces every non-transparent pixel with the given colour, alpha included, turning the
     * image into a flat silhouette in place.
     */
    private static int[] tintPixels(int[] pixels, int color) {
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] >>> 24 != 0) {
                pixels[i] = color;
            }
        }

        return pixels;
    }

    /**
     * Lowers the alpha of every visible pixel by amount, stopping at 0: alpha 255 with amount 50
     * becomes 205. Fully transparent pixels are left alone, and the array is changed in place.
     */
    public static int[] fadePixels(int[] pixels, int amount) {
        int i, alpha;
        for (i = 0; i < pixels.length; ++i) {
            if ((alpha = pixels[i] >>> 24) != 0) {
                if ((alpha -= amount) < 0) {
                    alpha = 0;
                }

                pixels[i] = pixels[i] & 0xffffff | alpha << 24;
            }
        }

        return pixels;
    }

    /**
     * Besides reviving fallen allies, it stops the tune and sets exitRequested, which ends runLoop
     * after the current frame.
     */
    public final void endBattle() {
        // Fallen allies leave the battle with 1 HP.
        for (int i = 0; i < this.allyCount; i++) {
            if (isDefeated(this.allies[i])) {
                this.allies[i].monster.hp = 1;
            }
        }
        stopMusic();
        this.exitRequested = true;
    }

    /**
     * Stops and closes the player only if it exists and is not closed yet; a failing stop is
     * logged and the player is still closed and dropped.
     */
    private void stopMusic() {
        if ((this.bgmPlayer != null) && (this.bgmPlayer.getState() != Player.CLOSED)) {
            try {
                this.bgmPlayer.stop();
            } catch (MediaException e) {
                System.err.println("music of background is field in closeMusic()!");
                e.printStackTrace();
            }

            this.bgmPlayer.close();
            this.bgmPlayer = null;
        }

    }

    /**
     * Chooses an action for unit index of attacker: first an escape roll of 1 to 100 against its
     * escape rate, otherwise a weighted skill with a target. Kinds are read from the ally's view,
     * so kind 1 aims at the target array and kind 5 at the unit's own side.
     */
    private void decideUnitAction(BattleUnit[] attacker, int index, BattleUnit[] target) {
        if ((RANDOM.nextInt() >>> 16) % 100 + 1 <= attacker[index].monster.escapeRate) {
            attacker[index].actionType = 3;
        } else {
            int choice = pickWeightedIndex(attacker[index].monster);
            Skill skill = new Skill(Integer.parseInt((String) attacker[index].monster.getSkillIds().elementAt(choice)));
            attacker[index].actionId = skill.id;
            switch (skill.targetKind) {
                case 1:
                    attacker[index].targetIndex = pickTargetIndex(target);
                    break;
                case 2:
                    attacker[index].targetIndex = 0;
                    break;
                case 3:
                case 4:
                case 7:
                default:
                    break;
                case 5:
                    attacker[index].targetIndex = pickTargetIndex(attacker);
                    break;
                case 6:
                    attacker[index].targetIndex = 0;
            }

            // The first listed skill, the monster's default, counts as a plain attack; any other
            // is a skill.
            attacker[index].actionType = (byte) (choice == 0 ? 0 : 1);
        }
    }

    /**
     * Rolls 1 to 100: below 40 picks slot roll modulo the count, 40 to 69 the standing unit with
     * the most HP, 70 and up the one with the least. A pick that is down is moved to the next
     * standing unit in turnStep 0.
     */
    private static int pickTargetIndex(BattleUnit[] units) {
        int chosen = 0;
        int roll;
        if ((roll = (RANDOM.nextInt() >>> 16) % 100 + 1) < 40) {
            chosen = roll % units.length;
        } else if (roll >= 40 && roll < 70) {
            for (int i = 0; i < units.length; ++i) {
                if (units[i].state != BattleUnit.DOWN
                        && units[i].monster.hp
                        > units[chosen].monster.hp) {
                    chosen = i;
                }
            }
        } else {
            for (int i = 0; i < units.length; ++i) {
                if (units[i].state != BattleUnit.DOWN
                        && units[i].monster.hp
                        < units[chosen].monster.hp) {
                    chosen = i;
                }
            }
        }

        return chosen;
    }

    /**
     * Picks a skill index by weight, with rolls 1 to total in half-open ranges (lower, upper]:
     * weights 5, 3, 2 and roll 7 pick index 1. A zero total picks index 0.
     */
    private static int pickWeightedIndex(Monster monster) {
        Vector weights = monster.getSkillWeights();
        int total = 0;
        int lower = 0;
        int upper = 0;

        for (int i = 0; i < weights.size(); ++i) {
            total += ((Integer) weights.elementAt(i)).intValue();
        }

        if (total == 0) {
            return 0;
        } else {
            int roll = (RANDOM.nextInt() >>> 16) % total + 1;

            for (int i = 0; i < weights.size(); ++i) {
                upper += ((Integer) weights.elementAt(i)).intValue();
                if (lower < roll && roll <= upper) {
                    return i;
                }

                lower = upper;
            }

            return 0;
        }
    }

    /**
     * Reads /text/<monsterId>: image and name, twenty stat ints, a bounding box stored on the
     * unit, up to three skills, the drop slots and the resisted types. A missing resource returns
     * null, and a read error returns a partly filled monster.
     */
    public static Monster loadMonster(int monsterId, BattleUnit unit) {
        InputStream input;
        if ((input = BattleScene.class.getResourceAsStream(new StringBuffer().append("/text/").append(monsterId).toString())) == null) {
            return null;
        }

        DataInputStream dis = new DataInputStream(input);
        Monster monster = new Monster();
        int i;
        byte extraCount;

        try {
            monster.id = monsterId;
            monster.imageFile = dis.readUTF();
            monster.name = dis.readUTF();
            monster.level = dis.readInt();
            monster.baseMaxHp = dis.readInt();
            monster.hp = dis.readInt();
            monster.baseMaxMp = dis.readInt();
            monster.mp = dis.readInt();
            monster.attack = dis.readInt();
            monster.defense = dis.readInt();
            monster.magicAttack = dis.readInt();
            monster.magicDefense = dis.readInt();
            monster.agility = dis.readInt();
            monster.luck = dis.readInt();
            monster.hitRate = dis.readInt();
            monster.evasionRate = dis.readInt();
            monster.criticalRate = dis.readInt();
            monster.counterRate = dis.readInt();
            monster.exp = dis.readInt();
            monster.gold = dis.readInt();
            int[] bounds = {
                dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt()
            };
            if (unit != null) {
                unit.bounds = bounds;
            }

            int skillCount = 0;
            // Three id and weight pairs are always read; id -1 marks an empty slot and is skipped,
            // and the first valid skill becomes the default attack.
            for (i = 0; i < 3; i++) {
                int skillId = dis.readInt();
                int weight = dis.readInt();
                if (skillId != -1) {
                    monster.getSkillIds().addElement(String.valueOf(skillId));
                    monster.getSkillWeights().addElement(new Integer(weight));
                    if (skillCount == 0) {
                        monster.defaultSkillId = skillId;
                    }
                    skillCount++;
                }
            }

            // Drop arrays are created at DROP_COUNT, then each slot reads item id, rate and
            // condition in that order.
            if (monster.dropItemIds == null) {
                monster.dropItemIds = new int[Monster.DROP_COUNT];
            }
            if (monster.dropRates == null) {
                monster.dropRates = new int[Monster.DROP_COUNT];
            }
            if (monster.dropConditions == null) {
                monster.dropConditions = new int[Monster.DROP_COUNT];
            }

            for (int j = 0; j < Monster.DROP_COUNT; j++) {
                monster.dropItemIds[j] = dis.readInt();
                monster.dropRates[j] = dis.readInt();
                monster.dropConditions[j] = dis.readInt();
            }

            // A count byte of 0 or less leaves the resisted types unset.
            if ((extraCount = dis.readByte()) > 0) {
                monster.resistedTypes = new int[extraCount];
                for (i = 0; i < monster.resistedTypes.length; i++) {
                    monster.resistedTypes[i] = dis.readInt();
                }
            }
        } catch (IOException e) {
            System.err.println("dis read int err!!");
            e.printStackTrace();
        }

        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return monster;
    }

    /**
     * Gives x,y pairs for parties of one to three allies; any other count gets null.
     */
    private static int[] getFormationOffsets(int allyCount) {
        switch (allyCount) {
            case 1:
                return new int[]{122, 55};
            case 2:
                return new int[]{118, 33, 131, 78};
            case 3:
                return new int[]{115, 34, 121, 60, 120, 85};
            default:
                return null;
        }
    }
}
