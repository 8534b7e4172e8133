package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A monster on the field of battle: its sprite, place, state and the action chosen for the turn. */
public final class BattleUnit {
    public static final int WELL = 0;
    public static final int WEAK = 1;
    public static final int DOWN = 2;
    public static final int ACTING = 3;

    public Monster monster;
    public Sprite sprite;
    public Sprite portrait;
    // 0 the party, 1 the enemies
    public int side;
    public int x;
    public int y;
    public int[] bounds;
    public int frameWidth;
    public int frameHeight;
    public int state;
    public boolean canAct = true;
    public boolean statusApplied;
    // 0 attack, 1 skill, 2 item, 3 escape
    public byte actionType;
    public int actionId;
    public int targetIndex;
    // What BattleCalculator.calculate last worked out against this unit
    public int damage;
    public Vector statusEffects = new Vector();
    public int[] pixelCache;
    public int effectX;
    public int effectY;
    public int effectMode;

    // The state from HP; the sprite made on first use and hidden once an enemy is down
    public void refresh() {
        this.state = this.stateFromHp();
        if (this.sprite == null) {
            Image image = TitleScreen.loadImage("/images/battle/monster/" + this.monster.imageFile);
            if (this.frameWidth == 0) {
                this.frameWidth = image.getWidth();
                this.frameHeight = image.getHeight();
            }

            this.sprite = new Sprite(image, this.frameWidth, this.frameHeight);
            this.sprite.setPosition(this.x, this.y);
        }

        if (this.side == 1 && this.state == DOWN) {
            this.sprite.setVisible(false);
        }
    }

    // The state from HP, but a living unit that is acting stays so
    public void updateStatus() {
        if (this.state != ACTING || this.monster.hp <= 0) {
            this.state = this.stateFromHp();
        }
    }

    private int stateFromHp() {
        if (this.monster.hp <= 0) {
            return DOWN;
        }

        return this.monster.hp * 4 <= this.getMaxHp() ? WEAK : WELL;
    }

    public int getSpeed() {
        return this.monster.agility;
    }

    public int getMaxHp() {
        return this.monster.baseMaxHp;
    }

    public int getMaxMp() {
        return this.monster.baseMaxMp;
    }

    public void setEffectPosition(int x, int y) {
        this.effectX = x;
        this.effectY = y;
    }
}
