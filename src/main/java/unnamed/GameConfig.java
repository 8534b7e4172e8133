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
                this.members.addElement(member);
            }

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

    private Vector listOf(int id) {
        return String.valueOf(id).startsWith("12") ? this.equipments : this.items;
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

        entry[1] = Math.min(MAX_COUNT, entry[1] + count);
    }

    // Takes an item or equipment away; the entry goes once none is left
    public void removeItem(int id, int count) {
        int[] entry = this.findItemEntry(id);
        if (entry != null) {
            entry[1] -= count;
            if (entry[1] <= 0) {
                this.listOf(id).removeElement(entry);
            }
        }
    }

    public void addGold(int amount) {
        this.gold += amount;
    }
}
