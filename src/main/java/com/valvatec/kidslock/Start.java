/*
 * Keeps one pid and a one-second Timer. onStartCommand sets the pid from each intent, and the
 * timer thread checks it against the running processes. START_STICKY lets the system recreate the
 * service. A null intent then leaves the pid at zero, and the check does nothing until a new pid
 * arrives.
 */
package com.valvatec.kidslock;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches KidsService's process below API 20. It runs in a process of its own, checks every
 * second whether the pid it was given is still alive, and once it is gone sends KidsService the
 * keep_alive intent, which resumes the kids time with the minutes left.
 */
public class Start extends Service {
    /**
     * Zero means no process to watch; an intent without the "pid" extra also sets it back to zero.
     */
    int pid;
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new Timer();
        // The first check runs one second after creation, then once a second on the Timer's own
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The pid is cleared once the intent is sent; the restarted service hands a new one.
                if (pid != 0 && !isAlive(pid)) {
                    pid = 0;
                    startService(new Intent(getApplicationContext(), KidsService.class).putExtra("keep_alive", true));
                }
            }
        }, 1000, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            pid = intent.getIntExtra("pid", 0);
        }
        return START_STICKY;
    }

    /**
     * Scans getRunningAppProcesses for a matching pid; a null list counts as not alive.
     */
    boolean isAlive(int pid) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the Timer's thread, so no check runs after the service is gone.
        timer.cancel();
        super.onDestroy();
    }
}
