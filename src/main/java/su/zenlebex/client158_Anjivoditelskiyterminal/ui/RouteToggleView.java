/*
 * Keeps the current route's start, waypoints and end, and rebuilds the text after each setter. It
 * joins the full addresses of the places with arrows, in that order.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.Place;

/**
 * The route of the current order as text: start, waypoints, destination.
 */
public class RouteToggleView extends TextView {
    private Place src;
    private Place dst;
    /**
     * Never null, because setWaypoints maps null to an empty list, so update can add it without a
     * check.
     */
    private List<Place> waypoints = Collections.emptyList();

    public RouteToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSrc(Place src) {
        this.src = src;
        update();
    }

    public void setDst(Place dst) {
        this.dst = dst;
        update();
    }

    public void setWaypoints(List<Place> waypoints) {
        this.waypoints = waypoints != null ? waypoints : Collections.emptyList();
        update();
    }

    private void update() {
        List<Place> places = new ArrayList<>();
        places.add(src);
        places.addAll(waypoints);
        places.add(dst);
        List<String> parts = new ArrayList<>();
        for (Place p : places) {
            // Null places are skipped, so with only a destination set the text is that one address
            // with no arrow.
            if (p != null) {
                parts.add(p.getFullAddress(getContext()));
            }
        }
        setText(TextUtils.join(" → ", parts));
    }
}
