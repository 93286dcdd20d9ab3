/*
 * Builds a readable name for the device, keeping the build manufacturer and model unless a context
 * is available and the permission check passes.
 */
package tv.belsario.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Remote device name: the Bluetooth adapter name when the BLUETOOTH permission
 * is granted, otherwise the manufacturer and model.
 */
public class RemoteDeviceUtils
{
    private final static String LOG_TAG = NetworkUtils.class.getSimpleName();

    public static String getRemoteDeviceName()
    {
        // The fallback is set first so it is kept when the context is null, the permission is
        // denied, or the lookup below throws.
        String remoteDeviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);

        try
        {
            Context mContext = UtilsManager.getContext();
            if ((null != mContext) && (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) ==
                    PackageManager.PERMISSION_GRANTED))
            {
                remoteDeviceName = BluetoothAdapter.getDefaultAdapter().getName();
            }

        }
        catch (Exception e)
        {
            // Any exception, such as calling getName on the null adapter of a device without
            // Bluetooth, is only logged, so the fallback name is returned.
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        return remoteDeviceName;
    }
}
