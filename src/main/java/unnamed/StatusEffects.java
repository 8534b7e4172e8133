package unnamed;

import java.util.Vector;

/** A status effect on a battle unit, lasting some turns. */
public final class StatusEffects {
    public static final int SLEEP = 1;
    public static final int POISON = 2;

    public int type;
    // The frame of state_icon.png, -1 for none
    public int icon;
    public int turns;
    public int lastTurn = -1;

    public StatusEffects(int type, int turns) {
        this.type = type;
        this.icon = type - 1;
        this.turns = turns;
    }

    // Type 1: the unit can't act
    public static boolean hasEffect(Vector list, int type) {
        for (int i = 0; list != null && i < list.size(); ++i) {
            if (((StatusEffects) list.elementAt(i)).type == type) {
                return true;
            }
        }

        return false;
    }

    // Adds an effect, or gives one of the same type its turns again
    public static void add(Vector list, int type, int turns) {
        for (int i = 0; i < list.size(); ++i) {
            StatusEffects effect = (StatusEffects) list.elementAt(i);
            if (effect.type == type) {
                effect.turns = turns;
                return;
            }
        }

        list.addElement(new StatusEffects(type, turns));
    }

    // The HP that the unit's effects take this turn (0 for none), taken from it
    public static int applyTick(BattleUnit unit) {
        int amount = 0;
        if (hasEffect(unit.statusEffects, POISON)) {
            amount = Math.max(1, unit.getMaxHp() / 10);
            unit.monster.hp = Math.max(0, unit.monster.hp - amount);
        }

        return amount;
    }

    // Counts one turn down for each effect, once a turn; effects whose turns are over end
    public static void updateDurations(Vector list, int turn) {
        for (int i = list.size() - 1; i >= 0; --i) {
            StatusEffects effect = (StatusEffects) list.elementAt(i);
            if (effect.lastTurn != turn) {
                effect.lastTurn = turn;
                if (--effect.turns <= 0) {
                    list.removeElementAt(i);
                }
            }
        }
    }
}
