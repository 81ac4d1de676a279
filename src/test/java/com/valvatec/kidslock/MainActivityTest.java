/*
 * Walks the add-apps round trip: launch, tap add, run MainActivity on the intent that was started,
 * wait for loading, toggle entries, and hand the result back. It pins the order of
 * MAllApps.allApps: kid apps first, then user apps, then system apps. ABC Games comes before Clock
 * even though it was installed later.
 */
package com.valvatec.kidslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.valvatec.kidslock.model.MAllApps;
import com.valvatec.kidslock.model.MForKidApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The add-apps screen, from the main screen's add button and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void addAppsListsKidUserThenSystemAppsAndTogglesTheKidList() throws Exception {
        MForKidApps.clear();
        Host.install("org.example.zoo", "Zoo", false);
        Host.install("org.example.paint", "Paint", false);
        Host.install("org.example.clock", "Clock", true);
        Host.install("org.example.abc", "ABC Games", true);
        Host.prefs().edit().putString("__for_kid_apps__", "org.example.zoo;").apply();
        ActivityController<LauncherActivity> launcher = Host.launch();

        Host.click(launcher.get().addButton);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // The launcher is stopped as it would be while another activity covers it.
        launcher.pause().stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity main = controller.get();
        // abc's icon is the one this test waits for; once it is cached, the other entries and
        // icons are checked.
        Host.waitFor(() -> MAllApps.iconCache.get("org.example.abc") != null);

        assertEquals(Arrays.asList("org.example.zoo", "org.example.paint", "org.example.abc", "org.example.clock"),
                MAllApps.allApps);
        assertEquals(4, main.gridView.getAdapter().getCount());
        View cell = main.gridView.getAdapter().getView(0, null, main.gridView);
        assertEquals("Zoo", ((ViewHolder) cell.getTag()).name.getText().toString());
        assertEquals(View.VISIBLE, ((ViewHolder) cell.getTag()).check.getVisibility());
        assertNotNull(((ViewHolder) cell.getTag()).icon.getDrawable());

        // Taps 1 (paint, added), 3 (clock, added) and 0 (zoo, removed): [zoo] becomes [zoo, paint,
        // clock], then [paint, clock].
        main.gridView.performItemClick(null, 1, 0);
        main.gridView.performItemClick(null, 3, 0);
        main.gridView.performItemClick(null, 0, 0);
        assertEquals("org.example.paint;org.example.clock;", Host.prefs().getString("__for_kid_apps__", null));
        assertFalse(MForKidApps.contains("org.example.zoo"));

        // The result code set in toggleApp goes back to the launcher as a real return would.
        shadowOf(launcher.get()).receiveResult(intent, shadowOf(main).getResultCode(), null);
        controller.pause().stop().destroy();
        launcher.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Two kid apps now show on the launcher.
        assertEquals(2, launcher.get().gridView.getAdapter().getCount());
        assertEquals(View.VISIBLE, launcher.get().startButton.getVisibility());
        // With apps to start, the start button is the one that blinks, painted with plain colours.
        assertTrue(launcher.get().startButton.getBackground() instanceof ColorDrawable);
    }
}
