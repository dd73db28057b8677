package by.renvitro.bonuscard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import ge.cleanhouse.homecard.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private static int indicator(IntroActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void introPagesMoveTheIndicatorAndLeadToTheCardNumber() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.circle, indicator(activity, R.id.helpStep1));
        assertEquals(R.drawable.act_circle, indicator(activity, R.id.helpStep3));
        TextView help = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.help);
        assertEquals(activity.getString(R.string.slide3), help.getText().toString());

        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals(CardNumberActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneOnTheCardNumberOpensTheBirthdayScreenWithIt() {
        CardNumberActivity activity = Robolectric.buildActivity(CardNumberActivity.class).setup().get();
        EditText number = activity.findViewById(R.id.cardNumber);
        number.setText("2000000000017");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BirthdayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2000000000017", next.getStringExtra("EXTRA_CARD_NUMBER"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void birthdayScreenNeedsACardNumberAndOffersEveryDate() {
        assertTrue(Robolectric.buildActivity(BirthdayActivity.class).setup().get().isFinishing());

        Intent intent = new Intent().putExtra("EXTRA_CARD_NUMBER", "2000000000017");
        BirthdayActivity activity = Robolectric.buildActivity(BirthdayActivity.class, intent).setup().get();
        Spinner days = activity.findViewById(R.id.spinnerDay);
        Spinner months = activity.findViewById(R.id.spinnerMonth);
        Spinner years = activity.findViewById(R.id.spinnerYear);
        assertEquals(31, days.getCount());
        assertEquals("31", days.getItemAtPosition(30));
        assertEquals(12, months.getCount());
        assertEquals("March", months.getItemAtPosition(2));
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        assertEquals(lastYear - 1950 + 1, years.getCount());
        assertEquals(String.valueOf(lastYear), years.getItemAtPosition(0));
        assertEquals("1950", years.getItemAtPosition(years.getCount() - 1));
    }
}
