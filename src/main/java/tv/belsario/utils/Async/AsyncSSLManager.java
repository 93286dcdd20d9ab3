package tv.belsario.utils.Async;

import java.net.HttpURLConnection;

public class AsyncSSLManager {

    /**
     * Does nothing; certificates are always validated.
     *
     * @param httpsConnection Connection the request is made on.
     */
    public static void ignoreSSLCertificate(HttpURLConnection httpsConnection) {
    }

}
