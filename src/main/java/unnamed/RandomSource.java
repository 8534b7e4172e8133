package unnamed;

import java.util.Random;

/** The one random number source of the title screen. */
public final class RandomSource {
    public static final Random random = new Random();
}
