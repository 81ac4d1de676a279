/*
 * Runs the kid-mode launcher screen: a grid of the apps held by MForKidApps, with buttons to add
 * apps, enter an edit mode that deletes them on tap, and start a timed session. onCreate loads the
 * list, binds the grid adapter and sets button visibility. Returning from the picker flags
 * returnedFromMain, so onResume refreshes and blinks the next button to press. Starting writes the
 * minutes, a password derived from them and the launch time to the shared "cc" preferences, then
 * starts KidsService and closes this screen. If UnlockActivity's protection check throws, a guide
 * is shown first. The chosen background index lives in the same preferences.
 */
package com.valvatec.kidslock;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatec.kidslock.model.MAllApps;
import com.valvatec.kidslock.model.MForKidApps;
import com.privacylock.guest.R;

public class LauncherActivity extends AppCompatActivity {

    GridView gridView;

    ImageButton addButton;
    ImageButton startButton;
    ImageButton editButton;
    Toolbar toolbar;
    TextView tips;
    View background;

    /**
     * While true, grid taps delete apps, the minus badges show and the add and start buttons are
     * hidden; onEdit toggles it.
     */
    boolean editMode;
    /**
     * Set in onActivityResult and consumed once by onResume, which Android calls after delivering
     * the result.
     */
    boolean returnedFromMain;

    /**
     * Outside edit mode a tap on an app does nothing.
     */
    public void onDelete(int position) {
        if (editMode) {
            MForKidApps.removeAt(position);
            Utils.refresh(gridView);
        }
    }

