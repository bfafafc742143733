package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import java.util.ArrayList;

/**
 * Registered callbacks of one kind. begin() hands out a copy of the registered items, so several
 * threads may broadcast at once; finish() closes the broadcast that begin() opened.
 */
public class CallbackList<T extends IInterface> {
    final RemoteCallbackList<T> list = new RemoteCallbackList<>();

    ArrayList<T> begin() {
        ArrayList<T> items = new ArrayList<>();

        synchronized (list) {
            int count = list.beginBroadcast();

            try {
                for (int i = 0; i < count; i++) {
                    items.add(list.getBroadcastItem(i));
                }
            } finally {
                list.finishBroadcast();
            }
        }

        return items;
    }

    void finish() {
        // the copy made by begin() holds nothing that needs releasing
    }
}
