/*
 * getContext returns whatever context init stored to NetworkUtils and RemoteDeviceUtils. Before
 * init it is null, and their system lookups are skipped.
 */
package tv.belsario.utils;

import android.content.Context;

/**
 * Holds the context shared by the utility classes.
 */
public class UtilsManager
{
    private static final String LOG_TAG = UtilsManager.class.getName();

    public static Context mContext = null;

    public static void init(Context context)
    {
        Logger.v(LOG_TAG, "In init");

        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

}
