package unnamed;

import java.util.Vector;

/** The battle's rules: what an action does to its target, escaping and levelling up. */
public final class BattleCalculator implements GameConstants {
    // Whether the last target resisted the status effect of the skill applied to it
    public static boolean immune;
    public boolean hit;
    public boolean critical;
    // HP taken from the target; below 0 it heals
    public int damage;
    // The action last worked out, for apply
    private Skill skill;
    private Item item;

    // Works out the actor's attack, skill or item on the target from their stats; the target keeps its damage for apply
    public void calculate(BattleUnit actor, BattleUnit target) {
        // The target keeps this damage so that apply can use it even after calculations for other
        // targets.
        this.work(actor, target);
        target.damage = this.damage;
    }

    private void work(BattleUnit actor, BattleUnit target) {
        Monster attacker = actor.monster;
        Monster defender = target.monster;
        this.hit = true;
        this.critical = false;
        this.damage = 0;
        // Action type 2 is an item. It never misses, and its HP amount becomes negative damage, so
        // it heals.
        if (actor.actionType == 2) {
            this.item = new Item(actor.actionId);
            this.damage = -this.item.hpAmount;
            return;
        }

        Skill skill = this.skill = new Skill(actor.actionId);
        // A negative power heals and never misses: power -30 with magicAttack 20 gives damage -40.
        if (skill.power < 0) {
            this.damage = skill.power - attacker.magicAttack / 2;
            return;
        }

        // The hit chance is hitRate minus evasionRate, in percent: 95 against 10 hits 85 times in
        // 100. A chance of 0 or below always misses.
        this.hit = roll(100) < attacker.hitRate - defender.evasionRate;
        // A zero-power skill that hits deals nothing, but apply can still give its status effect.
        if (!this.hit || skill.power == 0) {
            return;
        }

        int base;
        if (actor.actionType == 0) {
            this.critical = roll(100) < attacker.criticalRate;
            // Integer arithmetic: attack 40, power 150 and defense 20 give 40*150/100 - 10 = 50.
            base = attacker.attack * skill.power / 100 - defender.defense / 2;
        } else {
            base = attacker.magicAttack * skill.power / 100 - defender.magicDefense / 2;
        }

        // The damage is floored at 1 before the variance, so a strong defender still takes damage.
        base = Math.max(1, base);
        // Within ten percent either way
        base += base * (roll(21) - 10) / 100;
        // A critical doubles the damage after the variance is applied.
        this.damage = Math.max(1, this.critical ? base * 2 : base);
    }

    // Applies what calculate worked out against this target: HP and MP within their bounds, and the skill's status effect
    public void apply(BattleUnit actor, BattleUnit target) {
        Monster defender = target.monster;
        immune = false;
        // bound keeps HP within 0..max, so negative damage heals no higher than the maximum.
        defender.hp = bound(defender.hp - target.damage, target.getMaxHp());
        if (actor.actionType == 2) {
            defender.mp = bound(defender.mp + this.item.mpAmount, target.getMaxMp());
            return;
        }

        // This uses the skill from the last calculate, so apply must follow calculate for the same
        // actor.
        Skill skill = this.skill;
        // A target brought to 0 HP gets no status effect.
        if (skill.statusType != 0 && defender.hp > 0) {
            if (resists(defender, skill.statusType)) {
                immune = true;
            } else if (roll(100) < skill.statusChance) {
                StatusEffects.add(target.statusEffects, skill.statusType, skill.statusTurns);
            }
        }
    }

    // Even speeds give half a chance, each point of speed ahead ten percent more
    public static boolean tryEscape(BattleUnit[] allies, BattleUnit[] enemies) {
        // Two points of average speed ahead give 70 percent. Five or more ahead always escape;
        // five or more behind never do.
        int chance = 50 + 10 * (averageSpeed(allies) - averageSpeed(enemies));
        return roll(100) < chance;
    }

    // Levels up while the experience reaches the next level, up to the maximum level; a line each
    public static void checkLevelUp(Monster monster, Vector messages) {
        // This is a loop, so one large gain can raise several levels: 250 experience at level 3
        // reaches level 5, since expForLevel(5) is 250.
        while (monster.level < monster.maxLevel && monster.exp >= expForLevel(monster.level + 1)) {
            levelUp(monster);
            messages.addElement(monster.name + GameText.getLevelUp() + monster.level);
        }
    }

    // The total experience that a level needs
    public static int expForLevel(int level) {
        return 10 * level * level;
    }

    public static void levelUp(Monster monster) {
        ++monster.level;
        // Max HP grows by a tenth plus 5, so 100 becomes 115.
        monster.baseMaxHp += monster.baseMaxHp / 10 + 5;
        monster.baseMaxMp += 2;
        monster.attack += 2;
        monster.defense += 2;
        monster.magicAttack += 2;
        monster.magicDefense += 1;
        monster.agility += 1;
    }

    private static boolean resists(Monster monster, int statusType) {
        // A null resistedTypes resists nothing.
        for (int i = 0; monster.resistedTypes != null && i < monster.resistedTypes.length; ++i) {
            if (monster.resistedTypes[i] == statusType) {
                return true;
            }
        }

        return false;
    }

    private static int averageSpeed(BattleUnit[] units) {
        int total = 0;
        int count = 0;
        for (int i = 0; i < units.length; ++i) {
            // Downed units don't count. With every unit down, the average is 0.
            if (units[i].state != BattleUnit.DOWN) {
                total += units[i].getSpeed();
                ++count;
            }
        }

        return count == 0 ? 0 : total / count;
    }

    private static int bound(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private static int roll(int range) {
        // The >>> 16 shift leaves a non-negative value, so the result always lies between 0 and
        // range - 1.
        return (RANDOM.nextInt() >>> 16) % range;
    }
}
