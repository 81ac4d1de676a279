/*
 * Runs a kids lock session as a long-lived service: it shows a full-screen overlay of allowed
 * apps, keeps a foreground notification with the remaining time and counts down the minutes stored
 * in the shared "cc" preferences. A LockTask thread polls the foreground package every 20 ms and
 * shows the overlay whenever a home-screen app is on top, hiding it otherwise, so the overlay
 * takes the launcher's place. Each start command that is not a keep_alive tick stops the previous
 * timer and thread, then either exits on the exit extra or rebuilds the overlay and restarts the
 * countdown. When time runs out the overlay swaps its app grid for a time-up message and a stop
 * button that opens UnlockActivity.
 */
package com.valvatec.kidslock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.valvatec.kidslock.model.MAllApps;
import com.valvatec.kidslock.model.MForKidApps;
import com.privacylock.guest.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KidsService extends Service {
    ActivityManager activityManager;
    NotificationManager notificationManager;
    /**
     * Bound to the main looper; the polling thread posts overlay visibility changes through it so
     * the view changes run on the main thread.
     */
    Handler handler;
    WidgetContainer widgetContainer;
    /**
     * Countdown of the remaining session; null when none is running or when time was already up at
     * start.
     */
    CountDownTimer timer;

    LockTask lockTask;
    /**
     * Package names of apps that answer the home intent, used as a set whose values are always
     * true.
     */
    Map launcherPackages = new HashMap();
    /**
     * Refilled with the allowed app packages each time the overlay is built with a non-empty list.
     */
    Map allowedPackages = new HashMap();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);
        // Defaults to true, so a first run proceeds; only handleExit sets it to false.
        boolean starting = prefs.getBoolean("starting", true);
        // A cleared flag ends the session before any field is set, which leaves handler null for
        // onStartCommand to detect.
        if (!starting) {
            stopSelf();
            return;
        }
        loadHomePackages();
        handler = new Handler(getMainLooper());
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Below API 20 the service instead starts the Start service after 100 ms, passing its own
        // process id.
        if (Build.VERSION.SDK_INT < 20) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startService(new Intent(getApplicationContext(), Start.class).putExtra("pid", android.os.Process.myPid()));
                }
            }, 100);
        } else {
            // From API 20 a repeating alarm sends the keep_alive intent that exitService cancels.
            PendingIntent pi = PendingIntent.getService(
                    this,
                    1,
                    new Intent(this, KidsService.class).putExtra("keep_alive", true),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(
                    AlarmManager.RTC, System.currentTimeMillis() + 60 * 1000, 60 * 1000, pi);
        }
    }

    /**
     * Queries the activities matching the home intent once, at creation, so a launcher installed
     * later is unknown until the service is created again.
     */
    private void loadHomePackages() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Iterator iterator = getPackageManager().queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).iterator();
        while (iterator.hasNext()) {
            launcherPackages.put(((ResolveInfo)iterator.next()).activityInfo.packageName, true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service receives a null intent, and a service that onCreate stopped
        // has no handler. Nothing is set up in either case.
        if (intent == null || handler == null) {
            return START_STICKY_COMPATIBILITY;
        }


        // 检查是否需要开启lock线程
        if ((!intent.getBooleanExtra("keep_alive", false)) || (lockTask == null || !lockTask.running)){
            // 停止原先的任务
            stopLock();
            // 处理关闭动作
            if (handleExit(intent)) {
                return START_STICKY_COMPATIBILITY;
            }
            // 弹出界面
            startWidget(intent);
            // 启动后台时间监控
            startLock(intent);
            // Reached for any start that is not keep_alive, and for keep_alive ticks only when the
            // lock thread is missing or stopped, so the minute alarm revives a dead thread without
            // resetting a live session.
            super.onStartCommand(intent, flags, startId);
            // START_STICKY asks the system to recreate the service after it is killed; that
            // restart carries a null intent, which the check at the top handles.
            return START_STICKY;
        }
        // A keep_alive tick while the lock thread is still running changes nothing.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Cancels the countdown and then calls its onFinish directly, which switches the notification
     * and the current overlay to the time-up state. Setting running to false before the interrupt
     * makes the thread leave its loop whether it was sleeping or polling.
     */
    private void stopLock() {
        if (timer != null) {
            timer.cancel();
            timer.onFinish();
            timer = null;
        }
        if (lockTask != null) {
            lockTask.running = false;
            lockTask.interrupt();
            lockTask = null;
        }
    }

    private void startLock(Intent intent) {
        // Tapping the notification opens UnlockActivity; FLAG_UPDATE_CURRENT reuses one pending
        // intent across restarts.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, UnlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification notification = new Notification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;
        notification.icon = R.drawable.noti;
        notification.tickerText = getResources().getString(R.string.kid_time_start);

        notification.setLatestEventInfo(this,
                getResources().getString(R.string.time_is_up),
                getResources().getString(R.string.tap_to_close),
                pendingIntent);
        // Id 1 is shared with every notify call below, so each update replaces the foreground
        // notification instead of adding another.
        startForeground(1, notification);

        lockTask = new LockTask(this);
        lockTask.start();

        SharedPreferences prefs = getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);

        // Times are seconds since the epoch; launch_time falls back to now, giving zero elapsed
        // minutes when it was never stored.
        int now = (int)(System.currentTimeMillis() / 1000);
        int launchTime = prefs.getInt("launch_time", now);
        int pastTime = (now - launchTime) / 60; // 已经过去的时间
        int totalTime = prefs.getInt("minutes", 0);

        // Elapsed time counts whole minutes, rounded down: launched 1000 s ago with minutes set to
        // 30 gives pastTime 16 and leftTime 14, so the countdown runs 840,000 ms. With minutes
        // unset, totalTime is 0 and time is up at once.
        int leftTime = totalTime - pastTime;
        if (leftTime <= 0) {
            notification.setLatestEventInfo(this,
                    getResources().getString(R.string.time_is_up),
                    getResources().getString(R.string.tap_to_close),
                    pendingIntent);
            notificationManager.notify(1, notification);

            showTimeUp();
        } else {
            // The duration is multiplied in int before widening to long, which holds for leftTime
            // up to 35,791 minutes; ticks arrive once a second.
            timer = new CountDownTimer(leftTime * 60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // 3,725,000 ms left gives 3725 s, so hours 1, minutes 2 and seconds 5, shown
                    // as 01, 02 and 05; values of 10 or more are passed as plain integers.
                    int left = (int) (millisUntilFinished / 1000);
                    int hours = left / 3600;
                    int minutes = (left - hours * 3600) / 60;
                    int seconds = left % 60;

                    final String text = getResources().getString(R.string.left_time,
                            hours < 10 ? "0" + hours : hours,
                            minutes < 10 ? "0" + minutes : minutes,
                            seconds < 10 ? "0" + seconds : seconds);
                    notification.setLatestEventInfo(KidsService.this,
                            text,
                            getResources().getString(R.string.tap_to_close),
                            pendingIntent);
                    notificationManager.notify(1, notification);
                }

                @Override
                public void onFinish() {
                    notification.setLatestEventInfo(KidsService.this,
                            getResources().getString(R.string.time_is_up),
                            getResources().getString(R.string.tap_to_close),
                            pendingIntent);
                    notificationManager.notify(1, notification);

                    showTimeUp();
                }
            };
            timer.start();
        }
    }

    /**
     * Returns true only when the intent carries exit; the cleared starting flag makes any later
     * onCreate stop the service at once.
     */
    boolean handleExit(Intent intent) {
        boolean exit = intent.getBooleanExtra("exit", false);
        if (exit) {
            SharedPreferences prefs = getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);
            prefs.edit().putBoolean("starting", false).apply();
            exitService();
            return true;
        }

        return false;
    }

    /**
     * Removes the overlay, cancels the keep_alive alarm from API 20 on, clears all notifications
     * and stops. The pending intent is rebuilt with the same request code and target as in
     * onCreate, and extras play no part in matching, so cancel finds the registered alarm.
     */
    private void exitService() {
        if (widgetContainer != null) {
            widgetContainer.hide();
            widgetContainer = null;
        }
        if (Build.VERSION.SDK_INT >= 20) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getService(
                    this,
                    1,
                    new Intent(this, KidsService.class).putExtra("keep_alive", true),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pi);
        }
        notificationManager.cancelAll();
        stopSelf();
    }

    /**
     * Turns the overlay into the time-up screen: the stop button opens UnlockActivity, the tips
     * text shows the time-up message and the app grid is removed with GONE. It reads
     * widgetContainer directly, so an overlay must exist when this runs.
     */
    public void showTimeUp() {
        Button btnStop = (Button) widgetContainer.findViewById(R.id.stop);
        btnStop.setVisibility(View.VISIBLE);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KidsService.this, UnlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        TextView textView = (TextView) widgetContainer.findViewById(R.id.tips);
        textView.setText(R.string.time_is_up);
        textView.setVisibility(View.VISIBLE);

        widgetContainer.findViewById(R.id.abs_list).setVisibility(View.GONE);
    }

    /**
     * Called before startLock, so a time-up switch applies to this new overlay. Any old overlay is
     * hidden first; the new one fills the screen.
     */
    void startWidget(Intent intent) {
        if (widgetContainer != null) {
            widgetContainer.hide();
        }
        widgetContainer = new WidgetContainer(this,
                Gravity.CENTER,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                true);
        widgetContainer.addView(createWidgetView(intent));
        widgetContainer.show();
    }

    /**
     * Builds the overlay content: the stored background, then a grid of the apps listed by
     * MForKidApps. The bottom action bar and tips start hidden, and showTimeUp reveals tips later.
     * With an empty list the grid gets no adapter and allowedPackages keeps its previous contents.
     */
    View createWidgetView(Intent intent) {
        // 创建壁纸层
        View widgetView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.desktop_fullscreen_widget, null, false);

        MForKidApps.load(getApplicationContext(), false);
        LauncherActivity.applyBackground(getApplicationContext(), widgetView.findViewById(R.id.background));

        // Final so the click listener and the adapter below share this same array.
        final String[] packages = MForKidApps.getPackages();
        widgetView.findViewById(R.id.bottom_action_bar).setVisibility(View.GONE);
        widgetView.findViewById(R.id.tips).setVisibility(View.GONE);

        if (packages.length > 0) {
            allowedPackages.clear();
            // The com.valvatec.lock package is always allowed, together with the loaded list.
            allowedPackages.put("com.valvatec.lock", true);

            for (int i = 0; i < packages.length; i ++) {
                allowedPackages.put(packages[i], true);
            }

            GridView allAppsView = (GridView) widgetView.findViewById(R.id.abs_list);
            allAppsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Positions beyond the list are ignored; a package with no launch intent is
                    // skipped, and any failure to start it is only printed.
                    if (position < packages.length) {
                        String pkg = packages[position];

                        try {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                            if (intent != null) {
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            allAppsView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return packages.length;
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
                    ViewHolder viewHolder = null;
                    // Only a freshly inflated row builds a holder; reused rows read it back from
                    // their tag.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.launcher_icon, parent, false);
                        viewHolder = new ViewHolder(convertView);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    String pkg = packages[position];
                    String text = (String)MAllApps.labels.get(pkg);
                    viewHolder.name.setText(text);

                    try {
                        Drawable drawable = (Drawable) MAllApps.iconCache.get(pkg);
                        if (drawable == null) {
                            drawable = getPackageManager().getPackageInfo(pkg, 0).applicationInfo.loadIcon(getPackageManager());
                            MAllApps.iconCache.put(pkg, drawable);
                        }
                        viewHolder.icon.setImageDrawable(drawable);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    return convertView;
                }
            });
        }


        return widgetView;
    }

    /**
     * Reflected field handle, looked up once and reused for every poll.
     */
    Field processStateField = null;
    /**
     * Returns the package on top, or null when none is found. From API 21 the process list is read
     * through reflection, and any failure there is printed and yields null; older versions ask for
     * the single most recent running task.
     */
    public String getForegroundPackage() {
        String pkg = null;

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                pkg = getForegroundPackageL();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            List info = activityManager.getRunningTasks(1);
            if (info != null && info.size() > 0) {
                ActivityManager.RunningTaskInfo running = (ActivityManager.RunningTaskInfo) info.get(0);
                if (running.topActivity != null) {
                    pkg = running.topActivity.getPackageName();
                }
            }
        }

        return pkg;
    }

    String getForegroundPackageL() throws IllegalAccessException, NoSuchFieldException {
        if (processStateField == null) {
            // setAccessible lets getInt read the field even though it is not public; a missing
            // field throws NoSuchFieldException, which the caller catches.
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            processStateField.setAccessible(true);
        }

        List processList = activityManager.getRunningAppProcesses();
        if (processList != null) {
            Iterator iterator = processList.iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
                // the hidden processState field is 2 for the process hosting the top activity
                int state = processStateField.getInt(processInfo);
                if(state == 2) {
                    // Only the first package of the first matching process is returned; later
                    // processes are not checked.
                    return processInfo.pkgList[0];
                }
            }
        }

        return null;
    }

    /**
     * Both visibility methods are called from the polling thread, so the change is posted to the
     * main handler; nothing happens while no overlay exists.
     */
    public void showWidget() {
        if (widgetContainer != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    widgetContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    public void hideWidget() {
        if (widgetContainer != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    widgetContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Keeps the overlay in step with the foreground app: it asks the service for the top package
     * every 20 ms and acts only when that package changes, showing the overlay for a launcher and
     * hiding it for any other app.
     */
    static class LockTask extends Thread {
        /**
         * Volatile so that the false written by stopLock from the calling thread is seen by this
         * loop.
         */
        public volatile boolean running;
        final KidsService service;

        /**
         * Starts empty, so the first package found triggers a show or hide.
         */
        String lastPackage = "";

        LockTask(KidsService service) {
            super();
            this.service = service;
        }

        @Override
        public void run() {
            running = true;
            while (running) {
                String peek = service.getForegroundPackage();
                // A null lookup skips the comparison and keeps the current state, retrying after
                // the same 20 ms pause.
                if (peek == null) {
                    try {
                        sleep(20);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                if (!lastPackage.equals(peek)) {
                    if (service.launcherPackages.containsKey(peek)) {
                        service.showWidget();
                    } else {
                        service.hideWidget();
                    }
                    lastPackage = peek;
                }

                try {
                    sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
