package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.RPGMIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Battles as the field's Battle command starts them. */
public class BattleTest {
    private static final String FIELD = "unnamed.Session.play";

    @BeforeClass
    public static void boot() {
        Game.startInTheField();
    }

    @Before
    public void freshGame() {
        // Only the config is replaced: Session.current and its switches carry over from test to
        // test.
        RPGMIDlet.midlet.config = new GameConfig();
    }

    @After
    public void backInTheField() {
        // Fails the test if the battle hasn't handed back to the field within Game.at's 1.5
        // seconds.
        Game.at("the field", FIELD);
    }

    private static Monster member(int index) {
        return (Monster) RPGMIDlet.midlet.config.members.elementAt(index);
    }

    // Starts a battle against one team from the field, and waits for the first command
    private static BattleScene fight(int team) {
        // A single team, so the draw can only pick this one.
        Session.current.teamIds = new int[]{team};
        while (Session.current.selected != Session.BATTLE) {
            Game.tap(Game.DOWN);
        }

        // Cleared so the wait below can't see a scene left by an earlier battle.
        BattleScene.instance = null;
        Game.tap(Game.FIRE);
        Game.waitFor("the first command", new Game.Check() {
            public boolean ok() {
                // These tests treat phase 1 as the command phase, 2 as the turn running and 3 as
                // the victory's messages.
                return BattleScene.instance != null && BattleScene.instance.phase == 1;
            }
        }, 10000);
        return BattleScene.instance;
    }

    private static void waitForPhase(final BattleScene scene, final int phase) {
        Game.waitFor("phase " + phase, new Game.Check() {
            public boolean ok() {
                // An ended battle also stops the wait, so callers must check the phase themselves.
                return scene.phase == phase || scene.exitRequested;
            }
        }, 30000);
    }

    // Chooses a command for the member whose turn it is: Attack the first enemy, or a command with its list entry
    private static void choose(BattleScene scene, int command, int entry) {
        int ally = scene.allyIndex;
        // Commands by index: 0 Attack, 1 skills, 2 items, 3 Escape, 4 auto battle.
        while (scene.menuIndex != command) {
            Game.tap(Game.RIGHT);
        }

        Game.tap(Game.FIRE);
        for (int i = 0; i < entry; ++i) {
            Game.tap(Game.RIGHT);
        }

        // Every command but Attack takes one FIRE more, for its list entry.
        if (command != 0) {
            Game.tap(Game.FIRE);
        }

        Game.tap(Game.FIRE);
        // Either the next member is asked or the command phase is over.
        assertTrue(scene.allyIndex != ally || scene.phase != 1);
    }

    // Attacks with every member each turn until the battle ends
    private static void attackToTheEnd(final BattleScene scene) {
        long end = System.currentTimeMillis() + 90000;
        while (!scene.exitRequested && System.currentTimeMillis() < end) {
            // In phase 1 FIRE takes whatever command the cursor holds; in phase 3 it pages the
            // messages.
            if (scene.phase == 1 || scene.phase == 3) {
                Game.tap(Game.FIRE);
            } else {
                Game.pause(50);
            }
        }

        assertTrue(scene.exitRequested);
    }

    // Leaves the battle: Escape at the next command, or through the victory's messages
    private static void leave(BattleScene scene) {
        // No assertion here: a battle still running after 30 seconds is caught by backInTheField.
        long end = System.currentTimeMillis() + 30000;
        while (!scene.exitRequested && System.currentTimeMillis() < end) {
            if (scene.phase == 1) {
                choose(scene, 3, 0);
            } else if (scene.phase == 3) {
                Game.tap(Game.FIRE);
            } else {
                Game.pause(50);
            }
        }
    }

    @Test
    public void attackToVictoryBringsRewards() {
        GameConfig config = RPGMIDlet.midlet.config;
        int gold = config.gold;
        BattleScene scene = fight(1);
        // Drops come by their rates: the slime's first always, the others at 1%, on a seed that rolls none of them
        GameConstants.RANDOM.setSeed(1);
        scene.enemies[0].monster.dropRates = new int[]{100, 1};
        scene.enemies[1].monster.dropRates = new int[]{1, 0};
        attackToTheEnd(scene);
        // Phase 3 at the exit means a victory, not an escape or a defeat.
        assertEquals(3, scene.phase);

        // The two enemies' 5 and 4 times 10: 90 gold more.
        assertEquals(gold + (5 + 4) * 10, config.gold);
        assertNotNull(config.findItemEntry(1101));
        assertNull(config.findItemEntry(1201));
        assertNull(config.findItemEntry(1202));
        assertEquals(50, member(0).exp);
        assertEquals(2, member(0).level);
    }

    @Test
    public void aSkillCostsItsMp() {
        BattleScene scene = fight(1);
        // The hero attacks, the mage (member 1) casts entry 1, fire, then the fighter attacks.
        choose(scene, 0, 0);
        // The mage's skills are listed last first: heal, fire, attack
        choose(scene, 1, 1);
        choose(scene, 0, 0);
        Game.waitFor("the end of the turn", new Game.Check() {
            public boolean ok() {
                // The mage's 20 MP less the fire skill's 4.
                return member(1).mp == 20 - 4;
            }
        }, 20000);
        leave(scene);
    }

