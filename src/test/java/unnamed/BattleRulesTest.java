/*
 * Tests BattleCalculator and StatusEffects on units built from the monster data records, so the
 * expected numbers rest on those records' stats, such as the slime's 30 HP. Each test first sets
 * the stats it relies on directly on the unit's monster. It then calls calculate and apply and
 * reads the damage, hit and critical results or the target's HP and MP. The tests also cover sleep
 * immunity, poison ticks and turn counting, escape by speed, and level-up thresholds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The battle's rules, on units made from the data records. */
public class BattleRulesTest {
    private static BattleUnit unit(int monsterId, int side) {
        BattleUnit unit = new BattleUnit();
        unit.monster = BattleScene.loadMonster(monsterId, unit);
        unit.side = side;
        return unit;
    }

    /**
     * Gives the unit the action type and id that calculate reads; per the comment below, type 1 is
     * a skill.
     */
    private static BattleUnit acting(int monsterId, int actionType, int actionId) {
        BattleUnit unit = unit(monsterId, 0);
        unit.actionType = (byte) actionType;
        unit.actionId = actionId;
        return unit;
    }

    @Test
    public void damageHitAndCritical() {
        BattleCalculator calculator = new BattleCalculator();
        BattleUnit hero = acting(3001, 0, 1001);
        BattleUnit slime = unit(2001, 1);
        hero.monster.attack = 10;
        hero.monster.criticalRate = 0;
        // Attack 10 at power 100 against defense 2: 10 - 1
        calculator.calculate(hero, slime);
        assertTrue(calculator.hit);
        assertFalse(calculator.critical);
        assertEquals(9, calculator.damage);

        // A critical doubles the damage: 9 * 2 = 18.
        hero.monster.criticalRate = 100;
        calculator.calculate(hero, slime);
        assertTrue(calculator.critical);
        assertEquals(18, calculator.damage);

        slime.monster.defense = 500;
        calculator.calculate(hero, slime);
        // Defense far above attack does not take the damage to zero or below; here it is 2.
        assertEquals(2, calculator.damage);

        hero.monster.hitRate = 0;
        calculator.calculate(hero, slime);
        // With hitRate 0 the attack misses and deals 0.
        assertFalse(calculator.hit);
        assertEquals(0, calculator.damage);

        // A skill strikes with magic attack against magic defense, and is never critical: 6 * 150 / 100 - 0
        BattleUnit mage = acting(3002, 1, 1003);
        mage.monster.magicAttack = 6;
        mage.monster.criticalRate = 100;
        BattleUnit slime2 = unit(2001, 1);
        calculator.calculate(mage, slime2);
        assertFalse(calculator.critical);
        assertEquals(9, calculator.damage);

        // Against all enemies each target takes what was worked out against it
        BattleUnit tough = unit(2001, 1);
        tough.monster.magicDefense = 10;
        calculator.calculate(mage, tough);
        // The magic defense of 10 takes off half its value: 9 - 5 = 4.
        assertEquals(4, calculator.damage);
        calculator.apply(mage, slime2);
        calculator.apply(mage, tough);
        // Both targets start at the record's 30 HP.
        assertEquals(30 - 9, slime2.monster.hp);
        assertEquals(30 - 4, tough.monster.hp);
    }

    @Test
    public void healingStaysWithinBounds() {
        BattleCalculator calculator = new BattleCalculator();
        BattleUnit mage = acting(3002, 1, 1004);
        BattleUnit hero = unit(3001, 0);
        hero.monster.hp = 50;
        calculator.calculate(mage, hero);
        // Negative damage heals; 50 + 36 would be 86, but HP stops at 60.
        assertEquals(-30 - 12 / 2, calculator.damage);
        calculator.apply(mage, hero);
        assertEquals(60, hero.monster.hp);

        BattleUnit drinker = acting(3002, 2, 1102);
        hero.monster.mp = 5;
        calculator.calculate(drinker, hero);
        // The item deals no damage but raises MP from 5 to 10.
        assertEquals(0, calculator.damage);
        calculator.apply(drinker, hero);
        assertEquals(10, hero.monster.mp);

        BattleUnit slime = acting(2001, 0, 1002);
        slime.monster.attack = 1000;
        slime.monster.hitRate = 100;
        calculator.calculate(slime, hero);
        calculator.apply(slime, hero);
        // A blow far above the remaining HP leaves it at 0, not below.
        assertEquals(0, hero.monster.hp);
    }

