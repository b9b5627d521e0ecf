package com.cydevia.lagudadali;

import android.content.Context;

/** The app's name, for texts such as the share text. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The label resource of the application. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the label resource given by resolve, or the package's label. */
    public static String getName(Context context, int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
