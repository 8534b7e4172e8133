/*
 * Builds one item from its data record, read in the order Records.item writes it: name,
 * description, target kind, effect id, HP and MP amounts, use type, icon, a count byte with that
 * many excluded member ids, then short name, price, icon frame, key-item and sellable flags. On an
 * IOException the id and stack trace are printed, and fields not yet read keep their defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** An item, as its data record /text/<id> gives it. */
public final class Item {
    public int id;
    public String name = "";
    public String description = "";
    public int targetKind;
    public int effectId;
    public int hpAmount;
    public int mpAmount;
    // 0 anywhere, 1 in battle only, 2 on the field only, 3 never
    public int useType;
    public int icon;
    // The party members who may not use it
    public int[] excludedIds;
    // For the shop
    public String shortName = "";
    public int price;
    public int iconFrame;
    public boolean isKeyItem;
    public boolean sellable;

    public Item(int id) {
        this.id = id;
        DataInputStream input = GameConfig.openRecord(String.valueOf(id));
        try {
            this.name = input.readUTF();
            this.description = input.readUTF();
            this.targetKind = input.readByte();
            this.effectId = input.readShort();
            this.hpAmount = input.readShort();
            this.mpAmount = input.readShort();
            this.useType = input.readByte();
            this.icon = input.readByte();
            int count = input.readByte();
            // Unlike Equipment, an empty list leaves excludedIds null, not an empty array. Record
            // 1101 writes none, so its excludedIds is null; 1102 excludes only 3001.
            if (count > 0) {
                this.excludedIds = new int[count];
                for (int i = 0; i < count; ++i) {
                    this.excludedIds[i] = input.readInt();
                }
            }

            this.shortName = input.readUTF();
            this.price = input.readInt();
            this.iconFrame = input.readByte();
            this.isKeyItem = input.readBoolean();
            this.sellable = input.readBoolean();
            input.close();
        } catch (IOException e) {
            System.err.println("read item " + id + " error");
            e.printStackTrace();
        }
    }
}
