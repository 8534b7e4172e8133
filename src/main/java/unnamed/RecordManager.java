/*
 * Keeps a game save in one MIDP record store. store writes the header at a fixed record, then the
 * switch bytes when asked or when none exist yet, the counters packed as ints, and one record for
 * each item that has bytes. Every write goes through put, which pads the store with empty records
 * so each fixed id exists. save builds the header from SaveData with SaveSerializer, while
 * checkSave writes a header it is given; readSave, hasSave and loadSlot read back only the header
 * record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The RMS save store. Record 8 is the header, 9 one byte a switch (0 = on),
 * 10 the counters, 11 on the item records.
 */
public final class RecordManager {
    public static final String STORE_NAME = "RPGSave";
    public static final int HEADER = 8;
    public static final int SWITCHES = 9;
    public static final int COUNTERS = 10;
    public static final int ITEMS = 11;

    private RecordStore store;
    private byte[] bytes;

    public RecordManager(TitleScreen canvas, Graphics graphics) {
    }

    // Writes a New Game's save; the stored switches stay for loadFlags. False when the phone can't store it.
    public boolean checkSave(SaveData data, byte[] header) {
        return store(data, header, false);
    }

    // Writes the whole save: header, switches, counters and items
    public static boolean save(SaveData data) {
        // The header comes from the save's own fields and SoundManager.savedFlags, and true
        // rewrites record 9 from data.unlocked.
        return store(data, new SaveSerializer(data.name, data.gold, data.steps, data.playTime, data.level, data.mapX, data.mapY, SoundManager.savedFlags).toBytes(), true);
    }

    private static boolean store(SaveData data, byte[] header, boolean withSwitches) {
        try {
            RecordStore target = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // The switches are written too when record 9 does not exist yet, so a first
                // checkSave on an empty store still creates them; on a store that has it,
                // checkSave leaves it as it is.
                write(target, data, header, withSwitches || target.getNextRecordID() <= SWITCHES);
            } finally {
                closeStore(target);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void write(RecordStore target, SaveData data, byte[] header, boolean withSwitches) throws RecordStoreException, IOException {
        put(target, HEADER, header);
        if (withSwitches) {
            byte[] switches = new byte[data.unlocked.length];
            for (int i = 0; i < switches.length; ++i) {
                // Inverted: an unlocked switch is stored as 0, a locked one as 1.
                switches[i] = (byte) (data.unlocked[i] ? 0 : 1);
            }

            put(target, SWITCHES, switches);
        }

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        for (int i = 0; i < data.counters.length; ++i) {
            // Four big-endian bytes a counter, so three counters make a 12-byte record.
            dataStream.writeInt(data.counters[i]);
        }

        dataStream.close();
        put(target, COUNTERS, byteStream.toByteArray());
        int offset = 0;
        // Ids whose getItemBytes is null take no record and the next one fills the gap: with three
        // ids and the middle one null, records 11 and 12 hold the first and third.
        for (int i = 0; i < data.itemIds.length; ++i) {
            byte[] itemBytes = data.getItemBytes(data.itemIds[i]);
            if (itemBytes != null) {
                put(target, ITEMS + offset, itemBytes);
                ++offset;
            }
        }
    }

    // Record ids come in order: empty records fill the ids below the one written
    private static void put(RecordStore target, int id, byte[] data) throws RecordStoreException {
        // Record ids start at 1; on an empty store, putting record 8 first adds eight empty
        // records, ids 1 to 8, then overwrites record 8.
        while (target.getNextRecordID() <= id) {
            target.addRecord(new byte[0], 0, 0);
        }

        target.setRecord(id, data, 0, data.length);
    }

    public boolean hasSave() {
        return this.readSave() != null;
    }

    // The stored header, or null when there is none
    public byte[] readSave() {
        this.bytes = null;
        try {
            RecordStore source = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // A next id above 8 means record 8 was added; otherwise bytes stays null.
                if (source.getNextRecordID() > HEADER) {
                    this.bytes = source.getRecord(HEADER);
                }
            } finally {
                closeStore(source);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return this.bytes;
    }

    public boolean verifySave(byte[] header, boolean strict) {
        return new SaveSerializer().fromBytes(header);
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public void writeSave(byte[] header) {
        try {
            RecordStore target = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                put(target, HEADER, header);
            } finally {
                closeStore(target);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public boolean loadSlot(boolean verify) {
        byte[] header = this.readSave();
        return header != null && (!verify || this.verifySave(header, true));
    }

    // True when a whole save is stored, up to its equipment record
    public boolean openStore(boolean existingOnly) {
        try {
            // With existingOnly true a missing store is not created: openRecordStore throws
            // RecordStoreNotFoundException, a RecordStoreException, and the answer is false.
            RecordStore source = RecordStore.openRecordStore(STORE_NAME, !existingOnly);
            // A next id above 12 means record 12, the second from ITEMS on, has been added.
            boolean found = source.getNextRecordID() > ITEMS + 1;
            closeStore(source);
            return found;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public void useStore(RecordStore store) {
        this.store = store;
    }

    // The store in use, else the save store newly opened
    public RecordStore getStore() {
        if (this.store != null) {
            return this.store;
        }

        try {
            return RecordStore.openRecordStore(STORE_NAME, true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void closeStore(RecordStore store) {
        try {
            // Failures are printed, not rethrown, so a close in a finally block never replaces the
            // outcome of the write or read before it.
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
