/*
 * Starts MainActivity under Robolectric with bindService routed to a StubConnection's binder. It
 * then checks that the activity registers exactly one service callback, and that a status set on
 * the service shows up formatted in the status text view.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client158_Anjivoditelskiyterminal.MainActivity;
import su.zenlebex.client158_Anjivoditelskiyterminal.R;

/** The screen comes up bound to the service, and what the service reports reaches a view. */
@RunWith(RobolectricTestRunner.class)
public class AppStartsTest {

    @Test
    public void screenBindsTheServiceAndShowsItsState() throws Exception {
        StubConnection c = new StubConnection();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SkatService.class);
        // Robolectric answers any bindService call for an intent equal to this one with this
        // component and binder, so the activity's bind reaches the StubConnection's service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SkatService.class), c.binder);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted main-looper work so that the connection callback and its registration
        // finish before the count is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, c.service.serviceCallbacks.list.getRegisteredCallbackCount());

        c.service.setStatus(4);
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.state, 4), ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        c.close();
    }
}
