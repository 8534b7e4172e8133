/*
 * Reads enemy team records through one lazily made shared instance. The record holds a byte count,
 * three ints per monster, two UTF strings, a byte event count and two shorts per event. getTeam
 * and getEvents both parse the whole record and keep only one of the two vectors, so asking for
 * both reads it twice.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/** The enemy teams, each in its data record /text/Team/<no>. */
public final class TeamRepository {
    private static TeamRepository instance;

    public static TeamRepository getInstance() {
        if (instance == null) {
            instance = new TeamRepository();
        }

        return instance;
    }

    // int[] {count, then monster id, x, y per monster}, the background file, the music file
    public Vector getTeam(int no) {
        return this.read(no, false);
    }

    // The team's battle events
    public Vector getEvents(int no) {
        return this.read(no, true);
    }

    private Vector read(int no, boolean events) {
        Vector team = new Vector();
        Vector sequence = new Vector();
        DataInputStream input = GameConfig.openRecord("Team/" + no);
        try {
            int count = input.readByte();
            // For count 2 the array has 7 slots: {2, id1, x1, y1, id2, x2, y2}.
            int[] members = new int[1 + count * 3];
            members[0] = count;
            for (int i = 1; i < members.length; ++i) {
                members[i] = input.readInt();
            }

            team.addElement(members);
            team.addElement(input.readUTF());
            team.addElement(input.readUTF());
            // A count byte of 0 or below adds no events.
            for (int i = input.readByte(); i > 0; --i) {
                sequence.addElement(new EventSequence(input.readShort(), input.readShort()));
            }

            input.close();
        } catch (IOException e) {
            System.err.println("read team " + no + " error");
            e.printStackTrace();
        }

        return events ? sequence : team;
    }
}
