package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising ID client, which no public registry serves.
 * It is not the real service: it gives one random ID for the whole process, with ad tracking not
 * limited, and holds only the members that this library calls.
 */
public class AdvertisingIdClient {

    private static final Info PROCESS_INFO = new Info(UUID.randomUUID().toString(), false);

    /**
     * Allows the main thread, unlike Play services, which throws there.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return PROCESS_INFO;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
