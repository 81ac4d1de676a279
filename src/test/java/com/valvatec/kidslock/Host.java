/*
 * Static fixtures shared by the tests: one Robolectric application, the same "cc" preferences the
 * app reads, and a shadow package manager that fake apps are added to. launch resolves the
 * launcher activity through the package manager instead of naming it, so it follows the manifest.
 * click and waitFor drive the main looper by hand, because posted work runs only when a test idles
 * it.
 */
package com.valvatec.kidslock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric: apps installed on the shadow device, and the app started from
 * the manifest's launcher intent.
 */
class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Same file name and mode the app uses, so tests seed and read the very preferences the
        // app reads.
        return app().getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);
    }

    /** Installs an app with one activity that answers the given category of ACTION_MAIN. */
    static void install(String pkg, String label, boolean system, String category) {
        // Registers the package and one activity named pkg + ".Main", such as
        // org.example.paint.Main, with a MAIN filter for the given category.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // FLAG_SYSTEM decides the group an app falls into when the add screen orders user apps
        // before system apps.
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pm.installPackage(pi);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = ai;
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    static void install(String pkg, String label, boolean system) {
        // Defaults to the launcher category, so the app shows up as launchable.
        install(pkg, label, system, Intent.CATEGORY_LAUNCHER);
    }

    /** Starts the activity that the manifest gives the launcher intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<LauncherActivity> launch() throws Exception {
        // Going through getLaunchIntentForPackage makes the test follow whatever activity the
        // manifest marks as launcher.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible.
        return (ActivityController<LauncherActivity>) Robolectric.buildActivity(cls, intent).setup();
    }

    /** Clicks, then lets the button's debounce, which holds for the whole process, end. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; AsyncTasks work on threads of their own. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds. A timeout returns silently, so the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            // The real sleep gives background threads time to work; idleFor then moves the looper
            // clock and runs what they posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
