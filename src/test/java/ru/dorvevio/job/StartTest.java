/*
 * Launches the main activity as the launcher would and checks its first-start state: an "initdat"
 * preference is written, the activation button shows and both ad views are gone.
 */
package ru.dorvevio.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsMenuWithActivationAndNoAdsInDemo() {
        Host.link();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SBJob main = Robolectric.buildActivity(SBJob.class, launch).setup().get();
        // getLong falls back to 0, so this check fails when the key was never saved.
        assertNotEquals(0L, main.getSharedPreferences("options", 0).getLong("initdat", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.butActivProg).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.banner_view_home).getVisibility());
    }
}
