/*
 * Builds one piece of equipment from its data record, read in the order Records.equipment writes
 * it: name, short name, price, kind, attack, defense, sellable, then a count byte followed by that
 * many member ids. On an IOException the id and stack trace are printed, and fields not yet read
 * keep their defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A piece of equipment, as its data record /text/<id> gives it. */
public final class Equipment {
    public int id;
    public String name = "";
    public String shortName = "";
    public int price;
    // 0 weapon, 1 armour, 2 helm, 3 shield, 4 accessory
    public int kind;
    public short attack;
    public short defense;
    public boolean sellable;
    public int[] equippableMemberIds;

    public Equipment(int id) {
        this.id = id;
        DataInputStream input = GameConfig.openRecord(String.valueOf(id));
        try {
            this.name = input.readUTF();
            this.shortName = input.readUTF();
            this.price = input.readInt();
            this.kind = input.readByte();
            this.attack = input.readShort();
            this.defense = input.readShort();
            this.sellable = input.readBoolean();
            // The length comes from the count byte, so an empty member list gives an empty array,
            // not null.
            this.equippableMemberIds = new int[input.readByte()];
            for (int i = 0; i < this.equippableMemberIds.length; ++i) {
                this.equippableMemberIds[i] = input.readInt();
            }

            input.close();
        } catch (IOException e) {
            System.err.println("read equipment " + id + " error");
            e.printStackTrace();
        }
    }
}
