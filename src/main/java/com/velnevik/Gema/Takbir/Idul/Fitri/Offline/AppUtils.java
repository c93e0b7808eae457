/*
 * getAppNameId always returns R.string.app_name; getAppName resolves whatever string id it gets
 * through the given context.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.content.Context;

/**
 * The app's name, by its string resource id.
 */
public class AppUtils {
    static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
