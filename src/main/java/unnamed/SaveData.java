package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

/** One save: the header fields, the game's switches, the counters and the owned items as record bytes. */
public final class SaveData {
    public static boolean isLocked = false;
    public static boolean unsellable = false;
    public static boolean continueAllowed = false;
    // As the optional /text/set gives them
    public static boolean hasSound;
    public static boolean hasKeypad;
    public static boolean hasFullScreen;
    public static String appName;
    public static String appUrl;

    public static final int SWITCH_COUNT = 32;
    public static final int MAX_ENTRIES = 16;

    public String name = "";
    public int level;
    public int gold;
    public int steps;
    public int playTime;
    public int mapX;
    public int mapY;
    public boolean[] unlocked = new boolean[SWITCH_COUNT];
    // The switches that a New Game keeps from the stored save
    public int[] unlockedIds = {0};
    // Level, experience, HP and MP of each party member
    public int[] counters = new int[12];
    // One record each: 0 the items, 1 the equipment, as {id, count} pairs of shorts
    public int[] itemIds = {0, 1};
    private byte[][] itemBytes = new byte[2][MAX_ENTRIES * 4];

    // A new save holds the game's state as it is now
    public SaveData() {
        if (RPGMIDlet.midlet != null && RPGMIDlet.midlet.config != null) {
            this.capture(RPGMIDlet.midlet.config);
        }
    }

    public byte[] getItemBytes(int id) {
        return id >= 0 && id < this.itemBytes.length ? this.itemBytes[id] : null;
    }

    public void capture(GameConfig config) {
        this.gold = config.gold;
        encode(config.items, this.itemBytes[0]);
        encode(config.equipments, this.itemBytes[1]);
        for (int i = 0; i < config.members.size() && 4 * i < this.counters.length; ++i) {
            Monster member = (Monster) config.members.elementAt(i);
            this.counters[4 * i] = member.level;
            this.counters[4 * i + 1] = member.exp;
            this.counters[4 * i + 2] = member.hp;
            this.counters[4 * i + 3] = member.mp;
        }
    }

    public void restore(GameConfig config) {
        config.gold = this.gold;
        decode(this.itemBytes[0], config.items);
        decode(this.itemBytes[1], config.equipments);
        for (int i = 0; i < config.members.size() && 4 * i < this.counters.length; ++i) {
            Monster member = (Monster) config.members.elementAt(i);
            while (member.level < this.counters[4 * i]) {
                BattleCalculator.levelUp(member);
            }

            member.exp = this.counters[4 * i + 1];
            member.hp = this.counters[4 * i + 2];
            member.mp = this.counters[4 * i + 3];
        }
    }

    private static void encode(Vector entries, byte[] bytes) {
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = 0;
        }

        for (int i = 0; i < entries.size() && i < MAX_ENTRIES; ++i) {
            int[] entry = (int[]) entries.elementAt(i);
            bytes[4 * i] = (byte) (entry[0] >> 8);
            bytes[4 * i + 1] = (byte) entry[0];
            bytes[4 * i + 2] = (byte) (entry[1] >> 8);
            bytes[4 * i + 3] = (byte) entry[1];
        }
    }

    private static void decode(byte[] bytes, Vector entries) {
        entries.removeAllElements();
        for (int i = 0; i + 3 < bytes.length; i += 4) {
            int id = (bytes[i] & 0xff) << 8 | bytes[i + 1] & 0xff;
            if (id != 0) {
                entries.addElement(new int[]{id, (bytes[i + 2] & 0xff) << 8 | bytes[i + 3] & 0xff});
            }
        }
    }
}
