import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data records under src/main/resources/text/, as the game reads them with DataInputStream.
 * Run from the project root after a change here: java data/Records.java
 */
public class Records {
    static DataOutputStream out;

    public static void main(String[] args) throws IOException {
        // Party members: image, name, level, max HP, HP, max MP, MP, attack, defense, magic attack, magic defense,
        // agility, luck, hit rate, evasion rate, critical rate, counter rate, exp, gold, bounds, three skills with weights
        monster(3001, "hero.png", "勇者", 1, 60, 10, 14, 8, 6, 5, 10, 100, 0, 10, 0, 0, 24, 32, new int[]{1001, 0, 1005, 0}, null, null);
        monster(3002, "mage.png", "法師", 1, 45, 20, 8, 5, 12, 8, 9, 100, 0, 5, 0, 0, 24, 32, new int[]{1001, 0, 1003, 0, 1004, 0}, null, null);
        monster(3003, "fighter.png", "武僧", 1, 70, 6, 18, 9, 2, 3, 10, 100, 0, 15, 0, 0, 24, 32, new int[]{1001, 0}, null, null);
        // Enemies: then the drops (item, rate, switch + 1 or 0) and the status effects they resist
        monster(2001, "slime.png", "史萊姆", 1, 30, 0, 12, 2, 0, 0, 3, 90, 0, 0, 3, 5, 32, 24, new int[]{1002, 100}, new int[]{1101, 30, 0, 1201, 10, 0}, null);
        monster(2002, "bat.png", "蝙蝠", 1, 24, 0, 10, 1, 0, 0, 4, 90, 0, 0, 2, 4, 32, 24, new int[]{1002, 70, 1006, 30}, new int[]{1202, 10, 0, 0, 0, 0}, new int[]{1});
        monster(2003, "ogre.png", "食人魔", 5, 400, 0, 40, 20, 0, 5, 2, 100, 0, 0, 30, 50, 48, 48, new int[]{1002, 100}, null, null);

        open("party");
        out.writeByte(3);
        // Then the equipment worn: weapon, armour, helm, shield, accessory
        member(3001, "hero", new int[]{1201, 0, 0, 0, 0});
        member(3002, "mage", new int[]{0, 0, 0, 0, 0});
        member(3003, "fighter", new int[]{0, 0, 0, 0, 0});
        out.close();

        // Skills: name, description, target kind, effect, MP cost, power, icon, status type, chance, turns
        skill(1001, "攻擊", "普通的攻擊", 5, 1, 0, 100, 0, 0, 0, 0);
        skill(1002, "撲咬", "敵人的攻擊", 1, 1, 0, 100, 0, 0, 0, 0);
        skill(1003, "火焰", "以火焰燒灼敵方全體", 6, 2, 4, 150, 1, 0, 0, 0);
        skill(1004, "治療", "回復我方一人的HP", 1, 3, 3, -30, 2, 0, 0, 0);
        skill(1005, "催眠粉", "使敵人一體睡著", 5, 2, 2, 0, 3, 1, 100, 2);
        skill(1006, "毒針", "可能使對象中毒", 1, 1, 0, 80, 0, 2, 50, 3);

        // Items: name, description, target kind, effect, HP, MP, use type, icon, the members who may not use it,
        // short name, price, shop icon, key item, sellable
        item(1101, "藥草", "回復我方一人30點HP", 1, 3, 30, 0, 0, 0, new int[0], "藥草", 10, 5, false, true);
        item(1102, "魔法水", "回復10點MP，勇者不能使用", 1, 3, 0, 10, 1, 1, new int[]{3001}, "魔法水", 30, 5, false, true);
        item(1103, "古老的鑰匙", "打開古老之門的鑰匙", 1, 3, 0, 0, 3, 0, new int[0], "鑰匙", 0, 5, true, false);
        // Equipment: name, short name, price, kind (0 weapon, 1 armour, 2 helm, 3 shield, 4 accessory), attack,
        // defense, sellable, the members who may equip it
        equipment(1201, "銅劍", "銅劍", 50, 0, 5, 0, true, new int[]{3001, 3003});
        equipment(1202, "皮甲", "皮甲", 40, 1, 0, 4, true, new int[]{3001, 3002, 3003});
        equipment(1203, "勇者之證", "勇者證", 0, 4, 1, 1, false, new int[]{3001});

        // Effects: duration, effect frame size, actor sprite frame size, position, mode (0 on the targets,
        // 1 at the position), flash colour, looped, effect file, actor sprite file
        effect(1, 8, 32, 32, 24, 32, 0, 0, 0, 0xFFFF0000, true, "slash.png", "");
        effect(2, 12, 48, 48, 24, 32, 10, 20, 1, 0xFFFF8000, false, "fire.png", "cast.png");
        effect(3, 10, 32, 32, 24, 32, 0, 0, 0, 0, true, "heal.png", "");

        // Teams: monsters with their places, background, music, events (turn, switch)
        team(1, new int[]{2001, 20, 40, 2002, 60, 20}, "field.png", "2201001.mid", new int[]{2, 3});
        team(2, new int[]{2003, 30, 30}, "cave.png", "2201002.mid", new int[0]);
    }

