/*
 * Meters a taxi trip and prices it by the current rate. While the meter runs, tick fires every
 * second on the service's main handler. Each tick, account() splits the time since its last call
 * into trip, idle and client-wait time, and publish() sends the fare and counters to both callback
 * lists. Between ticks, addLocation adds GPS distance. pause, stop and reset toggle or end the
 * count, and fare() builds both the total and the receipt lines from the same counters, which are
 * read and written under the instance lock.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.taxometr;

import android.location.Location;
import android.os.SystemClock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

import su.zenlebex.client158_Anjivoditelskiyterminal.IServiceCallback;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.OrderExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Rate;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.TaximeterData;
import su.zenlebex.client158_Anjivoditelskiyterminal.service.SkatService;

import utils.Logger;

/** Таксометр: считает стоимость поездки по тарифу */
public class Taxometr {
    /** Ниже этой скорости (км/ч) машина считается стоящей */
    private static final float STAND_KMH = 5f;

    /**
     * null until reloadRates parses the stored JSON; getAvailableRates turns that into an empty
     * list.
     */
    public List<Rate> rates;

    private final SkatService service;
    private final Runnable tick = this::tick;
    private Rate rate;
    private Order order;
    private boolean running, paused, waiting;
    /**
     * accounted is the distance at the last account(), used to derive speed when fixes carry none.
     */
    private double distance, accounted;
    /**
     * last is the elapsedRealtime of the last account(); the other counters are in milliseconds.
     */
    private long last, durationMs, idleMs, waitMs;
    private int stops;
    private float speed;
    private Location lastFix;

    public Taxometr(SkatService service) {
        this.service = service;
    }

