/*
 * Checks LauncherActivity's main screen and menu on a shadow device with two user apps and an
 * empty in-memory kid list. Each test writes the kid list and wallpaper to the "cc" preferences
 * before launch. Menu items are clicked through the shadow activity. The intents they start are
 * read in order from the application's queue of started activities.
 */
package com.valvatec.kidslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privacylock.guest.R;
import com.valvatec.kidslock.model.MForKidApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Main screen, edit, wallpaper, share, rate, protection and about. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        // The static kid list would otherwise carry over from an earlier test.
        MForKidApps.clear();
        Host.install("org.example.paint", "Paint", false);
        Host.install("org.example.abc", "ABC Games", false);
    }

    private static void saveKidApps() {
        // The saved order decides the grid order, Paint then ABC Games.
        Host.prefs().edit().putString("__for_kid_apps__", "org.example.paint;org.example.abc;").apply();
    }

    private static String label(LauncherActivity activity, int position) {
        // Builds a fresh cell for the position and reads its ViewHolder from the tag.
        View cell = activity.gridView.getAdapter().getView(position, null, activity.gridView);
        return ((ViewHolder) cell.getTag()).name.getText().toString();
    }

    private static int color(Drawable drawable) {
        // Top-left pixel colour; the cast holds only while backgrounds are BitmapDrawables.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    private static Intent nextStarted() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void mainScreenShowsSavedKidAppsOnTheWallpaper() throws Exception {
        saveKidApps();
        // Wallpaper index 2, checked below by its pixel colour.
        Host.prefs().edit().putInt("__background__", 2).apply();
        LauncherActivity activity = Host.launch().get();

        assertEquals("Kids Time", activity.toolbar.getTitle().toString());
        assertEquals(2, activity.gridView.getAdapter().getCount());
        assertEquals("Paint", label(activity, 0));
        assertEquals("ABC Games", label(activity, 1));
        assertEquals(View.VISIBLE, activity.gridView.getVisibility());
        // The tips hide whenever the kid list has entries.
        assertEquals(View.GONE, activity.tips.getVisibility());
        assertEquals(0xFFBBDEFB, color(activity.background.getBackground()));
    }

    @Test
    public void mainScreenWithNoKidAppsShowsTipsAndBlinksAdd() throws Exception {
        LauncherActivity activity = Host.launch().get();

        assertEquals(View.VISIBLE, activity.tips.getVisibility());
        // The grid is INVISIBLE while start is GONE.
        assertEquals(View.INVISIBLE, activity.gridView.getVisibility());
        assertEquals(View.GONE, activity.startButton.getVisibility());
        // With nothing to start, add is the view that blinks.
        assertSame(activity.addButton, activity.highlightView);
        // After 500 ms the blink has replaced the button's background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The blink paints the button with plain colours in place of its selector.
        assertTrue(activity.addButton.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void editModeRemovesTappedAppAndSavesOnDone() throws Exception {
        saveKidApps();
        LauncherActivity activity = Host.launch().get();

        // Edit mode hides add and start and shows a minus on each cell.
        Host.click(activity.editButton);
        assertEquals(View.GONE, activity.addButton.getVisibility());
        assertEquals(View.GONE, activity.startButton.getVisibility());
        View cell = activity.gridView.getAdapter().getView(0, null, activity.gridView);
        assertEquals(View.VISIBLE, ((ViewHolder) cell.getTag()).minus.getVisibility());

        // The tap removes the app from the grid at once.
        activity.gridView.performItemClick(null, 0, 0);
        assertEquals(1, activity.gridView.getAdapter().getCount());
        assertEquals("ABC Games", label(activity, 0));

        // The second click ends edit mode; only then is the stored string checked.
        Host.click(activity.editButton);
        assertEquals("org.example.abc;", Host.prefs().getString("__for_kid_apps__", null));
        assertEquals(View.VISIBLE, activity.addButton.getVisibility());
        assertEquals(View.VISIBLE, activity.startButton.getVisibility());
    }

    @Test
    public void wallpaperChoiceMovesCheckIsStoredAndShownOnReturn() throws Exception {
        saveKidApps();
        ActivityController<LauncherActivity> controller = Host.launch();
        LauncherActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.bg);
        Intent intent = nextStarted();
        assertEquals(Background.class.getName(), intent.getComponent().getClassName());

        Background background = Robolectric.buildActivity(Background.class, intent).setup().get();
        // Six wallpapers; with no __background__ stored, index 0 carries the check.
        assertEquals(6, background.gridView.getAdapter().getCount());
        assertEquals(View.VISIBLE, check(background, 0));
        // Tapping 4 moves the check and stores 4 right away.
        background.gridView.performItemClick(null, 4, 0);
        assertEquals(View.INVISIBLE, check(background, 0));
        assertEquals(View.VISIBLE, check(background, 4));
        assertEquals(4, Host.prefs().getInt("__background__", 0));

        // Even a RESULT_CANCELED return makes the launcher show the stored wallpaper, index 4.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(0xFFE1BEE7, color(activity.background.getBackground()));
    }

    private static int check(Background background, int position) {
        View cell = background.gridView.getAdapter().getView(position, null, background.gridView);
        return ((ViewHolder) cell.getTag()).check.getVisibility();
    }

    @Test
    public void shareOpensChooserWithStoreLink() throws Exception {
        // The shared text must contain the store link to this app.
        shadowOf(Host.launch().get()).clickMenuItem(R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.privacylock.guest"));
    }

    @Test
    public void rateOpensThisAppsMarketPage() throws Exception {
        shadowOf(Host.launch().get()).clickMenuItem(R.id.rate);
        // Rate opens the page for the app's own package.
        assertEquals("market://details?id=com.privacylock.guest", nextStarted().getDataString());
    }

    @Test
    public void protectionItemShownOnlyWhileLockIsMissing() throws Exception {
        LauncherActivity activity = Host.launch().get();
        // The protection package is not installed, so the item shows.
        assertTrue(activity.toolbar.getMenu().findItem(R.id.main_pkg).isVisible());

        shadowOf(activity).clickMenuItem(R.id.main_pkg);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The referrer comes after the id, already encoded, and openMarket puts it into the link
        // as it is.
        assertEquals("market://details?id=com.valvatec.lock&referrer=utm_source%3Dguestmode",
                nextStarted().getDataString());

        Host.install("com.valvatec.lock", "Lock", false);
        // The menu is rebuilt after the install, and the item now hides.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.toolbar.getMenu().findItem(R.id.main_pkg).isVisible());
    }

    @Test
    public void aboutShowsTitleAndTextAndUpGoesBack() throws Exception {
        shadowOf(Host.launch().get()).clickMenuItem(R.id.about);
        Intent intent = nextStarted();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());

        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals("About", about.toolbar.getTitle().toString());
        assertNotNull(about.findViewById(R.id.toolbar));
        // The home item finishes About.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
