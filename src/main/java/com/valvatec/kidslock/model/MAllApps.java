/*
 * Keeps a process-wide ordered list of launchable apps, plus shared caches of their labels and
 * icons. load clears the list, then a background task queries launcher activities, records labels
 * and builds the ordered list. On the main thread that task fills allApps, notifies the apps
 * listener, and starts a second task that loads icons before calling the icons listener.
 * cacheAppInfo fills the same caches for given package names, and cancelLoad stops the list task
 * if it is still running.
 */
package com.valvatec.kidslock.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MAllApps {

    /**
     * Ordered package names to show; it is refilled completely when a load finishes.
     */
    public static final List allApps = new ArrayList();
    /**
     * Drawables keyed by package name; without a sizeOf override, each entry counts as 1, so at
     * most 256 icons stay cached, and the least recently used icon is evicted first.
     */
    public static final LruCache iconCache = new LruCache(256);
    /**
     * Synchronized because background tasks write labels while other code reads them.
     */
    public static final Map labels = Collections.synchronizedMap(new HashMap());

    static AsyncTask loadTask;

    /**
     * Loads a label and an icon only for packages not already cached. A package that cannot be
     * looked up, such as one no longer installed, is skipped with its stack trace printed, and the
     * loop continues.
     */
    public static void cacheAppInfo(Context context, ArrayList appIds) {
        PackageManager pm = context.getPackageManager();
        for (int i=0; i<appIds.size(); i++) {
            String packageName = (String) appIds.get(i);
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                ApplicationInfo ai = pi.applicationInfo;
                if (!labels.containsKey(packageName)) {
                    labels.put(packageName, ai.loadLabel(pm).toString());
                }
                if (iconCache.get(packageName) == null) {
                    iconCache.put(packageName, ai.loadIcon(pm));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    public static void load(final Context context, final IComplete appsListener, final IComplete iconsListener) {
        // Cleared at once, so readers see an empty list until onPostExecute refills it.
        allApps.clear();
        loadTask = new AsyncTask<Void,Void,List>() {

            // Kept on the task so that the icon task started in onPostExecute can walk the same
            // query result.
            List resolved;

            @Override
            protected List doInBackground(Void... params) {
                List userApps = new ArrayList();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER);
                PackageManager pm = context.getPackageManager();
                resolved = pm.queryIntentActivities(mainIntent, 0);
                // Marks handled packages so that an app with several launcher activities appears
                // once; this app's own package is marked first, so it is never listed.
                Map added = new HashMap();
                added.put(context.getPackageName(), true);
                List sysApps = new ArrayList();
                for (int i=0; i<resolved.size(); i++) {
                    ResolveInfo ri = (ResolveInfo) resolved.get(i);
                    String packageName = ri.activityInfo.packageName;
                    if (added.containsKey(packageName)) continue;
                    // Kid apps are skipped here and placed at the front later, taken from
                    // MForKidApps' own list.
                    if (MForKidApps.contains(packageName)) continue;
                    labels.put(packageName, ri.loadLabel(pm).toString());
                    if ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        sysApps.add(packageName);
                    } else {
                        userApps.add(packageName);
                    }
                    added.put(packageName, true);
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so after a
                    // cancel allApps stays empty and neither listener runs.
                    if (isCancelled()) break;
                }

                Comparator<String> comparator = new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        // Every compared package needs an entry in labels. User and system apps
                        // got theirs in the loop above; kid apps get theirs from MForKidApps.load
                        // through cacheAppInfo.
                        return ((String) labels.get(lhs)).compareTo((String) labels.get(rhs));
                    }
                };
                // kid apps first, then user apps, then system apps, each sorted by label
                List sorted = new ArrayList(MForKidApps.getPackageList());
                // Sorting a copy leaves MForKidApps' own order, which save writes, unchanged.
                Collections.sort(sorted, comparator);
                Collections.sort(userApps, comparator);
                Collections.sort(sysApps, comparator);
                // Example: kid labels [B, A], user [D, C] and system [F, E] give [A, B, C, D, E,
                // F].
                userApps.addAll(sysApps);
                sorted.addAll(userApps);
                return sorted;
            }

            @Override
            protected void onPostExecute(List list) {
                allApps.clear();
                allApps.addAll(list);
                if (appsListener != null) {
                    appsListener.onComplete();
                }

                // Icons load in a second task only after the list is published, so the list can
                // show before the icons are ready. This task walks every resolved activity,
                // including this app's own.
                new AsyncTask<Void,Void,Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        PackageManager pm = context.getPackageManager();
                        for (int i=0; i<resolved.size(); i++) {
                            ResolveInfo ri = (ResolveInfo) resolved.get(i);
                            String packageName = ri.activityInfo.packageName;
                            if (iconCache.get(packageName) == null) {
                                iconCache.put(packageName, ri.loadIcon(pm));
                            }
                            if (isCancelled()) break;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (iconsListener != null) {
                            iconsListener.onComplete();
                        }
                    }
                }.execute();
            }
        }.execute();
    }

    public interface IComplete {
        void onComplete();
    }
}
