package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** The state of the game being played: gold, what is owned and the party. */
public final class GameConfig {
    public static final int MAX_COUNT = 99;

    public int gold;
    // {id, count} each: items have ids 11..., equipment 12...
    public Vector items = new Vector();
    public Vector equipments = new Vector();
    // The party: Monsters
    public Vector members = new Vector();

    // A New Game's party, from /text/party
    public GameConfig() {
        DataInputStream input = openRecord("party");
        try {
            // Record layout: a count byte, then for each member its id, inParty, six layout ints,
            // four file names, maxLevel, the image name, and one int for each of the five
            // equipment slots. The reads must keep this order.
            for (int count = input.readByte(); count > 0; --count) {
                Monster member = BattleScene.loadMonster(input.readInt(), null);
                member.inParty = input.readBoolean();
                member.layout = new int[6];
                for (int i = 0; i < member.layout.length; ++i) {
                    member.layout[i] = input.readInt();
                }

                member.portraitFile = input.readUTF();
                member.victoryFile = input.readUTF();
                member.hitEffectFile = input.readUTF();
                member.itemEffectFile = input.readUTF();
                member.maxLevel = input.readInt();
                member.imageName = input.readUTF();
                for (int i = 0; i < member.equippedIds.length; ++i) {
                    member.equippedIds[i] = input.readInt();
                }

                this.members.addElement(member);
            }

            // The stream is closed only when the whole record reads. An IOException leaves the
            // party with the members read so far.
            input.close();
        } catch (IOException e) {
            System.err.println("read party error");
            e.printStackTrace();
        }
    }

    // A data record under /text/
    public static DataInputStream openRecord(String name) {
        InputStream input = GameConfig.class.getResourceAsStream("/text/" + name);
        return input == null ? null : new DataInputStream(input);
    }

    public Item getItem(int id) {
        return new Item(id);
    }

    // Id 0 is no equipment
    public Equipment getEquipment(int id) {
        return id == 0 ? null : new Equipment(id);
    }

    public static boolean isEquipment(int id) {
        // This tests the decimal digits: 1201 is equipment and 1101 an item. A negative id never
        // counts as equipment.
        return String.valueOf(id).startsWith("12");
    }

    private Vector listOf(int id) {
        return isEquipment(id) ? this.equipments : this.items;
    }

    // The {id, count} entry of an item or equipment, or null
    public int[] findItemEntry(int id) {
        Vector list = this.listOf(id);
        for (int i = 0; i < list.size(); ++i) {
            int[] entry = (int[]) list.elementAt(i);
            if (entry[0] == id) {
                return entry;
            }
        }

        return null;
    }

    // Adds an item or equipment, up to the carry limit
    public void addItem(int id, int count) {
        int[] entry = this.findItemEntry(id);
        if (entry == null) {
            entry = new int[]{id, 0};
            this.listOf(id).addElement(entry);
        }

        // Anything past 99 is dropped: 95 plus 10 stays at 99.
        entry[1] = Math.min(MAX_COUNT, entry[1] + count);
    }

    // Takes an item or equipment away; the entry goes once none is left
    public void removeItem(int id, int count) {
        // takeItems runs first so that removeItem finds the count at 0 and drops the entry.
        this.takeItems(id, count);
        this.removeItem(id);
    }

    public void addGold(int amount) {
        this.gold += amount;
    }

    public void spendGold(int amount) {
        this.gold -= amount;
    }

    // Adds up to count of an item within the carry limit; answers how many it added
    public int addUpTo(Item item, int count) {
        return this.addWithinLimit(item.id, count);
    }

    public int addUpTo(Equipment equipment, int count) {
        return this.addWithinLimit(equipment.id, count);
    }

    private int addWithinLimit(int id, int count) {
        int[] entry = this.findItemEntry(id);
        // With 95 held and 10 asked, 4 are added. At 99 nothing is added and no entry is made.
        int added = Math.min(count, MAX_COUNT - (entry == null ? 0 : entry[1]));
        if (added > 0) {
            this.addItem(id, added);
        }

        return added;
    }

    // Takes up to count away; answers how many. The entry stays, at 0, until removeItem or removeEquipment
    public int takeItems(int id, int count) {
        int[] entry = this.findItemEntry(id);
        // It never takes more than is held. An id that isn't owned takes 0.
        int taken = entry == null ? 0 : Math.min(count, entry[1]);
        if (taken > 0) {
            entry[1] -= taken;
        }

        return taken;
    }

    public int takeEquipment(int id, int count) {
        return this.takeItems(id, count);
    }

    // The entry still owned, or null once none is left (the entry then gone)
    public int[] removeItem(int id) {
        int[] entry = this.findItemEntry(id);
        // An entry at 0 or below is taken out of its list.
        if (entry != null && entry[1] <= 0) {
            this.listOf(id).removeElement(entry);
            return null;
        }

        return entry;
    }

    public int[] removeEquipment(int id) {
        return this.removeItem(id);
    }
}
