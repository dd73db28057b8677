package by.renvitro.bonuscard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import by.renvitro.bonuscard.ApiClient;
import by.renvitro.bonuscard.BarcodeRenderer;
import by.renvitro.bonuscard.PrefsStore;
import by.renvitro.bonuscard.StandIn;
import by.renvitro.bonuscard.fragments.BalanceFragment;
import by.renvitro.bonuscard.fragments.CardFragment;
import by.renvitro.bonuscard.fragments.RulesFragment;

import bonusapi.BonusApiServer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;

import java.lang.reflect.Field;

import ge.cleanhouse.homecard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        StandIn.signIn(context, StandIn.CARD, StandIn.BIRTH_DATE);
    }

    private static View page(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private ListView history(String card, String birthDate) throws Exception {
        StandIn.signIn(context, card, birthDate);
        StandIn.staleBalance(context);
        ApiClient.logout();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = page(activity, BalanceFragment.class).findViewById(R.id.listHistory);
        StandIn.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static boolean scrollToTheEnd(ListView list) throws Exception {
        int count = list.getCount();
        list.setSelection(count - 1);
        StandIn.waitFor(() -> list.getCount() > count || endReached(list));
        return endReached(list);
    }

    private static boolean endReached(ListView list) {
        try {
            Field field = list.getAdapter().getClass().getField("endReached");
            field.setAccessible(true);
            return field.getBoolean(list.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void balancePageLogsInAgainShowsTheFiguresAndPagesTheHistory() throws Exception {
        ListView list = history(StandIn.CARD, StandIn.BIRTH_DATE);
        View page = (View) list.getParent();
        assertEquals("Welcome, Nino!", ((TextView) page.findViewById(R.id.welcomeText)).getText().toString());
        assertEquals("580", ((TextView) page.findViewById(R.id.balancePoints)).getText().toString());
        assertEquals("58", ((TextView) page.findViewById(R.id.balanceGels)).getText().toString());
        assertEquals("880", ((TextView) page.findViewById(R.id.totalPoints)).getText().toString());
        assertEquals("300", ((TextView) page.findViewById(R.id.totalUsedPoints)).getText().toString());
        assertEquals(10, list.getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Tbilisi, Pekini Ave 4", ((TextView) first.findViewById(R.id.location)).getText().toString());
        assertEquals("70", ((TextView) first.findViewById(R.id.points)).getText().toString());

        assertTrue(scrollToTheEnd(list));
        assertEquals(13, list.getCount());
    }

    @Test
    public void aShortFirstPageIsNotLoadedTwice() throws Exception {
        ListView list = history("2000000000024", "1985-11-23");
        assertTrue(scrollToTheEnd(list));
        assertEquals(3, list.getCount());
    }

    @Test
    public void logoutForgetsTheCardEndsTheSessionAndGoesBackToTheIntro() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field authToken = ApiClient.class.getDeclaredField("authToken");
        authToken.setAccessible(true);
        String session = (String) authToken.get(null);
        String pushToken = FirebaseInstanceId.getInstance().getToken();

        activity.findViewById(R.id.okBtn).performClick();
        assertNull(PrefsStore.getCard(context));
        assertNull(PrefsStore.getBirthDate(context));
        assertNull(PrefsStore.loadAccount(context));
        assertNotEquals(pushToken, FirebaseInstanceId.getInstance().getToken());
        BonusApiServer server = StandIn.server();
        StandIn.waitFor(() -> !server.isOpen(session));
        assertTrue(activity.isFinishing());

        Intent splash = shadowOf(activity).getNextStartedActivity();
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        shadowOf((VideoView) next.findViewById(R.id.videoViewRelative)).getOnCompletionListener().onCompletion(null);
        assertEquals(IntroActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardPageShowsTheStoredCardsBarcodeAndMovesWithGravity() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(activity, CardFragment.class);

        Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.barcode)).getDrawable()).getBitmap();
        int width = activity.getResources().getDimensionPixelSize(R.dimen.barcode_width);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.barcode_height);
        assertTrue(shown.sameAs(BarcodeRenderer.render(StandIn.CARD, BarcodeFormat.CODE_128, width, height, true)));

        View card = page.findViewById(R.id.card);
        View background = page.findViewById(R.id.bg);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{3, 4, 8}).build());
        assertTrue(card.getTranslationX() < 0);
        assertTrue(background.getTranslationX() > 0);
        assertNotEquals(0f, background.getTranslationY());
    }

    @Test
    public void rulesPageShowsTheSavedRule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(activity, RulesFragment.class);
        assertEquals("10", ((TextView) page.findViewById(R.id.rulesPoint)).getText().toString());
        assertEquals(" = 1", ((TextView) page.findViewById(R.id.rulesGel)).getText().toString());
    }

    @Test
    public void logoutOverlayOpensFromTheBalancePageAndClosesOnBackAndCancel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = (View) activity.findViewById(R.id.okBtn).getParent();
        View open = page(activity, BalanceFragment.class).findViewById(R.id.logout);
        assertEquals(View.GONE, overlay.getVisibility());

        open.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(!activity.isFinishing());

        open.performClick();
        activity.findViewById(R.id.cancelBtn).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
