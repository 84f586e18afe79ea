/**
 * The game loop's pacing and the device's keys: the loop repaints, then waits the period set
 * last by delay.
 */
public final class Timing {

    /** The left soft key: pauses and resumes. */
    public static final int fireKey = -6;
    /** The right soft key: pauses, and while paused leaves the game. */
    public static final int backKey = -7;
    /** Backdrops /k1.hex to /k4.hex ship with the game. */
    public static final int backdropCount = 4;

    private static int period;

    public static void delay(int ms) {
        period = ms;
    }

    public static int getDelay() {
        return period;
    }
}
