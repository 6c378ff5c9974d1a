/*
 * Holds a longitude/latitude rectangle, built either from degrees directly or from tile column and
 * row ranges at one zoom level using the standard Web Mercator tile formulas. The four values are
 * read back through getters, printed as two corner pairs, or serialized as a JSON object with four
 * numeric keys. flip gives a new box mirrored across the equator and leaves this one unchanged.
 */
package de.dorvolix.dominik.metagermaps.tiles;

import org.json.JSONException;
import org.json.JSONObject;

public class BoundingBox {

    private double minLon;
    private double maxLon;

    private double minLat;
    private double maxLat;

    private BoundingBox(double minLon, double maxLon, double minLat, double maxLat) {
        this.minLon = minLon;
        this.maxLon = maxLon;

        this.minLat = minLat;
        this.maxLat = maxLat;
    }

    public static BoundingBox fromLonLat(double minLon, double maxLon, double minLat, double maxLat) {
        return new BoundingBox(minLon, maxLon, minLat, maxLat);

    }

    /**
     * Each index is converted to the west or north edge of its own tile. Latitude falls as the row
     * number rises, so minRow yields the larger latitude, and that value is stored in minLat.
     */
    public static BoundingBox fromColRow(int zoomLevelOfTiles, int minCol, int maxCol, int minRow, int maxRow) {
        double minLon = colZoomToLon(minCol, zoomLevelOfTiles);
        double maxLon = colZoomToLon(maxCol, zoomLevelOfTiles);

        double minLat = rowZoomToLat(minRow, zoomLevelOfTiles);
        double maxLat = rowZoomToLat(maxRow, zoomLevelOfTiles);

        return new BoundingBox(minLon, maxLon, minLat, maxLat);
    }

    /**
     * Maps column 0 to -180 and column 2^zoom to 180; at zoom 1, column 1 gives 1/2*360-180 = 0.
     */
    static double colZoomToLon(int column, int zoom) {
        return ((double) column) / Math.pow(2, zoom) * 360.0 - 180.0;
    }

    /**
     * Inverse Mercator projection of the row's north edge. Row 0 gives atan(sinh(pi)), about 85.05
     * degrees. At zoom 1, row 1 gives atan(sinh(0)) = 0, the equator.
     */
    static double rowZoomToLat(int row, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - (2.0 * Math.PI * row) / Math.pow(2.0, zoom))));
    }

    public double getMinLon() {
        return minLon;
    }

    public double getMaxLon() {
        return maxLon;
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMaxLat() {
        return maxLat;
    }

    @Override
    public String toString() {
        return "[" + minLon + ", " + minLat + "]-[" + maxLon + ", " + maxLat + "]";
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("minLon",minLon);
        object.put("maxLon",maxLon);
        object.put("minLat",minLat);
        object.put("maxLat",maxLat);
        return object;
    }

    /**
     * Longitudes are kept and both latitudes are negated, so minLat 85.05 and maxLat 0 become
     * -85.05 and -0.0.
     */
    public BoundingBox flip() {
        return new BoundingBox(minLon,maxLon,-minLat,-maxLat);
    }

}
