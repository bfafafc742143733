/*
 * Turns the answer to a GETDISTANCE request into a ResultReceiver result: code 0 with a Bundle
 * holding the distance under "d", or code 1 with no Bundle when an error was reported, the body is
 * missing, it has no "d" readable as a double, or the value is unusable.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ServiceCallback;

class DistanceCallback extends ServiceCallback {

    final SkatServiceBinder binder;
    final ResultReceiver receiver;

    DistanceCallback(SkatServiceBinder binder, ResultReceiver receiver) {
        this.binder = binder;
        this.receiver = receiver;
    }

    @Override
    public void onResult(final String response, String error, List args) {
        double distance = 0;

        if (error != null || response == null) {
            receiver.send(1, null);

            return;
        }

        try {
            distance = new JSONObject(response).getDouble("d");

            // A distance of exactly 0 passes this check and is sent with code 0.
            if (Double.isInfinite(distance) || Double.isNaN(distance) || distance < 0) {
                receiver.send(1, null);

                return;
            }
        } catch (JSONException e) {
            receiver.send(1, null);

            return;
        }

        Bundle result = new Bundle();
        result.putDouble("d", distance);

        receiver.send(0, result);
    }
}
