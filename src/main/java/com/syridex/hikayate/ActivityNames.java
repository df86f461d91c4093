package com.syridex.hikayate;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, listed in R.array.activity_000_classes.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * @param index the screen's index in activity_000_classes; -1 or any other unknown index
     *              gives the app's label
     * @return the screen's label from the manifest
     */
    static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        if ((index >= 0) && (index < classes.length)) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + '.' + classes[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