    public synchronized void reloadRates() {
        String json = service.settings.getString("rates", null);

        // A missing setting, or unparseable JSON below, leaves the previous rates in place.
        if (json == null) {
            return;
        }

        try {
            JSONArray array = new JSONArray(json);
            List<Rate> list = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                list.add(new Rate(array.getJSONObject(i)));
            }

            rates = list;
        } catch (JSONException e) {
            Logger.warning("taxometr", "Тарифы не разобраны: " + e);
        }
    }

    public synchronized List<Rate> getAvailableRates() {
        return rates != null ? rates : Collections.emptyList();
    }

    public synchronized Rate findRate(int id) {
        for (Rate r : getAvailableRates()) {
            // Rates without an id never match.
            if (r.getId() != null && r.getId() == id) {
                return r;
            }
        }

        return null;
    }

    public synchronized void setRate(Rate rate) {
        // The counters are brought up to date before the rate changes.
        account();
        this.rate = rate;

        if (order != null && rate != null) {
            order.setRate(rate);
        }

        // Callbacks get 0 as the id when there is no rate or the rate has no id.
        int id = rate != null && rate.getId() != null ? rate.getId() : 0;
        service.broadcast(service.taximeterCallbacks, cb -> cb.onRateChanged(id, rate));
    }

    public void setRateById(Integer id) {
        setRate(id != null ? findRate(id) : null);
    }

    public synchronized Rate getRate() {
        return rate;
    }

    public synchronized Integer getRateId() {
        return rate != null ? rate.getId() : null;
    }

    /** Бесплатные минуты ожидания текущего тарифа */
    public synchronized int getFreeWaitMinutes() {
        return rate != null ? rate.getFreeWaitMinutes() : 0;
    }

    public synchronized void start(Order order, boolean waiting, boolean notify) {
        // The counters are reset even for the order already being metered, which resume alone
        // would keep counting.
        resetCounters();
        resume(order, waiting);

        if (notify) {
            publish();
        }
    }

    /** Продолжает счёт; другой заказ начинает его заново по своему тарифу; waiting - режим ожидания клиента */
    public synchronized void resume(Order order, boolean waiting) {
        // Time up to now is accounted under the old mode before the waiting flag changes.
        account();

        // The first order or a different order id restarts the counters; the same order keeps
        // them.
        if (order != null && (this.order == null || !Objects.equals(this.order.getId(), order.getId()))) {
            resetCounters();

            if (order.hasRate()) {
                // Local or id-less rates are used as they are; others are replaced by the loaded
                // rate with that id, which is null when none is loaded.
                rate = order.getRate().isLocal() || order.getRate().getId() == null ? order.getRate() : findRate(order.getRate().getId());
            }
        }

        this.order = order;
        this.waiting = waiting;
        paused = false;
        running = true;
        // Removing the tick first keeps a single tick chain even when resume is called while the
        // meter already runs.
        service.handler.removeCallbacks(tick);
        service.handler.postDelayed(tick, 1000);
    }

    /** Пауза и снятие с паузы */
    public synchronized void pause() {
        if (!running) {
            return;
        }

        // Accounts before toggling, so time up to now falls under the state it was spent in; each
        // pause, but not an unpause, counts as a stop.
        account();
        paused = !paused;

        if (paused) {
            stops++;
        }

        publish();
    }

    /** distance - пройденные метры вместо измеренных по GPS, null - измеренные */
    public synchronized TaxometrResult stop(Double distance) {
        account();
        running = false;
        paused = false;
        service.handler.removeCallbacks(tick);

        // A given distance replaces the GPS-measured one for the final fare.
        if (distance != null) {
            this.distance = distance;
        }

        List<String> details = new ArrayList<>();
        TaxometrResult result = new TaxometrResult(fare(details), details);
        Order o = order;

        service.broadcast(service.serviceCallbacks, cb -> cb.onTaxometrResult(o, result, 0));
        service.broadcast(service.taximeterCallbacks, cb -> cb.onTaxometerResult(o, result));

        return result;
    }

    public synchronized void reset() {
        service.handler.removeCallbacks(tick);
        running = false;
        paused = false;
        waiting = false;
        order = null;
        resetCounters();
        service.broadcast(service.serviceCallbacks, IServiceCallback::onTaxometrReset);
    }

    public synchronized void resetCounters() {
        distance = 0;
        accounted = 0;
        durationMs = 0;
        idleMs = 0;
        waitMs = 0;
        stops = 0;
        speed = 0;
        lastFix = null;
        // last restarts at now, so the next account() does not count time spent before the reset.
        last = SystemClock.elapsedRealtime();
    }

    /** Stops the meter only while it runs: a meter that does not run has no fare to show. */
    public synchronized void stopIfRunning() {
        if (running) {
            stop(null);
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized Order getOrder() {
        return order;
    }

    public synchronized void addLocation(Location fix) {
        // Distance grows only while the meter runs, is not paused and is not waiting, and only
        // from the second fix on; the fix is kept regardless as the next starting point.
        if (running && !paused && !waiting && lastFix != null) {
            distance += lastFix.distanceTo(fix);
        }

        lastFix = fix;

        if (fix.hasSpeed()) {
            // Converts metres per second to km/h, so 10 m/s gives 36 km/h.
            speed = fix.getSpeed() * 3.6f;
        }
    }

    public synchronized BigDecimal getCurrentPrice() {
        account();

        return fare(new ArrayList<>());
    }

    /** Секунды с начала счёта */
    public synchronized long getDuration() {
        return durationMs / 1000;
    }

    /** Метры */
    public synchronized long getDistance() {
        return Math.round(distance);
    }

    /** Секунды ожидания клиента */
    public synchronized long getWaitingTime() {
        return waitMs / 1000;
    }

    /** Секунды простоя в поездке */
    public synchronized long getIdleTime() {
        return idleMs / 1000;
    }

    public synchronized String getInfo() {
        // Idle and waiting seconds are shown together as one figure.
        return String.format(Locale.ENGLISH, "%s; %s; %.2f км; %d с; простой %d с; %s",
                rate != null ? rate.getName() : "-", running ? (paused ? "пауза" : "работает") : "остановлен",
                distance / 1000, getDuration(), getWaitingTime() + getIdleTime(), money(fare(new ArrayList<>())));
    }

    public synchronized String getCheckText(boolean showFare) {
        StringBuilder text = new StringBuilder();

        if (order != null) {
            text.append("Заказ ").append(order.getId()).append('\n');
        }

        // Minutes are truncated, so 359 s shows as 5 min.
        text.append(String.format(Locale.ENGLISH, "Время: %d мин\nРасстояние: %.2f км\n", getDuration() / 60, distance / 1000));

        if (showFare) {
            List<String> details = new ArrayList<>();
            fare(details);

            for (String line : details) {
                text.append(line).append('\n');
            }
        }

        return text.toString();
    }

    /** Строки чека одной строкой для $CMPLT */
    public String buildReceipt(List<String> details) {
        // Semicolons and line breaks become spaces, so the receipt cannot split the
        // semicolon-separated command.
        return String.join(", ", details).replaceAll("[;\r\n]", " ");
    }

    /** Новые доп. услуги плюс уже учтённые таксометром */
    public synchronized List mergeExtras(List extras) {
        List<OrderExtra> merged = new ArrayList<>((List<OrderExtra>) extras);

        if (order == null) {
            return merged;
        }

        // Extras the order already had are added back when no new extra has the same global extra
        // id, so new [A] and old [A, B] give [A, B].
        for (OrderExtra old : extras(order)) {
            boolean found = false;

            for (OrderExtra extra : merged) {
                found |= extra.getGlobalExtraId() == old.getGlobalExtraId();
            }

            if (!found) {
                merged.add(old);
            }
        }

        // The merged list becomes the order's extras, so later fares include it.
        order.setExtras(merged);

        return merged;
    }

    private synchronized void tick() {
        if (!running) {
            return;
        }

        account();
        publish();
        // tick re-posts itself only while the meter runs; stop and reset remove the pending tick.
        service.handler.postDelayed(tick, 1000);
    }

    /** Относит время с прошлого учёта к поездке, простою или ожиданию */
    private void account() {
        long now = SystemClock.elapsedRealtime();
        long dt = now - last;
        last = now;

        // last still advances here, so paused and stopped time is dropped rather than counted
        // later.
        if (!running || paused || dt <= 0) {
            return;
        }

        // a fix's own speed counts; without one, the distance since the last account gives it
        if (lastFix == null || !lastFix.hasSpeed()) {
            // Metres over milliseconds times 3600 gives km/h, so 20 m in 1000 ms gives 72 km/h.
            speed = (float) ((distance - accounted) * 3600 / dt);
        }

        accounted = distance;
        durationMs += dt;

        // Waiting time counts regardless of speed; otherwise, time below STAND_KMH counts as idle.
        if (waiting) {
            waitMs += dt;
        } else if (speed < STAND_KMH) {
            idleMs += dt;
        }
    }

    /** Стоимость и строки чека; фиксированная цена заменяет сумму */
    private BigDecimal fare(List<String> details) {
        BigDecimal total = BigDecimal.ZERO;

        if (rate != null) {
            details.add("Тариф: " + rate.getName());
        }

        // A fixed price replaces distance, time and extras alike.
        if (rate != null && rate.getFixedPrice() != null) {
            total = rate.getFixedPrice();
            details.add("Фиксированная цена: " + money(total));
        } else {
            if (rate != null) {
                // Idle and waiting minutes are summed, truncated and reduced by the free minutes,
                // never going below 0: 3 min idle plus 4.5 min waiting is 7 min, minus 5 free
                // minutes gives 2 paid minutes.
                long minutes = Math.max(0, (idleMs + waitMs) / 60000 - rate.getFreeWaitMinutes());
                BigDecimal landing = value(rate.getLandingPrice());
                // Distance is priced per km, so 3456 m at 30 per km gives 103.68.
                BigDecimal km = value(rate.getKmPrice()).multiply(BigDecimal.valueOf(distance / 1000));
                BigDecimal stand = value(rate.getMinutePrice()).multiply(BigDecimal.valueOf(minutes));

                details.add("Посадка: " + money(landing));
                details.add(String.format(Locale.ENGLISH, "Путь %.2f км: %s", distance / 1000, money(km)));
                details.add("Простой " + minutes + " мин: " + money(stand));
                total = landing.add(km).add(stand);
            }

            for (OrderExtra extra : extras(order)) {
                BigDecimal price = value(extra.getPrice());

                details.add(extra.getName() + ": " + money(price));
                total = total.add(price);
            }
        }

        // Only the total is rounded for the result; the parts are rounded just for display.
        total = total.setScale(2, RoundingMode.HALF_UP);
        details.add("Итого: " + money(total));

        return total;
    }

    private void publish() {
        BigDecimal price = fare(new ArrayList<>());
        // Standing time is offered only when the rate charges per minute.
        boolean standAvailable = rate != null && value(rate.getMinutePrice()).signum() > 0;
        int standing = (int) ((idleMs + waitMs) / 1000);
        int duration = (int) getDuration();
        int meters = (int) getDistance();
        String name = rate != null ? rate.getName() : "";
        String kmPrice = rate != null ? money(value(rate.getKmPrice())) : "0.00";
        String standPrice = rate != null ? money(value(rate.getMinutePrice())) : "0.00";
        int rateId = rate != null && rate.getId() != null ? rate.getId() : 0;
        TaximeterData data = new TaximeterData(price, meters, duration, standing);

        // The price goes out in hundredths, so 123.45 becomes 12345, and moving time goes out as
        // duration minus standing time.
        service.broadcast(service.serviceCallbacks, cb -> cb.onTaxometrUpdate(standAvailable, (float) distance,
                price.movePointRight(2).longValue(), standing, stops, null, speed, duration - standing,
                duration, paused, name, kmPrice, standPrice));
        service.broadcast(service.taximeterCallbacks, cb -> cb.onTaximeterData(rateId, data));
    }

    private static List<OrderExtra> extras(Order order) {
        List<OrderExtra> extras = order != null ? order.getExtras() : null;

        return extras != null ? extras : Collections.emptyList();
    }

    private static BigDecimal value(BigDecimal price) {
        return price != null ? price : BigDecimal.ZERO;
    }

    private static String money(BigDecimal value) {
        // Two decimals, rounded half up, written without an exponent, so 5 gives 5.00.
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
