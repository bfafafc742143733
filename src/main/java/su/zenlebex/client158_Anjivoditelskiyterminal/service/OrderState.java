/*
 * Holds the active order's fields for the service. The constructor reads the state_* settings keys
 * and persist writes the same keys back, so a change survives only after a persist call. The
 * timers are stored as end times, and tick reposts itself every second on service.handler while
 * either end is set, publishing the timer to serviceCallbacks each time.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.content.SharedPreferences;
import android.os.SystemClock;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;

/**
 * State of the active order: the order, its stage and the arrival and waiting timers. persist()
 * keeps it in the settings and the order in the data store, so a new service restores it.
 */
public class OrderState {
    private final SkatService service;

    volatile Order order;
    Order preliminaryOrder;
    int screen;
    boolean waiting;

    private int stage;
    private boolean confirmed;
    private Integer rateId;
    // ends of the timers in SystemClock.elapsedRealtime() milliseconds, 0 when not running
    private long arrivalEnd;
    private long waitEnd;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            publishTimers();

            // Reaching the end does not stop a timer: it keeps ticking below zero until
            // stopWaitTimer or resetTimers clears its end.
            if (arrivalEnd != 0 || waitEnd != 0) {
                service.handler.postDelayed(this, 1000);
            }
        }
    };

    OrderState(SkatService service) {
        this.service = service;

        SharedPreferences settings = service.settings;

        if (settings.contains("state_order_id")) {
            // The order is looked up by id only when the key exists; the 0 default is never used.
            order = service.dataStore.orders.getById(settings.getInt("state_order_id", 0));
        }

        stage = settings.getInt("state_stage", 0);
        screen = settings.getInt("state_screen", 0);
        confirmed = settings.getBoolean("state_confirmed", false);
        // A missing key gives null, which keeps "no rate" apart from a rate with id 0.
        rateId = settings.contains("state_rate_id") ? settings.getInt("state_rate_id", 0) : null;
        waiting = settings.getBoolean("state_waiting", false);
        arrivalEnd = settings.getLong("state_arrival_end", 0);
        waitEnd = settings.getLong("state_wait_end", 0);

        // A timer saved while it ran starts ticking again as soon as the state is loaded.
        if (arrivalEnd != 0 || waitEnd != 0) {
            startTicking();
        }
    }

    public Integer getOrderId() {
        return order != null ? order.getId() : null;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    void setOrder(Order order) {
        this.order = order;
    }

    void setRateId(Integer rateId) {
        this.rateId = rateId;
    }

    void setArrivalTimer(int seconds) {
        // The multiplication is done in long, so a large seconds value cannot overflow int; 300 s
        // gives an end of now + 300000.
        arrivalEnd = SystemClock.elapsedRealtime() + seconds * 1000L;
        startTicking();
    }

    void startWaitTimer(int seconds, boolean notify) {
        waiting = true;
        waitEnd = SystemClock.elapsedRealtime() + seconds * 1000L;

        // Without notify, the end is set but no tick is started here; a tick that is already
        // running for the arrival timer shows it from its next second.
        if (notify) {
            startTicking();
        }
    }

    void stopWaitTimer() {
        waiting = false;
        waitEnd = 0;
        // Publishes at once so the screen drops the waiting timer now; a running tick stops by
        // itself if no arrival end is left.
        publishTimers();
    }

    void resetTimers() {
        arrivalEnd = 0;
        waitEnd = 0;
        // Removes the pending tick, so nothing reposts after both ends are zero.
        service.handler.removeCallbacks(tick);
        publishTimers();
    }

    /**
     * screen and preliminaryOrder are left as they are, and nothing is saved until persist is
     * called.
     */
    void clear() {
        order = null;
        stage = 0;
        confirmed = false;
        waiting = false;
        rateId = null;
        resetTimers();
    }

    void persist() {
        SharedPreferences.Editor editor = service.settings.edit()
            .putInt("state_stage", stage)
            .putInt("state_screen", screen)
            .putBoolean("state_confirmed", confirmed)
            .putBoolean("state_waiting", waiting)
            .putLong("state_arrival_end", arrivalEnd)
            .putLong("state_wait_end", waitEnd);

        if (order != null) {
            editor.putInt("state_order_id", order.getId());
            // The order row is saved next to its id, so the constructor's getById can find it in a
            // new service.
            service.dataStore.orders.save(order);
        } else {
            editor.remove("state_order_id");
        }

        if (rateId != null) {
            editor.putInt("state_rate_id", rateId);
        } else {
            editor.remove("state_rate_id");
        }

        // apply writes the settings in the background and does not report failures.
        editor.apply();
    }

    private void startTicking() {
        // Removing first means two calls in a row still leave one tick a second, not two.
        service.handler.removeCallbacks(tick);
        service.handler.post(tick);
    }

    /**
     * Sends the running timer to the screen: the waiting timer while it runs, else the seconds left
     * to arrive. A timer past its end counts below zero and shows red; with none running the timer
     * shows paused at zero.
     */
    private void publishTimers() {
        long now = SystemClock.elapsedRealtime();
        boolean waitRunning = waitEnd != 0;
        boolean arrivalRunning = arrivalEnd != 0;
        // floorDiv rounds down, so 2500 ms left shows 2, and 1500 ms past the end shows -2 instead
        // of the -1 that plain division would give; with no timer running, now minus now gives 0.
        int seconds = (int) Math.floorDiv((waitRunning ? waitEnd : arrivalRunning ? arrivalEnd : now) - now, 1000L);

        service.broadcast(service.serviceCallbacks,
            cb -> cb.onTimerUpdate(seconds < 0, !waitRunning && !arrivalRunning, waitRunning, seconds, arrivalRunning && arrivalEnd < now, arrivalRunning));
    }
}
