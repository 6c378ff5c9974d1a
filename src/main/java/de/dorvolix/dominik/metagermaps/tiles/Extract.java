/*
 * Bundles an extract's name, bounding box, total tile byte count and modification time, and
 * serializes them as nested JSON, with the box as its own object.
 */
package de.dorvolix.dominik.metagermaps.tiles;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Extract {
    private String name;
    private BoundingBox boundingBox;
    private long fileSize;
    private Date lastModified;

    public Extract(String name, BoundingBox boundingBox, long fileSize, Date lastModified) {
        this.name = name;
        this.boundingBox = boundingBox;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name",name);
        object.put("boundingBox", boundingBox.toJSON());
        object.put("fileSize",fileSize);
        // getTime gives milliseconds since the Unix epoch, so the JSON holds a plain number rather
        // than a date string.
        object.put("lastModified",lastModified.getTime());
        return object;
    }
}
