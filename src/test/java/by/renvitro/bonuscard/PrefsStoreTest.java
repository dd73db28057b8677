package by.renvitro.bonuscard;

import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    @Test
    public void aSavedAccountThatNoLongerParsesReadsAsNone() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(PrefsStore.loadAccount(context));
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("account", "{\"profile\":{\"id\":\"1\"}}").commit();
        assertNull(PrefsStore.loadAccount(context));
    }
}
