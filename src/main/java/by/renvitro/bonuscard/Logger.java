package by.renvitro.bonuscard;

public class Logger {
    /**
     * The body is empty, so every call to this method currently does nothing.
     */
    public static void log(Object data) {
    }
}
