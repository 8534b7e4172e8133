/*
 * Turns the save header into bytes and back with DataOutputStream and DataInputStream: the name,
 * six ints (gold, steps, play time, level, map x and y), then the saved-flags string. fromBytes
 * reads in exactly the order toBytes writes, so a new field has to be added to both at the same
 * place, or older headers stop reading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The save's header record: name, gold, steps, play time, level, map position and the saved flags. */
public final class SaveSerializer {
    public String name = "";
    public int gold;
    public int steps;
    public int playTime;
    public int level;
    public int mapX;
    public int mapY;
    public String savedFlags = "";

    public SaveSerializer() {
    }

    /**
     * No field is checked; savedFlags and name must not be null, because writeUTF throws
     * NullPointerException on null.
     */
    public SaveSerializer(String name, int gold, int steps, int playTime, int level, int mapX, int mapY, String savedFlags) {
        this.name = name;
        this.gold = gold;
        this.steps = steps;
        this.playTime = playTime;
        this.level = level;
        this.mapX = mapX;
        this.mapY = mapY;
        this.savedFlags = savedFlags;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeUTF(this.name);
            dataStream.writeInt(this.gold);
            dataStream.writeInt(this.steps);
            dataStream.writeInt(this.playTime);
            dataStream.writeInt(this.level);
            dataStream.writeInt(this.mapX);
            dataStream.writeInt(this.mapY);
            dataStream.writeUTF(this.savedFlags);
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The byte stream itself does not fail, but writeUTF throws UTFDataFormatException for a
        // string longer than 65535 bytes in modified UTF-8; the array then holds only the fields
        // written before it.
        return byteStream.toByteArray();
    }

    // False when the bytes are no complete header
    public boolean fromBytes(byte[] data) {
        // A null array returns false before any field is changed.
        if (data == null) {
            return false;
        }

        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            this.name = dataStream.readUTF();
            this.gold = dataStream.readInt();
            this.steps = dataStream.readInt();
            this.playTime = dataStream.readInt();
            this.level = dataStream.readInt();
            this.mapX = dataStream.readInt();
            this.mapY = dataStream.readInt();
            this.savedFlags = dataStream.readUTF();
            dataStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
