/*
 * STAND-IN for the ad service. The app was built with an ad network that filled
 * contentAdLayout; this build has none, so this plain stand-in shows no ad.
 */
package com.fq.orgenpesona;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a content ad into adLayout; the stand-in leaves the layout empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would start a new ad session; the stand-in has none.
     */
    public static void resetSession() {
    }
}
