package by.renvitro.bonuscard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import by.renvitro.bonuscard.model.Account;

import bonusapi.BonusApiServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONException;

/**
 * Starts the bonus API stand-in (stubs/server) on this machine once and points ApiClient at it,
 * for the tests and the launcher.
 */
public final class StandIn {
    public static final String CARD = "2000000000017";
    public static final String BIRTH_DATE = "1990-3-7";
    private static BonusApiServer server;

    public static synchronized BonusApiServer server() throws IOException {
        if (server == null) {
            start(0);
            System.setProperty("bonuscard.endpoint", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** A new stand-in on the same port, after a test stopped the old one. */
    public static synchronized void start(int port) throws IOException {
        server = new BonusApiServer(port, Paths.get("stubs/server/bonusapi/members.txt"));
    }

    /** Logs in as the app does and stores the card, birth date and account. */
    public static void signIn(Context context, String card, String birthDate) throws IOException {
        server();
        ApiClient.Result<Account> result = ApiClient.login(card, birthDate);
        PrefsStore.saveCard(context, card);
        PrefsStore.saveBirthDate(context, birthDate);
        PrefsStore.saveAccount(context, result.getValue());
    }

    /** Saves the stored account back with 1 current point, so a test sees whether a fresh one replaces it. */
    public static void staleBalance(Context context) throws JSONException {
        String raw = PrefsStore.loadAccount(context).getRawJson();
        PrefsStore.saveAccount(context, new Account(raw.replaceFirst("\"currentPoints\":\\d+", "\"currentPoints\":1")));
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
