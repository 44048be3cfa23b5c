/*
 * Part of the stand-in for the native game library (stubs/native/otclientv8.c): reads what the
 * stand-in was given, for the tests and the start, and makes a socket pair as the game would.
 */
package pl.calbevel.motc.stub;

public final class NativeState {
    static {
        System.loadLibrary("otclientv8");
    }

    private NativeState() {
    }

    /** The last FPS cap, or -1 when none or null was set. */
    public static native int fpsLimit();

    public static native boolean audioActive();

    /** The last committed text, one windows-1252 char per windows-1250 byte. */
    public static native String typedText();

    /** How many times nativeFailed was called for the client. */
    public static native int failures(int client);

    /** How many nativeRun calls began, and how many are still running. */
    public static native int runs();

    public static native int activeRuns();

    /** Both ends of a new AF_UNIX stream socket pair, as the game holds one for a spectator. */
    public static native int[] socketPair();

    /** Reads the given data file in place of the default one from the next call on. */
    public static native void useData(String path);

    /** Forgets all state and the data file given; the next call reads the data file again. */
    public static native void reset();
}