    @Test
    public void statusEffectsAndTheirDurations() {
        BattleCalculator calculator = new BattleCalculator();
        BattleUnit hero = acting(3001, 1, 1005);
        BattleUnit slime = unit(2001, 1);
        calculator.calculate(hero, slime);
        calculator.apply(hero, slime);
        // immune is static and describes the last apply, so it is read right after each call.
        assertFalse(BattleCalculator.immune);
        assertTrue(StatusEffects.hasEffect(slime.statusEffects, StatusEffects.SLEEP));

        // The bat resists sleep
        BattleUnit bat = unit(2002, 1);
        calculator.calculate(hero, bat);
        calculator.apply(hero, bat);
        assertTrue(BattleCalculator.immune);
        assertFalse(StatusEffects.hasEffect(bat.statusEffects, StatusEffects.SLEEP));

        BattleUnit fighter = unit(3003, 0);
        assertEquals(0, StatusEffects.applyTick(fighter));
        StatusEffects.add(fighter.statusEffects, StatusEffects.POISON, 2);
        // Poison takes max(1, max HP / 10); 7 here, so the fighter goes from 70 to 63.
        assertEquals(7, StatusEffects.applyTick(fighter));
        assertEquals(63, fighter.monster.hp);
        StatusEffects.updateDurations(fighter.statusEffects, 1);
        // A second call for the same turn does nothing, so the poison's 2 turns only drop to 1.
        StatusEffects.updateDurations(fighter.statusEffects, 1);
        assertTrue(StatusEffects.hasEffect(fighter.statusEffects, StatusEffects.POISON));
        // Turn 2 takes the last turn, and the effect is removed.
        StatusEffects.updateDurations(fighter.statusEffects, 2);
        assertFalse(StatusEffects.hasEffect(fighter.statusEffects, StatusEffects.POISON));
    }

    @Test
    public void escapeDependsOnSpeed() {
        BattleUnit[] fast = {unit(3001, 0), unit(3003, 0)};
        BattleUnit[] slow = {unit(2001, 1), unit(2002, 1)};
        // Repeated 30 times, so a chance-based result would show; the outcome must hold on every
        // try.
        for (int i = 0; i < 30; ++i) {
            assertTrue(BattleCalculator.tryEscape(fast, slow));
            assertFalse(BattleCalculator.tryEscape(slow, fast));
        }

        // A fallen unit doesn't count: the slime alone is far slower than the fighter
        BattleUnit[] party = {unit(2001, 0), unit(3001, 0)};
        // With the fighter down, only the slime's speed counts against the lone 3003.
        party[1].state = BattleUnit.DOWN;
        for (int i = 0; i < 30; ++i) {
            assertFalse(BattleCalculator.tryEscape(party, new BattleUnit[]{unit(3003, 1)}));
        }
    }

    @Test
    public void levelUpThresholds() {
        Monster hero = unit(3001, 0).monster;
        hero.maxLevel = 3;
        Vector lines = new Vector();
        hero.exp = 39;
        // 39 experience is below the level 2 threshold of 40, so the level stays at 1.
        BattleCalculator.checkLevelUp(hero, lines);
        assertEquals(1, hero.level);
        hero.exp = 40;
        BattleCalculator.checkLevelUp(hero, lines);
        assertEquals(2, hero.level);
        assertEquals(71, hero.baseMaxHp);
        // Each level gained adds one line: the monster's name, the level-up text and the new
        // level.
        assertEquals("勇者" + GameText.getLevelUp() + 2, lines.elementAt(0));
        hero.exp = 1000;
        BattleCalculator.checkLevelUp(hero, lines);
        // maxLevel 3 stops the climb at 3 however much experience there is, so only one more line
        // is added.
        assertEquals(3, hero.level);
        assertEquals(2, lines.size());
    }
}
