package tv.belsario.utils.ads;

import androidx.annotation.NonNull;

/**
 * {@link AdvertisingIdClientInterface} implementation to return unknown for the advertising id
 * information.
 */
public class NoOpAdvertisingIdClient implements AdvertisingIdClientInterface {

    /**
     * Package-private, so instances come only from the factory within this package.
     */
    NoOpAdvertisingIdClient() {
    }

    @NonNull
    @Override
    public String getLimitAdTracking() {
        // Matches the "UNKNOWN" default used by the other clients, so callers can treat every
        // unresolved case the same way.
        return "UNKNOWN";
    }

    @NonNull
    @Override
    public String getDeviceIDFA() {
        return "UNKNOWN";
    }
}
