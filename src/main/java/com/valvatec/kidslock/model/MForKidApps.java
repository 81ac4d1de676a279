/*
 * Holds the package names of the user's chosen kid apps in memory, as an ordered list plus a map
 * for membership checks. It persists them in shared preferences as one semicolon-joined string.
 * load restores that string, keeps only installed packages and caches their labels and icons
 * through MAllApps; save writes the current list back.
 */
package com.valvatec.kidslock.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MForKidApps {

    /**
     * The list gives order and index access, and packageSet mirrors it for fast contains checks;
     * add, removeAt and clear update both.
     */
    static ArrayList packages = new ArrayList();
    static Map packageSet = new HashMap();

    /**
     * With clearFirst false, saved packages are merged into the current set. Duplicates are
     * skipped.
     */
    public static void load(Context context, boolean clearFirst) {
        SharedPreferences sp = context.getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);

        // Stored with a ';' after each name, e.g. "a.b;c.d;", which split turns back into [a.b,
        // c.d] because it drops trailing empty strings.
        String s = sp.getString("__for_kid_apps__", "");
        String[] restored = s.split(";");
        PackageManager pm = context.getPackageManager();
        if (clearFirst) {
            clear();
        }

        for (int i=0; i<restored.length; i++) {
            String packageName = restored[i];
            try {
                pm.getPackageInfo(packageName, 0);
            } catch (Exception e) {
                // skip packages that are no longer installed
                continue;
            }
            if (!contains(packageName)) {
                add(packageName);
            }
        }

        // Runs after the list is rebuilt so that MAllApps' label comparator can find a label for
        // every kid app.
        MAllApps.cacheAppInfo(context, packages);
    }

    public static void save(Context context) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<packages.size(); i++) {
            String appId = (String) packages.get(i);
            sb.append(appId).append(";");
        }
        SharedPreferences sp = context.getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);
        sp.edit().putString("__for_kid_apps__", sb.toString()).apply();
    }

    public static String[] getPackages() {
        // Returns a new array, so changes to it do not affect the stored list.
        return (String[]) packages.toArray(new String[packages.size()]);
    }

    public static int size() {
        return packages.size();
    }

    public static void clear() {
        packages.clear();
        packageSet.clear();
    }

    public static void add(String packageName) {
        packages.add(packageName);
        packageSet.put(packageName, true);
    }

    public static boolean contains(String packageName) {
        return packageSet.containsKey(packageName);
    }

    public static void removeAt(int i) {
        // The index must be within 0 to size() - 1; the name removed from the list is also dropped
        // from the map.
        String packageName = (String) packages.remove(i);
        packageSet.remove(packageName);
    }

    public static String get(int i) {
        return (String) packages.get(i);
    }

    /**
     * Returns the list field itself, so changes made through it bypass packageSet.
     */
    public static ArrayList getPackageList() {
        return packages;
    }
}