    static void open(String name) throws IOException {
        File file = new File("src/main/resources/text/" + name);
        file.getParentFile().mkdirs();
        out = new DataOutputStream(new FileOutputStream(file));
    }

    static void monster(int id, String image, String name, int level, int hp, int mp, int attack, int defense, int magicAttack,
                        int magicDefense, int agility, int hitRate, int evasionRate, int criticalRate, int exp, int gold,
                        int width, int height, int[] skills, int[] drops, int[] resists) throws IOException {
        open(String.valueOf(id));
        out.writeUTF(image);
        out.writeUTF(name);
        int[] stats = {level, hp, hp, mp, mp, attack, defense, magicAttack, magicDefense, agility, 0, hitRate, evasionRate,
            criticalRate, 0, exp, gold, 0, 0, width, height};
        for (int i = 0; i < stats.length; ++i) {
            out.writeInt(stats[i]);
        }

        for (int i = 0; i < 6; ++i) {
            out.writeInt(i < skills.length ? skills[i] : i % 2 == 0 ? -1 : 0);
        }

        for (int i = 0; i < 6; ++i) {
            out.writeInt(drops == null ? 0 : drops[i]);
        }

        resists = resists == null ? new int[0] : resists;
        out.writeByte(resists.length);
        for (int i = 0; i < resists.length; ++i) {
            out.writeInt(resists[i]);
        }

        out.close();
    }

    static void member(int id, String name, int[] equipped) throws IOException {
        out.writeInt(id);
        out.writeBoolean(true);
        int[] layout = {24, 32, 0, 0, 24, 32};
        for (int i = 0; i < layout.length; ++i) {
            out.writeInt(layout[i]);
        }

        out.writeUTF(name + "_state.png");
        out.writeUTF(name + "_win.png");
        out.writeUTF(name + "_hit.png");
        out.writeUTF("item_use.png");
        out.writeInt(10);
        out.writeUTF(name + ".png");
        for (int i = 0; i < equipped.length; ++i) {
            out.writeInt(equipped[i]);
        }
    }

    static void skill(int id, String name, String description, int kind, int effect, int mp, int power, int icon,
                      int status, int chance, int turns) throws IOException {
        open(String.valueOf(id));
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeByte(kind);
        out.writeShort(effect);
        out.writeShort(mp);
        out.writeShort(power);
        out.writeByte(icon);
        out.writeByte(status);
        out.writeByte(chance);
        out.writeByte(turns);
        out.close();
    }

    static void item(int id, String name, String description, int kind, int effect, int hp, int mp, int useType, int icon,
                     int[] excluded, String shortName, int price, int iconFrame, boolean key, boolean sellable) throws IOException {
        open(String.valueOf(id));
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeByte(kind);
        out.writeShort(effect);
        out.writeShort(hp);
        out.writeShort(mp);
        out.writeByte(useType);
        out.writeByte(icon);
        out.writeByte(excluded.length);
        for (int i = 0; i < excluded.length; ++i) {
            out.writeInt(excluded[i]);
        }

        out.writeUTF(shortName);
        out.writeInt(price);
        out.writeByte(iconFrame);
        out.writeBoolean(key);
        out.writeBoolean(sellable);
        out.close();
    }

    static void equipment(int id, String name, String shortName, int price, int kind, int attack, int defense,
                          boolean sellable, int[] members) throws IOException {
        open(String.valueOf(id));
        out.writeUTF(name);
        out.writeUTF(shortName);
        out.writeInt(price);
        out.writeByte(kind);
        out.writeShort(attack);
        out.writeShort(defense);
        out.writeBoolean(sellable);
        out.writeByte(members.length);
        for (int i = 0; i < members.length; ++i) {
            out.writeInt(members[i]);
        }

        out.close();
    }

    static void effect(int id, int duration, int width, int height, int actorWidth, int actorHeight, int x, int y, int mode,
                       int colour, boolean loop, String file, String actorFile) throws IOException {
        open("EffectCollection/" + id);
        int[] params = {duration, width, height, actorWidth, actorHeight, x, y, mode};
        for (int i = 0; i < params.length; ++i) {
            out.writeShort(params[i]);
        }

        out.writeInt(colour);
        out.writeBoolean(loop);
        out.writeUTF(file);
        out.writeUTF(actorFile);
        out.close();
    }

    static void team(int no, int[] monsters, String background, String music, int[] events) throws IOException {
        open("Team/" + no);
        out.writeByte(monsters.length / 3);
        for (int i = 0; i < monsters.length; ++i) {
            out.writeInt(monsters[i]);
        }

        out.writeUTF(background);
        out.writeUTF(music);
        out.writeByte(events.length / 2);
        for (int i = 0; i < events.length; ++i) {
            out.writeShort(events[i]);
        }

        out.close();
    }
}
