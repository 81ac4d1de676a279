/*
 * Drives kids time end to end against shadow services. LauncherActivity asks for minutes and
 * stores the session in the "cc" preferences. KidsService reads it back and shows an overlay and a
 * countdown notification. UnlockActivity ends the session. setUp puts one user app in the kid list
 * and a system home app on the device. Tests seed preferences directly or go through the start
 * dialog, then move the main looper's clock to make time pass.
 */
package com.valvatec.kidslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.privacylock.guest.R;
import com.valvatec.kidslock.model.MForKidApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** Starting kids time, kids time running, and ending it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KidsTimeTest {

    @Before
    public void setUp() {
        // MForKidApps is static and outlives each test, so it is emptied first; the kid list is
        // then seeded only in preferences, which are read on launch.
        MForKidApps.clear();
        Host.install("org.example.paint", "Paint", false);
        // The home app is a system app answering the home category, not the launcher one; frontApp
        // brings it to front later.
        Host.install("org.example.home", "Home", true, Intent.CATEGORY_HOME);
        // Stored form: each package name followed by ';'.
        Host.prefs().edit().putString("__for_kid_apps__", "org.example.paint;").apply();
    }

    /**
     * Clicks start, types the minutes, confirms, and returns the latest dialog afterwards, which
     * is the install guide when protection is missing.
     */
    private static AlertDialog askMinutes(LauncherActivity activity, String minutes) {
        Host.click(activity.startButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.minutes)).setText(minutes);
        // performClick runs the button's listener directly; the idle that follows runs whatever
        // the listener posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent nextService() {
        return shadowOf(Host.app()).getNextStartedService();
    }

    private static void assertStoredAndServiceStarted(LauncherActivity activity) {
        // The password is the minutes typed twice: "15" + "15" gives "1515".
        assertEquals("1515", Host.prefs().getString("passwd", null));
        assertEquals(15, Host.prefs().getInt("minutes", 0));
        assertTrue(Host.prefs().getBoolean("starting", false));
        // launch_time is in whole seconds; the delta of 2 allows for the time the test itself
        // takes.
        assertEquals(System.currentTimeMillis() / 1000, Host.prefs().getInt("launch_time", 0), 2);
        assertEquals(KidsService.class.getName(), nextService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithProtectionStartsServiceAndCloses() throws Exception {
        // With this package present, checkProtection passes and the start goes straight to the
        // service with no guide.
        Host.install("com.valvatec.lock", "Lock", false);
        LauncherActivity activity = Host.launch().get();
        askMinutes(activity, "15");
        assertStoredAndServiceStarted(activity);
    }

    @Test
    public void startWithoutProtectionShowsGuideThenStarts() throws Exception {
        LauncherActivity activity = Host.launch().get();
        AlertDialog guide = askMinutes(activity, "15");
        // Nothing starts until the guide is confirmed.
        assertNull(nextService());
        assertEquals("15min", ((TextView) guide.findViewById(R.id.min)).getText().toString());
        assertTrue(((TextView) guide.findViewById(R.id.tip_password)).getText().toString().contains("1515"));

        guide.findViewById(R.id.install).performClick();
        // This path opens the market page with a bare id, with no referrer.
        assertEquals("market://details?id=com.valvatec.lock",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());
        // Confirming the guide performs the same start as the protected path.
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStoredAndServiceStarted(activity);
    }

    @Test
    public void startRefusesNonNumberAndEmptyList() throws Exception {
        Host.install("com.valvatec.lock", "Lock", false);
        LauncherActivity activity = Host.launch().get();
        // The toast appends the parser's own message, so "ten" yields "For input string: \"ten\"".
        askMinutes(activity, "ten");
        assertEquals("Can't start Kids Time: For input string: \"ten\"", ShadowToast.getTextOfLatestToast());

        // Emptying the in-memory list alone is enough for the next start to refuse with "Empty".
        MForKidApps.clear();
        shadowOf(Looper.getMainLooper()).idle();
        askMinutes(activity, "10");
        assertEquals("Can't start Kids Time: Empty", ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
        // Neither refusal closes the launcher.
        assertFalse(activity.isFinishing());
    }

    /**
     * Writes the state LauncherActivity would store, without its dialog: the password as the
     * minutes twice (63 gives "6363"), the launch time as now in seconds, background 1 and the
     * starting flag. It then creates the service and delivers one plain start.
     */
    private static ServiceController<KidsService> startKidsTime(int minutes) {
        Host.prefs().edit().putString("passwd", "" + minutes + minutes).putInt("minutes", minutes)
                .putInt("launch_time", (int) (System.currentTimeMillis() / 1000L))
                .putInt("__background__", 1).putBoolean("starting", true).apply();
        ServiceController<KidsService> controller = Robolectric.buildService(KidsService.class).create().startCommand(0, 1);
        // Idling runs the setup work the service posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String notificationTitle() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the countdown or time-up title.
        return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Makes pkg the only running process. The real sleep is needed on top of idle, which only
     * moves the main looper's clock.
     */
    private static void frontApp(String pkg) throws Exception {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 100, new String[] {pkg});
        info.processState = 2;
        ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Time up shows in two places: the notification title, and the overlay with stop visible, the
     * tips text set and the app grid hidden.
     */
    private static void assertTimeUp(KidsService service) {
        assertEquals("Time is up", notificationTitle());
        assertEquals(View.VISIBLE, service.widgetContainer.findViewById(R.id.stop).getVisibility());
        assertEquals("Time is up", ((TextView) service.widgetContainer.findViewById(R.id.tips)).getText().toString());
        assertEquals(View.GONE, service.widgetContainer.findViewById(R.id.abs_list).getVisibility());
    }

    @Test
    public void kidsTimeShowsOverlayCountsDownAndFollowsHomeApp() throws Exception {
        // 63 minutes is 3780 s, more than an hour, so the title shows hours.
        ServiceController<KidsService> controller = startKidsTime(63);
        KidsService service = controller.get();
        WidgetContainer overlay = service.widgetContainer;
        assertTrue(overlay.isAttachedToWindow());
        // Background 1 from startKidsTime is checked by the colour of the overlay's top-left
        // pixel.
        assertEquals(0xFFC8E6C9, ((BitmapDrawable) overlay.findViewById(R.id.background).getBackground()).getBitmap().getPixel(0, 0));
        GridView grid = (GridView) overlay.findViewById(R.id.abs_list);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Paint", ((ViewHolder) cell.getTag()).name.getText().toString());
        // Tapping a kid app's cell starts that app.
        grid.performItemClick(null, 0, 0);
        assertEquals("org.example.paint", shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());

        // 54 s later about 3780 − 54 = 3726 s remain, which the title shows as 01:02:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(54));
        assertEquals("01:02:05 left", notificationTitle());

        // With the home app in front the overlay stays; with a kid app in front it hides.
        frontApp("org.example.home");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        frontApp("org.example.paint");
        assertEquals(View.GONE, overlay.getVisibility());

        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm exists while kids time runs.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // A keep_alive start, as Start sends, must reuse the existing overlay rather than add
        // another.
        controller.withIntent(new Intent(Host.app(), KidsService.class).putExtra("keep_alive", true)).startCommand(0, 2);
        assertSame(overlay, service.widgetContainer);
        // 54 + 3726 = 3780 s, exactly 63 minutes, so time is now up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3726));
        assertTimeUp(service);

        // A plain start after time up attaches a new overlay and detaches the old one.
        controller.withIntent(new Intent(Host.app(), KidsService.class)).startCommand(0, 3);
        assertFalse(overlay.isAttachedToWindow());
        assertTrue(service.widgetContainer.isAttachedToWindow());
        // Ends the session through the same exit extra that UnlockActivity sends.
        controller.withIntent(new Intent(Host.app(), KidsService.class).putExtra("exit", true)).startCommand(0, 4);
    }

    @Test
    public void zeroMinutesShowsTimeUpAtOnceAndStopOpensUnlock() throws Exception {
        ServiceController<KidsService> controller = startKidsTime(0);
        // With zero minutes, time is up right after the start, without moving the clock.
        assertTimeUp(controller.get());
        // Stop is the only control left once time is up, and it opens UnlockActivity.
        controller.get().widgetContainer.findViewById(R.id.stop).performClick();
        assertEquals(UnlockActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        controller.withIntent(new Intent(Host.app(), KidsService.class).putExtra("exit", true)).startCommand(0, 2);
    }

    @Test
    public void onlyTheRightPasswordEndsKidsTime() throws Exception {
        ServiceController<KidsService> controller = startKidsTime(30);
        KidsService service = controller.get();
        WidgetContainer overlay = service.widgetContainer;
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is the path to UnlockActivity; its saved intent starts
        // the activity here.
        Intent unlock = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        UnlockActivity activity = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();

        ((EditText) activity.findViewById(R.id.password)).setText("1234");
        // A wrong password changes nothing: a toast, no service start, and the activity stays
        // open.
        activity.findViewById(R.id.unlock).performClick();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.password)).setText("3030");
        // For 30 minutes the password is "3030".
        activity.findViewById(R.id.unlock).performClick();
        assertTrue(activity.isFinishing());
        // The exit intent that UnlockActivity started is delivered to the running service by hand.
        controller.withIntent(nextService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Exit removes the overlay, every notification and the alarm, and the service stops
        // itself.
        assertFalse(overlay.isAttachedToWindow());
        assertEquals(0, shadowOf(nm).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        Intent exitAgain = new Intent(Host.app(), KidsService.class).putExtra("exit", true);
        // An exit reaching a fresh service with no session running still makes it stop itself.
        KidsService restarted = Robolectric.buildService(KidsService.class, exitAgain).create().startCommand(0, 1).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
