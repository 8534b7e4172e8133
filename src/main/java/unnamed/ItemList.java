package unnamed;

import java.util.Vector;

/** A list of ids, in the order they were added. */
public final class ItemList {
    public Vector ids = new Vector();

    public void addItem(int id) {
        this.ids.addElement(new Integer(id));
    }
}
