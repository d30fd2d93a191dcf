/*
 * Checks that the first class in R.array.activity_000_classes is the app's launcher activity and
 * that its options menu opens each other listed screen in order.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherReachesEveryScreen() throws Exception {
        String[] screens = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first launcher match must be the first listed class.
        assertEquals(screens[0], launchers.get(0).activityInfo.name);

        @SuppressWarnings("unchecked")
        Activity launcher = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screens[0])).setup().get();
        Menu menu = shadowOf(launcher).getOptionsMenu();
        for (int i = 1; i < screens.length; i++) {
            // Item ids follow list positions: with Menu.FIRST equal to 1, screens[3] is item 4.
            MenuItem entry = menu.findItem(Menu.FIRST + i);
            launcher.onOptionsItemSelected(entry);
            // Each selection must have started the matching screen; started activities are taken
            // in order.
            assertEquals(screens[i], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
