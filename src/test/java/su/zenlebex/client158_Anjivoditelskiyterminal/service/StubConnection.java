/*
 * Starts a StubServer on a free loopback port, stores its address and a driver's credentials in
 * the app's default shared preferences, and only then builds a SkatService through Robolectric and
 * keeps its binder. The package constructor lets a test change the server before it starts and
 * pick the login, while the public one uses driver1 and waits for service.loggedIn. Tests poll
 * with await, which keeps the main looper running, and call close to destroy the service and then
 * stop the server.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Test setup (also the screen's): the server stand-in on loopback, a SkatService logged in to it and its binder.
 */
public class StubConnection {
    public final StubServer server;
    public final SkatService service;
    public final SkatServiceBinder binder;

    StubConnection(String login, Consumer<StubServer> setup) throws Exception {
        server = new StubServer();
        // Runs before start, so any change to features or apiLevel is in place before the service
        // can connect.
        setup.accept(server);
        server.start();

        // commit writes synchronously, so the values are stored before the service is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("server_host", "127.0.0.1")
            .putString("server_port", String.valueOf(server.getPort()))
            .putString("login", login)
            .putString("password", "secret")
            .commit();

        service = Robolectric.buildService(SkatService.class).create().get();
        binder = (SkatServiceBinder) service.onBind(new Intent());
    }

    public StubConnection() throws Exception {
        this("driver1", s -> { });
        // If the service is not logged in within the 5 s that await allows, the constructor throws
        // an AssertionError.
        await(() -> service.loggedIn);
    }

    /** Waits up to 5 s for the condition, running the main looper meanwhile. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms make the 5 s; a condition that already holds ends the loop at once,
        // with no sleep.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }

        // Checks the condition once more, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the server has received this line. */
    void awaitSent(String line) throws InterruptedException {
        // received() returns a copy, and contains needs the whole line to match exactly.
        await(() -> server.received().contains(line));
    }

    public void close() {
        service.onDestroy();
        server.stop();
    }

    /** A callback of the given type that records each call as "name [arguments]". */
    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> type, List<String> calls) {
        // Each recorder gets its own Binder: asBinder returns it, and methods declared by Object
        // are run on it instead of being recorded.
        Binder token = new Binder();

        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getName().equals("asBinder")) {
                return token;
            }

            if (m.getDeclaringClass() == Object.class) {
                return m.invoke(token, args);
            }

            // For a call such as onRateChanged(1, rate) this records "onRateChanged [1, …]"; a
            // method with no arguments gets null args, so it records "name null".
            calls.add(m.getName() + " " + Arrays.deepToString(args));

            return null;
        });
    }
}
