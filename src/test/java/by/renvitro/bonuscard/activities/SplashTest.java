package by.renvitro.bonuscard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.VideoView;

import by.renvitro.bonuscard.PrefsStore;
import by.renvitro.bonuscard.StandIn;

import bonusapi.BonusApiServer;

import com.google.firebase.iid.FirebaseInstanceId;

import ge.cleanhouse.homecard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedAccountIsRefreshedAndThePushTokenRegisteredBeforeTheMainScreen() throws Exception {
        StandIn.signIn(context, StandIn.CARD, StandIn.BIRTH_DATE);
        StandIn.staleBalance(context);
        String token = FirebaseInstanceId.getInstance().getToken();

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BonusApiServer server = StandIn.server();
        StandIn.waitFor(() -> server.pushTokens(StandIn.CARD).contains(token));
        assertEquals(580, PrefsStore.loadAccount(context).getCurrentPoints(), 0);

        VideoView video = activity.findViewById(R.id.videoViewRelative);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
