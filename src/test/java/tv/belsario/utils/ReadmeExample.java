/*
 * Runs the README's usage example end to end under Robolectric. It sets up the library with the
 * application, prints the Wi-Fi or LAN status, registers an app-state listener, and sends a GET
 * through AsyncHttp to a local JDK HttpServer. Opening an activity brings the app to the
 * foreground, so the listener prints. The test then waits for the request and drains the main
 * looper so the response callback runs before the server stops. It prints its results rather than
 * asserting them.
 */
package tv.belsario.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * The README's example, runnable with: mvn -B test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        // The host's part: an app's merged manifest starts this provider.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Application app = RuntimeEnvironment.getApplication();

        UtilsManager.init(app);
        System.out.println("Wi-Fi or LAN: " + NetworkUtils.isConnectedToWiFiOrLAN());

        // Comes after the provider setup above. The listener is added before the activity starts
        // so it sees the change to the foreground.
        AppStateMonitor.getInstance().init(app);
        AppStateMonitor.getInstance().addListener(new AppStateListener() {
            @Override
            public void onForeground() {
                System.out.println("App state: foreground");
            }

            @Override
            public void onBackground() {
                System.out.println("App state: background");
            }
        });

        // Port 0 lets the system choose a free port, which is read back when building the URL. A
        // backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] body = "hello from the local server".getBytes(UTF_8);
            // The body length is sent up front, so the response carries a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange finishes the response for the client.
            exchange.close();
        });
        server.start();

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
        Future<?> request = AsyncHttp.getInstance().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                System.out.println("GET " + statusCode + ": " + new String(responseBody, UTF_8));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                System.out.println("GET failed " + statusCode + ": " + error);
            }
        });

        // The user opens an activity: the app comes to the foreground.
        Robolectric.buildActivity(Activity.class).setup();

        // Callbacks arrive on the main thread.
        request.get(10, TimeUnit.SECONDS);
        // Runs everything posted to the main looper, including the response callback, before the
        // server is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
