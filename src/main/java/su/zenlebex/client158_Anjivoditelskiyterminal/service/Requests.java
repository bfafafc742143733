/*
 * Gives each request a local id from an AtomicLong and keeps its receiver in a concurrent map
 * under that id. It then sends the command, with side as the data, through serverClient.request.
 * The answer callback takes the entry out of the map, so each receiver gets at most one answer,
 * and remove takes it out first so that a late answer is dropped.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import utils.ServiceCallback;

/**
 * Queued server requests: the answer goes to the request's ResultReceiver (code 0 with
 * "response", or 1 with "error") unless the request was removed before it came.
 */
class Requests {
    private final SkatService service;
    private final AtomicLong lastId = new AtomicLong();
    private final Map<Long, ResultReceiver> pending = new ConcurrentHashMap<>();

    Requests(SkatService service) {
        this.service = service;
    }

    long add(String command, int side, ResultReceiver receiver) {
        final long id = lastId.incrementAndGet();

        // Stored before the request is sent, because serverClient.request calls back at once with
        // NOT_CONNECTED when offline, before add returns.
        pending.put(id, receiver);

        service.serverClient.request(command, String.valueOf(side), new ServiceCallback() {
            @Override
            public void onResult(String response, String error, List args) {
                // null when remove already took the entry or the answer has been handled.
                ResultReceiver target = pending.remove(id);

                if (target == null) {
                    return;
                }

                Bundle result = new Bundle();
                result.putString("response", response);
                result.putString("error", error);

                // Any non-null error gives code 1; an offline request therefore sends 1 with error
                // "NOT_CONNECTED" and a null response.
                target.send(error == null ? 0 : 1, result);
            }
        });

        return id;
    }

    void remove(String command, int side, long requestId) {
        pending.remove(requestId);
    }
}
