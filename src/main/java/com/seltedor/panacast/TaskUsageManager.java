/*
 * Launches apps by package name: this app itself, or the most recently used package whose name
 * contains "lync". The constructor decides once whether usage statistics are available (API 21 and
 * up) and stores the result in usm. The search methods and isPermissionGranted branch on that
 * stored value. With usm set, the search uses usage statistics for the past year; without it, the
 * search scans the running tasks instead.
 */
package com.seltedor.panacast;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TaskUsageManager {


    /**
     * Used only to format the query range in log lines.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("M-d-yyyy HH:mm:ss");
    private final String TAG = TaskUsageManager.class.getSimpleName();
    private final String CONTEXT_USAGE_STATS_SERVICE_STR = "usagestats"; // NOTE a value of Context.USAGE_STATS_SERVICE is not available in all versions so we define it manually
    private UsageStatsManager usm = null;


    public TaskUsageManager(Context c) {
        int currentAPI = Build.VERSION.SDK_INT;
        Log.d(TAG, "TaskUsageManager: working with the SDK API Level = " + currentAPI);

        if (currentAPI >= Build.VERSION_CODES.LOLLIPOP) {
            // Note: usagestats was introduced onto Android API LEVEL 21 -- 5.0 (Android Lollipop)
            usm = (UsageStatsManager) c.getSystemService(CONTEXT_USAGE_STATS_SERVICE_STR);
        } else {
            usm = null;  // not supported
        }
    }

    /**
     * Returns null when usage statistics are unsupported or the query throws. A query made without
     * usage access gives an empty list, which isPermissionGranted reads as access not granted.
     */
    private List<UsageStats> getUsageStatsList() {
        List<UsageStats> usl = null;

        if (usm == null) {  // not supported
            usl = null;
        } else {   // supported
            try {
                Calendar calendar = Calendar.getInstance();
                long endTime = calendar.getTimeInMillis();
                Log.d(TAG, "getUsageStatsList: end range date:" + dateFormat.format(endTime));

                // The range runs from one year ago to now, grouped into yearly buckets.
                calendar.add(Calendar.YEAR, -1);
                long beginTime = calendar.getTimeInMillis();
                Log.d(TAG, "getUsageStatsList: begin range date:" + dateFormat.format(beginTime));

                // INTERVAL_DAILY, INTERVAL_WEEKLY, INTERVAL_MONTHLY, INTERVAL_YEARLY
                usl = usm.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY,beginTime, endTime);
            } catch (Exception e) {
                Log.d(TAG, "getUsageStatsList: exception = " + e);
                e.printStackTrace();
                usl = null;
            }
        }

        return usl;
    }



    /**
     * Returns null when no matching package is found.
     */
    private String getLatestLyncPackageName(Context c) {
        String name = null;

        if (usm == null) {  // not supported
            name = null;

            // Fall-back when usage stats are not supported: scan the running tasks
            ActivityManager activityManager = (ActivityManager) c.getSystemService(
                    Context.ACTIVITY_SERVICE);

            // The running tasks come back most recent first, so the first package whose name
            // contains "lync" is taken.
            ArrayList<ActivityManager.RunningTaskInfo> taskInfo = (ArrayList) activityManager
                    .getRunningTasks(1000);

            Iterator i = taskInfo.iterator();

            while (i.hasNext()) {
                ActivityManager.RunningTaskInfo ar = (ActivityManager.RunningTaskInfo) i.next();
                String pn = ar.baseActivity.getPackageName();

                Log.d(TAG,"getLatestLyncPackageName: working with package "+pn+" on current running tasks");

                if (pn.indexOf("lync") >= 0) {
                    Log.d(TAG,"getLatestLyncPackageName: found lync package " +pn);
                    name = pn;
                    break;
                }
            }

        } else {   // supported

            name = null;
            long lastLaunchedUTC = 0;

            List<UsageStats> usl = getUsageStatsList();
            if (usl == null) {
                name = null;
            } else {
                // Keeps the matching package with the largest last-used time. Example: times 100
                // and 250 give the second one. Ties keep the earlier entry, and a time of 0 is
                // never chosen.
                final Iterator<UsageStats> i = usl.iterator();

                while (i.hasNext()) {
                    final UsageStats usageStats = i.next();
                    String pname = usageStats.getPackageName();
                    long t = usageStats.getLastTimeUsed();

                    if (pname.toLowerCase().indexOf("lync") >= 0) {
                        if ((t > lastLaunchedUTC)) {
                            Log.d(TAG,"getLatestLyncPackageName: found a more recent launched lync package = "+pname);
                            name = pname;
                            lastLaunchedUTC = t;
                        }
                    }
                }
            }
        }

        return name;
    }

    /**
     * Returns false when the package has no launch intent or starting it throws. setFlags clears
     * the intent's existing flags before the others are added. NEW_TASK is needed because the
     * floating service passes an application context, not an activity.
     */
    private Boolean launchApp(Context c, String packageName) {
        boolean b = false;
        PackageManager manager = c.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                Log.d(TAG,"unable to get Intent on getLaunchIntentForPackage()");
                b = false;
            }
            else {

                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setAction(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
                b = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            b = false;
        }

        return b;
    }


    // public methods
    public Boolean isPermissionGranted() {
        boolean b = false;

        if (usm == null) {  // not supported
            b = true;
        } else {
            List<UsageStats> usl = getUsageStatsList();
            b = (usl != null) && (usl.size() > 0);
        }

        return b;
    }

    public Boolean launchLyncApp(Context c) {
        String lyncPackageName = getLatestLyncPackageName(c);
        boolean b = false;

        if (lyncPackageName != null) {
            Log.d(TAG, "onClick: mute: success find lync package name " + lyncPackageName);
            b = launchApp(c, lyncPackageName);
        } else {
            Log.d(TAG, "onClick: mute: unable to find lync package name");
            b = false;
        }

        return b;
    }

    /**
     * REORDER_TO_FRONT brings an existing instance of this app forward instead of stacking a new
     * one.
     */
    public Boolean launchPanacastApp(Context c) {
        return launchApp(c,"com.seltedor.panacast");
    }

}
