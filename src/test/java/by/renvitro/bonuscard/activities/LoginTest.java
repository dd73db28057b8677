package by.renvitro.bonuscard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import by.renvitro.bonuscard.PrefsStore;
import by.renvitro.bonuscard.StandIn;

import ge.cleanhouse.homecard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<BirthdayActivity> controller;
    private BirthdayActivity activity;

    @Before
    public void openBirthdayScreen() throws Exception {
        StandIn.server();
        Intent intent = new Intent().putExtra("EXTRA_CARD_NUMBER", StandIn.CARD);
        controller = Robolectric.buildActivity(BirthdayActivity.class, intent).setup();
        activity = controller.get();
    }

    private void logIn(String year, int month, int day) {
        Spinner years = activity.findViewById(R.id.spinnerYear);
        for (int i = 0; i < years.getCount(); i++) {
            if (years.getItemAtPosition(i).equals(year)) {
                years.setSelection(i);
            }
        }
        ((Spinner) activity.findViewById(R.id.spinnerMonth)).setSelection(month - 1);
        ((Spinner) activity.findViewById(R.id.spinnerDay)).setSelection(day - 1);
        activity.findViewById(R.id.loginBtn).performClick();
    }

    @Test
    public void aMembersCardAndBirthDateLogIn() throws Exception {
        logIn("1990", 3, 7);
        StandIn.waitFor(activity::isFinishing);
        assertEquals(StandIn.CARD, PrefsStore.getCard(context));
        assertEquals("1990-3-7", PrefsStore.getBirthDate(context));
        assertEquals("Beridze Nino", PrefsStore.loadAccount(context).getName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.matches("(?s).*(" + StandIn.CARD + "|1990-3-7|[0-9a-f]{8}-[0-9a-f]{4}-).*"));
        }
    }

    @Test
    public void aLoginThatEndsAfterTheAppWentToTheBackgroundStillOpensTheCard() throws Exception {
        logIn("1990", 3, 7);
        controller.pause().saveInstanceState(new Bundle()).stop();
        StandIn.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongBirthDateShowsInvalidAndSavesNothing() throws Exception {
        View invalid = activity.findViewById(R.id.invalid);
        logIn("1990", 3, 8);
        StandIn.waitFor(() -> invalid.getVisibility() == View.VISIBLE);
        assertNull(PrefsStore.getCard(context));
        assertNull(PrefsStore.loadAccount(context));
    }

    @Test
    public void withTheServerDownTheClientsMessageIsShown() throws Exception {
        int port = StandIn.server().port();
        StandIn.server().stop();
        try {
            logIn("1990", 3, 7);
            StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Network error or server is unavailable", ShadowToast.getTextOfLatestToast());
            assertNull(PrefsStore.loadAccount(context));
        } finally {
            StandIn.start(port);
        }
    }
}
