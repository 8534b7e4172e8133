package unnamed;

import java.util.Vector;

/** A monster of the battle, enemy or party member, as its data record gives it. */
public final class Monster {
    public static final int DROP_COUNT = 2;

    public int id;
    public String imageFile;
    public String name;
    public int level;
    public int baseMaxHp;
    public int hp;
    public int baseMaxMp;
    public int mp;
    public int attack;
    public int defense;
    public int magicAttack;
    public int magicDefense;
    public int agility;
    public int luck;
    public int hitRate;
    public int evasionRate;
    public int criticalRate;
    public int counterRate;
    public int exp;
    public int gold;
    public int defaultSkillId;
    public int escapeRate;
    public int[] dropItemIds;
    public int[] dropRates;
    public int[] dropConditions;
    // The status effect types that the monster resists
    public int[] resistedTypes;
    /**
     * getSkillIds and getSkillWeights hand out these Vectors themselves, so changes made through
     * them change the monster.
     */
    private Vector skillIds = new Vector();
    private Vector skillWeights = new Vector();

    // Party members only
    public boolean inParty;
    // Frame width, frame height, then the four bounds
    public int[] layout;
    public String portraitFile;
    public String victoryFile;
    public String hitEffectFile;
    public String itemEffectFile;
    public int maxLevel;
    // The map sprite under /images/man/ and the equipment worn: 0 for none
    public String imageName;
    /**
     * Slots by index are weapon, armor, helm, shield and accessory. The party record supplies one
     * int for each slot.
     */
    public int[] equippedIds = new int[5];

    public int getWeaponId() {
        return this.equippedIds[0];
    }

    public int getArmorId() {
        return this.equippedIds[1];
    }

    public int getHelmId() {
        return this.equippedIds[2];
    }

    public int getShieldId() {
        return this.equippedIds[3];
    }

    public int getAccessoryId() {
        return this.equippedIds[4];
    }

    public Vector getSkillIds() {
        return this.skillIds;
    }

    public Vector getSkillWeights() {
        return this.skillWeights;
    }
}
