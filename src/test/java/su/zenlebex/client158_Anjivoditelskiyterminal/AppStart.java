/*
 * Runs the whole program once under Robolectric and prints what the main screen shows. A
 * StubServer runs on a local port, the service is configured through default shared preferences
 * and registered for binding, and the main activity is built. The looper then turns for about
 * three seconds before the screen and the server's received data are printed. The server is
 * stopped in finally even when a step throws.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.SkatService;

/**
 * Starts the program: the dispatch-server stand-in on a loopback port, the service logged in to
 * it, and the main screen bound to the service; then prints what the screen shows.
 * Run with `mvn -B -ntp test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        server.start();

        try {
            Application app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the settings are in place before the service is
            // created on the next line.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_host", "127.0.0.1")
                .putString("server_port", String.valueOf(server.getPort()))
                .putString("login", "driver1")
                .putString("password", "secret")
                .commit();

            SkatService service = Robolectric.buildService(SkatService.class).create().get();
            Intent intent = new Intent(app, SkatService.class);
            // Makes a bind request for this intent resolve to the already created service's
            // binder; it is done before the activity is built.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SkatService.class), service.onBind(intent));

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            // Thirty turns with a 100 ms sleep each give background work about 3 s of real time,
            // and each idle runs whatever is queued on the main looper by then.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idle();
            }

            System.out.println("=== Главный экран ===");
            print(activity.getWindow().getDecorView());
            System.out.println("=== Сервер получил: " + server.received());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden container
        // stops the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }

        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
