/*
 * Refreshes the taximeter panel of the main screen from one update sent by the service.
 * ServiceCallback.onTaxometrUpdate builds it on the calling thread with that update's values and
 * posts it to the activity's handler, so run works on that snapshot. run first redraws the route
 * view from the current order. It then fills the meter views: stand and pause buttons, idle and
 * total times, distance, stops and speed, price with currency, discount, rate name, and per-km and
 * stand prices. Each half has its own catch, so a failure in one does not stop the other.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import su.zenlebex.client158_Anjivoditelskiyterminal.ui.RouteToggleView;

class TaxometrUpdateRunnable implements Runnable {
    final ServiceCallback callback;
    final boolean standAvailable;
    final boolean paused;
    final float distMeters;
    final int stopCount;
    final String discount;
    final String rateName;
    final String kmPrice;
    final String standPrice;
    final float speed;
    final long cost;
    final int totalSeconds;
    final int standTimeSec;

    /**
     * movingSeconds is not stored.
     */
    TaxometrUpdateRunnable(ServiceCallback callback, boolean standAvailable, float distMeters, long cost, int standTimeSec, int stopCount, String discount, float speed, int movingSeconds, int totalSeconds, boolean paused, String rateName, String kmPrice, String standPrice) {
        this.callback = callback;
        this.standAvailable = standAvailable;
        this.paused = paused;
        this.totalSeconds = totalSeconds;
        this.standTimeSec = standTimeSec;
        this.distMeters = distMeters;
        this.stopCount = stopCount;
        this.speed = speed;
        this.cost = cost;
        this.discount = discount;
        this.rateName = rateName;
        this.kmPrice = kmPrice;
        this.standPrice = standPrice;
    }

    @Override
    public void run() {
        // Route points are copied only when there is a current order; with none, the view keeps
        // what it showed before.
        try {
            RouteToggleView v = this.callback.activity.findViewById(R.id.taxRoutePointsView);
            if (this.callback.activity.currentOrder != null) {
                v.setSrc(this.callback.activity.currentOrder.getSource());
                v.setDst(this.callback.activity.currentOrder.getDestination());
                v.setWaypoints(this.callback.activity.currentOrder.getWaypoints());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            LinearLayout bg = this.callback.activity.findViewById(R.id.taxometrBg);
            TextView priceLabel = this.callback.activity.findViewById(R.id.priceLabel);
            TextView currencyLabel = this.callback.activity.findViewById(R.id.currency);
            TextView stopPause = this.callback.activity.findViewById(R.id.stopPauseTextView);
            TextView standTime = this.callback.activity.findViewById(R.id.standTimeTextView);
            TextView totalTime = this.callback.activity.findViewById(R.id.totalTimeTextView);
            TextView distance = this.callback.activity.findViewById(R.id.distanceTextView);
            TextView discountLabel = this.callback.activity.findViewById(R.id.discountTextView);
            Button standButton = this.callback.activity.findViewById(R.id.standActivateButton);
            Button pause = this.callback.activity.findViewById(R.id.taxometrPauseButton);
            // GONE removes the stand button from the layout rather than just hiding it.
            if (this.standAvailable) {
                standButton.setVisibility(View.VISIBLE);
            } else {
                standButton.setVisibility(View.GONE);
            }
            // This branch can only make the pause button visible; nothing here hides it again.
            if (this.callback.activity.pauseAllowed) {
                pause.setVisibility(View.VISIBLE);
            }
            // Paused disables the background and turns the button into a start control; running
            // reverses both.
            if (this.paused) {
                bg.setEnabled(false);
                pause.setSelected(true);
                pause.setText(R.string.start);
            } else {
                bg.setEnabled(true);
                pause.setSelected(false);
                pause.setText(R.string.pause);
            }
            // Seconds are split into hours, minutes and seconds: 3725 s gives 1 h, 2 min, 5 s and
            // shows as 01:02:05. Hours do not wrap, so 90000 s shows as 25:00:00.
            int idleHours = this.standTimeSec / 60 / 60;
            int idleMins = (this.standTimeSec / 60) % 60;
            int idleSec = this.standTimeSec % 60;
            int totalHours = this.totalSeconds / 60 / 60;
            int totalMins = (this.totalSeconds / 60) % 60;
            int totalSec = this.totalSeconds % 60;
            standTime.setText(String.format("%02d:%02d:%02d", idleHours, idleMins, idleSec));
            totalTime.setText(String.format("%02d:%02d:%02d", totalHours, totalMins, totalSec));
            // Metres become kilometres with two decimals, so 2500 m shows as 2.50 km.
            // String.format uses the default locale here, so the decimal separator may be a comma.
            distance.setText(String.format("%.2f km", this.distMeters / 1000.0f));
            stopPause.setText(String.format("%d (%.0f km/h)", this.stopCount, this.speed));
            Log.v("taxidriver", String.format("Обновление цены: %.2f (%s)", this.cost / 100.0, this.cost % 100));
            // cost is in hundredths: 12300 shows as 123 with no fraction, and 12345 shows as
            // 123.45.
            if (this.cost % 100 == 0) {
                priceLabel.setText(String.valueOf((int) this.cost / 100));
            } else {
                priceLabel.setText(String.format("%.2f", this.cost / 100.0));
            }
            // Currency info is looked up again on each update and stored on the activity before
            // its symbol is shown.
            this.callback.activity.currencyInfo = CurrencyInfo.get(this.callback.activity.getApplicationContext());
            currencyLabel.setText(this.callback.activity.currencyInfo.symbol);

            // INVISIBLE keeps the discount label's space in the layout, so the views around it do
            // not shift when it appears.
            if (this.discount != null) {
                discountLabel.setVisibility(View.VISIBLE);
                discountLabel.setText(this.discount);
            } else {
                discountLabel.setVisibility(View.INVISIBLE);
            }

            TextView kmPriceView = this.callback.activity.findViewById(R.id.kmCostLabel);
            TextView standPriceView = this.callback.activity.findViewById(R.id.standCostLabel);
            Button rateSelector = this.callback.activity.findViewById(R.id.rateName);
            rateSelector.setText(this.rateName);
            // km_label and stand_label are used as format strings, and each gets the price text
            // exactly as the service passed it.
            kmPriceView.setText(String.format(this.callback.activity.getString(R.string.km_label), this.kmPrice));
            standPriceView.setText(String.format(this.callback.activity.getString(R.string.stand_label), this.standPrice));
        } catch (Exception e) {
            Log.d("taxidriver", "!!!! Проблемы обновления таксометра");
            e.printStackTrace();
            Log.d("taxidriver", e.getStackTrace().toString());
        }
    }
}
