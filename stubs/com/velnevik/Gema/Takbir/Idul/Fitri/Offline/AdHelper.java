/*
 * Both methods are empty, so refresh does nothing either.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
 */
public class AdHelper {
    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
