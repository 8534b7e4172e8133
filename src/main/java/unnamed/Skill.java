package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A skill, as its data record /text/<id> gives it. */
public final class Skill {
    public int id;
    public String name = "";
    public String description = "";
    // 1 one ally, 2 all allies, 3 one fallen ally, 4 all fallen allies, 5 one enemy, 6 all enemies, 7 oneself
    public int targetKind;
    public int effectId;
    public int mpCost;
    // Damage strength in percent of the attack; below 0 it heals
    public int power;
    public int icon;
    // The status effect it may inflict (0 none), its chance in percent and its turns
    public int statusType;
    public int statusChance;
    public int statusTurns;

    public Skill(int id) {
        this.id = id;
        DataInputStream input = GameConfig.openRecord(String.valueOf(id));
        try {
            this.name = input.readUTF();
            this.description = input.readUTF();
            this.targetKind = input.readByte();
            this.effectId = input.readShort();
            this.mpCost = input.readShort();
            this.power = input.readShort();
            this.icon = input.readByte();
            this.statusType = input.readByte();
            this.statusChance = input.readByte();
            this.statusTurns = input.readByte();
            input.close();
        } catch (IOException e) {
            System.err.println("read skill " + id + " error");
            e.printStackTrace();
        }
    }
}
