/*
 * Reads a polygon text file into JTS polygons with SRID 4326. The first line and lines equal to
 * "none" are skipped. A line of digits starts a new ring, coordinate lines add points to it, and
 * END closes the ring into a polygon. A new polygon that lies inside one already kept is dropped.
 * Only earlier polygons are checked, so a later, larger polygon does not remove smaller ones.
 */
package de.dorvolix.dominik.metagermaps;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolygonReader {
    public static ArrayList<Polygon> parsePolygons(File polyFile) throws IOException {
        ArrayList<Polygon> result = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(polyFile)));
        String line;
        // Precision model of scale 100000, meaning five decimal places.
        GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(100000), 4326);
        int index = 0;
        // Matches two numbers separated by whitespace. Only digits, dot, E and + are allowed, so "
        // 8.5E+00  49.1" matches but a line with a minus sign is ignored.
        Pattern pattern = Pattern.compile("^\\s*([\\d\\.E\\+]+)\\s+([\\d\\.E\\+]+)$");
        ArrayList<Coordinate> current = new ArrayList<>();
        while((line = br.readLine()) != null) {
            index++;

            if(index == 1 || line.equals("none")) continue;
            if(line.matches("^\\d+$")) {
                current = new ArrayList<>();
                continue;
            }
            if(line.equals("END")) {
                // An END with no open ring, such as the END that closes the file, is skipped.
                if(current == null) continue;

                // JTS needs a closed ring of at least four points, first equal to last, or
                // createLinearRing throws.
                Polygon newPolygon = geometryFactory.createPolygon(geometryFactory.createLinearRing(Arrays.copyOf(current.toArray(), current.size(), Coordinate[].class)), null);
                boolean contained = false;

                for(Polygon polygon : result) {
                    if(polygon.contains(newPolygon)) contained = true;
                }

                if (contained) {
                    current = null;
                    continue;
                }
                result.add(newPolygon);
                current = null;

                continue;
            }
            Matcher matcher = pattern.matcher(line);

            if(matcher.find()) {
                // Values are parsed as float, about seven significant digits, before they are
                // widened for Coordinate.
                float x = Float.parseFloat(matcher.group(1));
                float y = Float.parseFloat(matcher.group(2));
                Coordinate coord = new Coordinate(x, y);
                current.add(coord);
            }
        }
        br.close();
        return result;
    }
}
