/*
 * Writes to the Android log under tag bonuscard, throwables as warnings and everything else as
 * debug text.
 */
package by.renvitro.bonuscard;

import android.util.Log;

public class Logger {
    public static void log(Object data) {
        if (data instanceof Throwable) {
            Log.w("bonuscard", "", (Throwable) data);
        } else {
            Log.d("bonuscard", String.valueOf(data));
        }
    }
}
