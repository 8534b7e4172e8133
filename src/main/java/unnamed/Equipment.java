package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A piece of equipment, as its data record /text/<id> gives it. */
public final class Equipment {
    public int id;
    public String name = "";

    public Equipment(int id) {
        this.id = id;
        DataInputStream input = GameConfig.openRecord(String.valueOf(id));
        try {
            this.name = input.readUTF();
            input.close();
        } catch (IOException e) {
            System.err.println("read equipment " + id + " error");
            e.printStackTrace();
        }
    }
}
