package by.renvitro.bonuscard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.VideoView;

import ge.cleanhouse.homecard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: the launcher activity from the manifest, against the bonus
 * API stand-in, then each screen that the app opens, printing its name. The splash video is ended
 * as the player would end it. Not part of the test run: see the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        StandIn.server();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            VideoView video = activity.findViewById(R.id.videoViewRelative);
            if (video != null) {
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
