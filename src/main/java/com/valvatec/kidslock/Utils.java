/*
 * Stateless static helpers that each wrap one sequence of platform calls. Those that take a plain
 * Context can also run outside an activity, while the rest need an Activity for its window or for
 * starting activities.
 */
package com.valvatec.kidslock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;

/**
 * Helpers shared by the screens and the service.
 */
public class Utils {

    /**
     * Sets the layout, then binds the activity's fields through its ViewInjector.
     */
    public static void setContentView(Activity activity, int layoutResId) {
        activity.setContentView(layoutResId);
        // Injection must follow setContentView, because binding finds the views in the layout that
        // was just set.
        ButterKnife.inject(activity);
    }

    /**
     * Redraws every cell of the list from its adapter.
     */
    public static void refresh(AbsListView listView) {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The chooser asks for a target each time instead of using a saved default.
     */
    public static void share(Activity activity, String title, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void rate(Activity activity) {
        // The app's own package is the id, so this opens this app's details page.
        openMarket(activity, activity.getPackageName());
    }

    /**
     * Opens the market's details page. The id may carry more query parameters after it, such as a
     * referrer. NEW_TASK lets the application context start it too.
     */
    public static void openMarket(Context context, String id) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Shows the keyboard for the view given, or hides it from the activity's window.
     */
    public static void setKeyboardVisible(Activity activity, View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // Focus comes first, since showSoftInput acts only on the view that holds focus.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // The decor view's token hides the keyboard whichever view in the window has focus.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * getSize fills the Point in place with the default display's size in pixels.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }
}
