/*
 * Builds a display name for this device. It is the manufacturer and model by default, or the
 * Bluetooth adapter name when the BLUETOOTH permission is granted.
 */
package tv.belsario.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class RemoteDeviceUtils {
    private static final String LOG_TAG = NetworkUtils.class.getSimpleName();

    public static String getRemoteDeviceName() {
        String remoteDeviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);

        try {
            Context ctx = UtilsManager.getContext();
            if (null != ctx) {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    remoteDeviceName = BluetoothAdapter.getDefaultAdapter().getName();
                }
            }
        } catch (Exception e) {
            // Any failure reading the adapter, such as on a device with no Bluetooth adapter, is
            // logged and leaves the manufacturer and model name in place.
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        return remoteDeviceName;
    }
}
