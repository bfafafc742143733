package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import java.util.ArrayList;
import java.util.List;

/** A region's border as [lat, lon] points. */
public class RegionPolygon {
    public int regionId;
    public List<double[]> points = new ArrayList<>();
}
