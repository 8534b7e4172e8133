package unnamed;

import java.util.Vector;

/** The state of the game being played: gold, what is owned and the party. */
public final class GameConfig {
    public int gold;
    // {id, count} each
    public Vector items = new Vector();
    public Vector equipments = new Vector();
    public Vector members = new Vector();
}