    @Test
    public void anItemIsUsedUp() {
        RPGMIDlet.midlet.config.addItem(1101, 1);
        // Below full, so the item's effect shows as HP above 20.
        member(0).hp = 20;
        // Weak blows, so that the battle lasts the two turns
        member(1).attack = member(2).attack = 1;
        BattleScene scene = fight(1);
        choose(scene, 2, 0);
        choose(scene, 0, 0);
        choose(scene, 0, 0);
        Game.waitFor("the item's use", new Game.Check() {
            public boolean ok() {
                return member(0).hp > 20;
            }
        }, 20000);
        assertNull(RPGMIDlet.midlet.config.findItemEntry(1101));
        // Asleep next turn, the hero is passed by and gets no item back
        StatusEffects.add(scene.allies[0].statusEffects, StatusEffects.SLEEP, 3);
        waitForPhase(scene, 1);
        choose(scene, 0, 0);
        choose(scene, 0, 0);
        waitForPhase(scene, 2);
        waitForPhase(scene, 1);
        assertNull(RPGMIDlet.midlet.config.findItemEntry(1101));
        leave(scene);
    }

    @Test
    public void anItemChosenBeforeEscapeIsKept() {
        RPGMIDlet.midlet.config.addItem(1101, 1);
        BattleScene scene = fight(1);
        choose(scene, 2, 0);
        // The mage escapes, so the fighter is never asked.
        choose(scene, 3, 0);
        waitForPhase(scene, 2);
        assertNotNull(RPGMIDlet.midlet.config.findItemEntry(1101));
        leave(scene);
    }

    @Test
    public void aFallenEnemyNoLongerActs() {
        member(1).attack = member(2).attack = 1;
        // Only the hero hits hard, so the slime falls in the first turn.
        member(0).attack = 999;
        BattleScene scene = fight(1);
        // The bat never hits, the slime always would
        scene.enemies[1].monster.hitRate = 0;
        scene.enemies[0].monster.hitRate = 1000;
        for (int i = 0; i < 3; ++i) {
            choose(scene, 0, 0);
        }

        waitForPhase(scene, 2);
        waitForPhase(scene, 1);
        assertEquals(BattleUnit.DOWN, scene.enemies[0].state);
        // Party HP summed before the second turn; any blow from the slime would lower it.
        int hp = 0;
        // Weak again, so the second turn doesn't end the battle.
        member(0).attack = 1;
        for (int i = 0; i < 3; ++i) {
            hp += member(i).hp;
            choose(scene, 0, 0);
        }

        waitForPhase(scene, 2);
        waitForPhase(scene, 1);
        assertEquals(hp, member(0).hp + member(1).hp + member(2).hp);
        leave(scene);
    }

    @Test
    public void escapeReturnsToTheField() {
        BattleScene scene = fight(1);
        choose(scene, 3, 0);
        Game.at("the field", FIELD);
        assertTrue(scene.exitRequested);
    }

    @Test
    public void autoBattlesUntilCancelled() {
        final BattleScene scene = fight(2);
        choose(scene, 4, 0);
        final int turn = scene.turnCounter;
        long end = System.currentTimeMillis() + 30000;
        while (scene.turnCounter < turn + 2 && System.currentTimeMillis() < end) {
            // During auto battle the command phase never shows.
            assertFalse(scene.phase == 1);
            Game.pause(10);
        }

        // SOFT2 cancels; the next turn asks for commands again.
        Game.tap(Game.SOFT2);
        waitForPhase(scene, 1);
        assertEquals(1, scene.phase);
        leave(scene);
    }

    @Test
    public void defeatReturnsThePartyWithOneHp() {
        for (int i = 0; i < 3; ++i) {
            member(i).hp = 1;
        }

        BattleScene scene = fight(2);
        attackToTheEnd(scene);
        for (int i = 0; i < 3; ++i) {
            assertEquals(1, member(i).hp);
        }
    }

    @Test
    public void theBattleEventSetsItsSwitch() {
        // Cleared first, since the session's switches outlive each test.
        Session.current.state.unlocked[3] = false;
        for (int i = 0; i < 3; ++i) {
            member(i).attack = 1;
        }

        final BattleScene scene = fight(1);
        choose(scene, 4, 0);
        Game.waitFor("the third turn", new Game.Check() {
            public boolean ok() {
                return scene.turnCounter >= 3;
            }
        }, 30000);
        assertTrue(Session.current.state.unlocked[3]);
        // Auto battle is cancelled first, or leave would never see phase 1 to Escape.
        Game.tap(Game.SOFT2);
        leave(scene);
    }

    @Test
    public void teamsAreChosenByWeightAndSwitch() {
        int[] teams = {1, 2};
        Session.current.state.unlocked[3] = false;
        for (int i = 0; i < 20; ++i) {
            // Team 2 needs switch 3: while it is off, team 2 is never drawn, despite a weight of
            // 100.
            assertEquals(1, new BattleScene(Game.title(), Game.title().graphics, teams, new int[]{1, 100}, new int[]{-1, 3}).monsterTeamNo);
        }

        Session.current.state.unlocked[3] = true;
        for (int i = 0; i < 20; ++i) {
            // With the switch on, a zero weight is never drawn, and all zero falls back to team 1.
            assertEquals(2, new BattleScene(Game.title(), Game.title().graphics, teams, new int[]{0, 1}, new int[]{-1, 3}).monsterTeamNo);
            assertEquals(1, new BattleScene(Game.title(), Game.title().graphics, teams, new int[]{0, 0}, new int[]{-1, 3}).monsterTeamNo);
        }
    }
}
