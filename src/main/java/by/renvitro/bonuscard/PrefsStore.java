/*
 * Persists login data in the private SharedPreferences file config, always opened through the
 * application context. The card number is kept under card, the birth date under bd and the
 * account's raw JSON under account. Writes use apply, which updates memory at once and writes to
 * disk in the background.
 */
package by.renvitro.bonuscard;

import android.content.Context;
import android.content.SharedPreferences;

import by.renvitro.bonuscard.model.Account;

import org.json.JSONException;

public class PrefsStore {
    public static String getCard(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        return prefs.getString("card", null);
    }

    public static void saveAccount(Context ctx, Account acc) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs.edit().putString("account", acc.getRawJson()).apply();
    }

    public static void saveCard(Context ctx, String text) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs.edit().putString("card", text).apply();
    }

    public static String getBirthDate(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        return prefs.getString("bd", null);
    }

    public static void saveBirthDate(Context ctx, String date) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs.edit().putString("bd", date).apply();
    }


    public static Account loadAccount(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Rebuilds the Account by reparsing the stored JSON, and returns null when nothing is
        // stored or the JSON no longer parses.
        String raw = prefs.getString("account", null);
        if (raw != null) {
            try {
                return new Account(raw);
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
        return null;
    }

    public static void clearPrefs(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Removes every key in the file, the card and birth date included, not only the account.
        prefs.edit().clear().apply();
    }
}
