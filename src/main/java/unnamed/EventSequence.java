/*
 * A battle event fires once: isTriggered turns true when BattleScene's turn counter reaches turn,
 * and run sets the named switch and marks the event done. count and hasPending treat a null list
 * as empty.
 */
package unnamed;

import java.util.Vector;

/** A battle event: once its turn comes, it sets the game switch it names. */
public final class EventSequence {
    public int turn;
    public int switchId;
    public boolean done;

    public EventSequence(int turn, int switchId) {
        this.turn = turn;
        this.switchId = switchId;
    }

    public static int count(Vector list) {
        return list == null ? 0 : list.size();
    }

    public static boolean hasPending(Vector list) {
        for (int i = 0; i < count(list); ++i) {
            if (!((EventSequence) list.elementAt(i)).done) {
                return true;
            }
        }

        return false;
    }

    public boolean isTriggered() {
        return !this.done && BattleScene.instance.turnCounter >= this.turn;
    }

    public void run() {
        // switchId must be below SaveData.SWITCH_COUNT (32), the length of unlocked.
        Session.current.state.unlocked[this.switchId] = true;
        this.done = true;
    }
}
