package unnamed;

/** Game-wide switches that are not part of a save. */
public final class Flags {
    public static boolean demoMode;
}
