// Stand-in for the ad network's loader (the ad service's SDK can't be had here): it shows no ad.
package com.cydevia.lagudadali;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** Would load an ad into the layout; the stand-in leaves the layout empty. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads shown; the stand-in has none. */
    public static void refresh() {
    }
}