    public void onAdd() {
        // Request code 1 ties the result back to onActivityResult, where only RESULT_OK marks a
        // change to apply.
        startActivityForResult(new Intent(this, MainActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) returnedFromMain = true;
        } else if (requestCode == 2) {
            // Code 2 comes from the background picker; the background is re-read from preferences
            // whatever the result code.
            if (background != null) applyBackground(getApplicationContext(), background);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        try { // the check throws when it fails; otherwise this menu item is hidden
            UnlockActivity.checkProtection(getApplicationContext());
            menu.findItem(R.id.main_pkg).setVisible(false);
        } catch (Exception e) { }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.main_pkg:
                showProtectDialog();
                break;
            case R.id.bg:
                startActivityForResult(new Intent(this, Background.class), 2);
                break;
            case R.id.share:
                Utils.share(this,
                        getString(R.string.share),
                        getString(R.string.share_content, "https://play.google.com/store/apps/details?id=" + getPackageName()),
                        null);
                break;
            case R.id.rate:
                Utils.rate(this);
                break;
            case R.id.about:
                startActivity(new Intent(this, About.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProtectDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.req_protect)
                .setMessage(R.string.recommend_msg)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openMarket(LauncherActivity.this, "com.valvatec.lock&referrer=utm_source%3Dguestmode");
                    }
                })
                .setNegativeButton(R.string.later, null)
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // back from MainActivity, the code will goes here
        if (returnedFromMain) {
            // Cleared first so a later resume without a new result does not refresh and blink
            // again.
            returnedFromMain = false;
            updateButtons();
            Utils.refresh(gridView); // refresh views

            // blink the start button
            startBlink(startButton);

        }
    }

    private void updateButtons() {
        // With an empty list only the hint and the add button remain, and the add button blinks to
        // show the next step. The grid is made invisible rather than gone, so it keeps its space
        // in the layout.
        if (MForKidApps.size() > 0) {
            tips.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.INVISIBLE);
            tips.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            startBlink(addButton);
        }
    }

    /**
     * Does nothing for a hidden view, such as the start button when no apps are chosen. Only one
     * view blinks at a time: any earlier animation is stopped and its view restored first.
     */
    private void startBlink(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            int color1 = getResources().getColor(R.color.action_button_bg_normal);
            int color2 = getResources().getColor(R.color.action_button_bg_pressed);
            stopBlink();

            highlightView = view;
            // Fades the background from the normal to the pressed color over one second and back,
            // repeating until stopBlink.
            blinkAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2);
            blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
            blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
            blinkAnimator.setDuration(1000);
            blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    view.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });
            blinkAnimator.start();
        }
    }

    private void stopBlink() {
        if (blinkAnimator != null) {
            blinkAnimator.removeAllUpdateListeners();
            // Update listeners are removed first so cancel and end cannot push one more color onto
            // the view after its drawable is restored.
            blinkAnimator.cancel();
            blinkAnimator.end();

            if (highlightView != null) {
                highlightView.setBackgroundResource(R.drawable.action_button_bg);
            }
            // Nulling marks that no blink is running, so a second stopBlink call does nothing.
            blinkAnimator = null;
        }
    }

    /**
     * Shared by startBlink and stopBlink; highlightView keeps the last blinked view even after
     * stopping.
     */
    ValueAnimator blinkAnimator;
    View highlightView;

    public void onLaunch(final View view) {
        // Stops the blink so the highlighted button gets its normal background while the dialog is
        // open.
        stopBlink();
        final View dialogView = getLayoutInflater().inflate(R.layout.ask_clock, null);
        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(R.string.set_timer_title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        EditText edit = (EditText) dialogView.findViewById(R.id.minutes);
                        try {
                            // Empty or non-numeric input throws here and ends in the toast below,
                            // as does an empty app list, with the message "Empty".
                            final int minutes = Integer.parseInt(edit.getText().toString());
                            if (MForKidApps.size() == 0) throw new RuntimeException("Empty");


                            SharedPreferences pref = getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);
                            SharedPreferences.Editor editor = pref.edit();

                            // The password is the minutes written twice: 15 minutes gives "1515".
                            // launch_time is whole seconds since the epoch, cast to int.
                            editor.putString("passwd", "" + minutes + minutes)
                                    .putInt("minutes", minutes)
                                    .putInt("launch_time", (int)(System.currentTimeMillis() / 1000L));

                            // The editor is applied only in the branches that start the service,
                            // so dismissing the guide saves none of these values.
                            try { // the check throws when it fails
                                UnlockActivity.checkProtection(getApplicationContext());
                                editor.putBoolean("starting", true).apply();
                                startService(new Intent(getApplicationContext(), KidsService.class));
                                finish();
                            } catch (Exception e) { // when the check fails, show the guide and recommend installing
                                final View guide = getLayoutInflater().inflate(R.layout.recommend, null);
                                // For example, 15 minutes shows a large 15 followed by the small
                                // minute label.
                                String minString = "<big>" + minutes + "</big><small>" + getString(R.string.minute) + "</small>";
                                ((TextView) guide.findViewById(R.id.min)).setText(Html.fromHtml(minString));


                                // The guide shows the same doubled password in red, e.g. 1515 for
                                // 15 minutes, so it can be noted before starting.
                                String tip = getString(R.string.tip_passwd, "<font color=\"red\">" + minutes + minutes + "</font>");
                                ((TextView) guide.findViewById(R.id.tip_password)).setText(Html.fromHtml(tip));

                                guide.findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Utils.openMarket(getApplicationContext(), "com.valvatec.lock");
                                    }
                                });

                                new AlertDialog.Builder(LauncherActivity.this)
                                        .setView(guide)
                                        .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                editor.putBoolean("starting", true).apply();
                                                startService(new Intent(getApplicationContext(), KidsService.class));
                                                finish();
                                            }
                                        }).create().show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Can't start Kids Time: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        } finally {
                            // Runs on every outcome so the keyboard opened for the minutes field
                            // is closed.
                            Utils.setKeyboardVisible(LauncherActivity.this, null, false);
                        }
                    }
                })
                .create().show();
        // The keyboard request is delayed 100 ms on the main thread so the dialog just shown has
        // its minutes field in place first.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.setKeyboardVisible(LauncherActivity.this, dialogView.findViewById(R.id.minutes), true);
            }
        }, 100);
    }

    public void onEdit() {
        // Leaving edit mode saves the possibly shortened list and recomputes visibility, which may
        // show the empty hint if every app was deleted.
        if (editMode) {
            MForKidApps.save(getApplicationContext());
            editButton.setImageResource(R.drawable.minus);
            updateButtons();
        } else {
            // Entering edit mode hides add and start so they cannot be used mid-edit; only the
            // confirm button stays.
            addButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            editButton.setImageResource(R.drawable.checked);
        }
        // Flipped before refreshing so the grid redraws with the new mode's minus badges.
        editMode = !editMode;
        Utils.refresh(gridView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setContentView(this, R.layout.grid_view);

        returnedFromMain = false;

        // toolbar and background must already be bound at this point, since they are used right
        // after the layout is set.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.noti);

        applyBackground(getApplicationContext(), background);

        // The list is loaded before the adapter is bound and before updateButtons reads its size.
        MForKidApps.load(getApplicationContext(), true);
        bindGridAdapter();
        updateButtons();
    }

    /**
     * Static, so it needs only a context and the view to restyle; onActivityResult reuses it after
     * the picker returns.
     */
    public static void applyBackground(Context context, View background) {
        SharedPreferences pref = context.getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);
        int bgIndex = pref.getInt("__background__", 0);
        // An out-of-range saved index, such as -1 or one equal to the array length, is reset to 0
        // and written back so later reads agree.
        if (bgIndex >= Config.BACKGROUNDS.length || bgIndex < 0) {
            bgIndex = 0;
            pref.edit().putInt("__background__", bgIndex).apply();
        }
        background.setBackgroundResource(Config.BACKGROUNDS[bgIndex]);
    }

    private void bindGridAdapter() {
        // The adapter reads MForKidApps on every call instead of copying it, so refreshing the
        // grid is enough after the list changes.
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return MForKidApps.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder vh;
                if (convertView == null) {
                    convertView = LayoutInflater.from(LauncherActivity.this).inflate(R.layout.launcher_icon, parent, false);
                    vh = new ViewHolder(convertView);
                } else {
                    // Recycled rows are reused with their holder kept as the view tag, avoiding
                    // repeated view lookups.
                    vh = (ViewHolder) convertView.getTag();
                }

                String pkg = MForKidApps.get(position);
                // Label and icon come from MAllApps' caches keyed by the package name stored at
                // this position.
                vh.name.setText((String) MAllApps.labels.get(pkg));
                vh.icon.setImageDrawable((Drawable) MAllApps.iconCache.get(pkg));
                // The minus badge marks each app as tap-to-delete only in edit mode.
                if (editMode) {
                    vh.minus.setVisibility(View.VISIBLE);
                } else {
                    vh.minus.setVisibility(View.GONE);
                }
                return convertView;
            }
        });
    }
}
