/*
 * Serves map tiles from offline areas. Each area is a subdirectory of the data directory holding
 * "mapfiles", "tiles" and a JSON "properties" file. fillMultiMapDataStore rebuilds the shared data
 * store, the bounding-box list and the prerendered-tile index by calling addArea for each
 * subdirectory; removeArea and renameArea change directories on disk and then rebuild. canRender
 * answers from that index and those boxes. generateTile either opens a prerendered PNG or queues a
 * RenderJob on the thread pool that writes into the caller's piped stream. Rendering needs the
 * external theme file, which createRenderTheme loads, and addArea tries again while it is missing.
 */
package de.dorvolix.dominik.metagermaps;

import android.content.Context;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class TileRenderer {
    /**
     * Static, yet assigned through each constructor call, so all instances share it.
     */
    private static AndroidGraphicFactory GRAPHIC_FACTORY;

    private final ThreadPoolExecutor threadExecutor;
    private final File mapFileDir;
    private final TileCache tileCache;
    private final DisplayModel displayModel;

    /**
     * Replaced as a whole by fillMultiMapDataStore; databaseRenderer is rebuilt alongside it and
     * must always refer to the current store.
     */
    private MultiMapDataStore mf;
    /**
     * One box per area whose properties file parsed, in the order addArea saw them.
     */
    private ArrayList<BoundingBox> mfBBoxes;
    /**
     * Keyed by the hashCode of the tile path "z/x/y.png", e.g. z=12, x=2150, y=1390 gives
     * "12/2150/1390.png".
     */
    private HashMap<Integer, File> prerenderedTiles;

    private DatabaseRenderer databaseRenderer;

    private XmlRenderTheme xmlRenderTheme = null;
    private RenderThemeFuture renderThemeFuture;

    private final GeometryFactory geometryFactory;

    private Context context;

    /**
     * Constructor. Initialization
     */
    public TileRenderer(File mapDataDir, Context context) {
        this.context = context;
        this.mapFileDir = mapDataDir;

        // TileCache
        this.tileCache = AndroidUtil.createExternalStorageTileCache(this.context,
                "tile_cache",
                500,
                256
        );

        // AndroidGraphicFactory
        GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;

        // PreRenderedTiles
        prerenderedTiles = new HashMap<>();

        // MultiMapDataStore
        this.mf = null;
        // Fixed precision with scale 100000 keeps five decimal places of a coordinate; SRID 4326
        // is WGS 84 longitude/latitude.
        this.geometryFactory = new GeometryFactory(new PrecisionModel(100000.0D), 4326);
        mfBBoxes = new ArrayList<>();
        fillMultiMapDataStore();

        //DisplayModel
        this.displayModel = new DisplayModel();
        // 256-pixel tiles at user scale 0.5, matching the tile size and scale passed to each Tile
        // and RendererJob below.
        displayModel.setFixedTileSize(256);
        displayModel.setUserScaleFactor(0.5f);

        // RenderTheme
        createRenderTheme();

        // 50 core threads and up to 150, with extra threads ending after 1000 ms idle; jobs wait
        // in a FIFOBlockingDeque.
        this.threadExecutor = new ThreadPoolExecutor(50, 150, 1000, TimeUnit.MILLISECONDS,
                new FIFOBlockingDeque<Runnable>());
    }

    /**
     * Returns the live list; a later reload swaps in a new list, so a caller holding this
     * reference keeps the old one.
     */
    public ArrayList<BoundingBox> getMfBBoxes() {
        return mfBBoxes;
    }

    // Method to check that the externally defined Render theme is initialized
    private boolean renderThemeInitialized() {
        // Both are set together in createRenderTheme, so this stays false until the theme file
        // exists.
        return xmlRenderTheme != null && renderThemeFuture != null;
    }

    // Creates RenderTheme from file and returns true if successful
    private boolean createRenderTheme() {
        // The theme is read from metager.xml in the app's external files directory.
        File exRenderTheme = getThemeFile();
        if (!exRenderTheme.exists())
            return false;
        else {
            try {
                xmlRenderTheme = new ExternalRenderTheme(exRenderTheme);
            } catch (FileNotFoundException e) {
                // On this exception only the stack trace is printed, and the future is still
                // created below with whatever xmlRenderTheme then holds.
                e.printStackTrace();
            }
            renderThemeFuture = new RenderThemeFuture(GRAPHIC_FACTORY, xmlRenderTheme, displayModel);

            // The future runs on its own thread, so the caller does not wait for the theme to be
            // parsed.
            new Thread(renderThemeFuture).start();
            return true;
        }

    }

    // Must be called when Map Files are changed
    public void fillMultiMapDataStore()
    {
        // MultiMapDataStore
        this.mf = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
        // A new renderer is needed for each new store, because RenderJobs pair databaseRenderer
        // with mf.
        this.databaseRenderer = new DatabaseRenderer(this.mf, GRAPHIC_FACTORY, this.tileCache, null, true, false, null );

        mfBBoxes = new ArrayList<>();

        // Clearing both collections drops removed areas; addArea refills them from disk.
        prerenderedTiles = new HashMap<>();

        // Every subdirectory is treated as an area; plain files are skipped.
        for (File file : mapFileDir.listFiles()) {
            if (file.isDirectory()) {
                addArea(file);
            }
        }
    }

    public boolean canRender(int x, int y, int z) {
        if (!this.renderThemeInitialized())
        {
            return false;
        }

        // Same key scheme as addArea, so "12/2150/1390.png" matches the file
        // tiles/12/2150/1390.png.
        int hash = tileKey(z, x, y + ".png");
        // Tile is Prerendered
        if (prerenderedTiles.containsKey(hash))
        {
            return true;
        }
        Tile tile = new Tile(x,y, (byte)z,256);
        // A tile qualifies only when all four of its corners lie inside one single area's box; a
        // tile spanning two adjacent areas gives false unless it is prerendered.
        for (BoundingBox bbox : mfBBoxes)
        {
            BoundingBox tileBBox = tile.getBoundingBox();
            if (bbox.contains(tileBBox.minLatitude, tileBBox.minLongitude) &&
                    bbox.contains(tileBBox.minLatitude, tileBBox.maxLongitude) &&
                    bbox.contains(tileBBox.maxLatitude, tileBBox.minLongitude) &&
                    bbox.contains(tileBBox.maxLatitude, tileBBox.maxLongitude))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a prerendered tile or starts rendering the tile in the background.
     *
     * @param x    X number of tile
     * @param y    Y number of tile
     * @param z    zoomLevel
     * @param ins  stream the rendered tile is written to
     * @return stream of the prerendered tile, or null if the tile is rendered into ins
     */
    protected InputStream generateTile(int x, int y, byte z, MetaGerPipedInputStream ins) throws FileNotFoundException {
        int hash = tileKey(z, x, y + ".png");
        // Is tile prerendered?
        if (prerenderedTiles.containsKey(hash))
        {
            // Return Prerendered Tile
            return new FileInputStream(prerenderedTiles.get(hash));
        }
        else {
            // Generate Tile
            int tileSize = 256;
            Tile tile = new Tile(x, y, z, tileSize);
            RendererJob rendererJob = new RendererJob(tile, this.mf, this.renderThemeFuture, this.displayModel, 0.5f, false, false);

            RenderJob rJob = new RenderJob(rendererJob, this.databaseRenderer, ins, this.context);
            // Rendering runs asynchronously and RenderJob delivers the image through ins; the null
            // return tells the caller to read from ins instead.
            threadExecutor.execute(rJob);
        }
        return null;
    }

    /**
     * Key of a prerendered tile, the hashCode of its path "z/x/y.png"; addArea, canRender and
     * generateTile all go through here, so their keys match.
     */
    private static int tileKey(Object z, Object x, String yFile) {
        return (z + "/" + x + "/" + yFile).hashCode();
    }

    private File getThemeFile() {
        return new File(context.getExternalFilesDir(null), "metager.xml");
    }

    public ThreadPoolExecutor getExecutor() {
        return this.threadExecutor;
    }

    public void addArea(File area) {
        // Check if file is valid
        File areaFiles = new File(area, "mapfiles");
        File areaTiles = new File(area, "tiles");
        File areaPropFile = new File(area, "properties");
        // An area missing any of the three entries is ignored without notice.
        if (areaFiles.exists() && areaTiles.exists() && areaPropFile.exists()) {
            // Get BBox

            try {
                FileInputStream is = new FileInputStream(areaPropFile);
                String propertyText = IOUtils.toString(is);
                is.close();

                JSONObject properties = new JSONObject(propertyText);
                JSONArray bbox = properties.getJSONArray("bbox");
                // The properties array is ordered minLon, minLat, maxLon, maxLat, while
                // BoundingBox takes latitude first, e.g. [6.9,50.8,7.1,51.0] becomes minLat 50.8,
                // minLon 6.9, maxLat 51.0, maxLon 7.1.
                BoundingBox b = new BoundingBox(bbox.getDouble(1), bbox.getDouble(0), bbox.getDouble(3), bbox.getDouble(2));
                mfBBoxes.add(b);
            } catch (IOException e) {
                // An unreadable or malformed properties file returns before any map file or tile
                // is added, so the area contributes nothing.
                return;
            } catch (JSONException e) {
                return;
            }

            // Add all MapFiles to MultiMapDataStore
            File[] childs = areaFiles.listFiles();
            for (File f : childs) {
                if (f.getName().endsWith(".map")) {
                    MapFile mapFile = new MapFile(f, "de");
                    // The two false flags keep this file's start zoom and start position from
                    // being used by the combined store.
                    mf.addMapDataStore(mapFile, false, false);
                }
            } // Everything that goes wrong here, will not be handled by the app
            // Prerendered tiles are expected as tiles/<z>/<x>/<y>.png; other entries are skipped.
            for (File z : areaTiles.listFiles()) {
                if (z.isDirectory()) {
                    for (File x : z.listFiles()) {
                        if (x.isDirectory()) {
                            for (File y : x.listFiles()) {
                                if (y.isFile()) {
                                    if (y.getName().endsWith(".png")) {
                                        prerenderedTiles.put(tileKey(z.getName(), x.getName(), y.getName()), y);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Test if a RenderTheme has now be created
            if (!renderThemeInitialized()){
                // The theme file may have been placed after construction, so each added area
                // retries loading it.
                createRenderTheme();
            }

        }
    }

    public boolean removeArea(String name) throws IOException {
        // URL Encode
        name = URLEncoder.encode(name, Charset.defaultCharset().toString());

        File nameFile = new File(mapFileDir, name);
        if (nameFile.exists())
        {
            FileUtils.deleteDirectory(nameFile);
            // Rebuild from disk so the deleted area's boxes, tiles and map files are no longer
            // used.
            fillMultiMapDataStore();
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Builds JSON by hand, one entry per area: {"name": {"bbox": [minLon,minLat,maxLon,maxLat],
     * "size": bytes, "last-modified": millis}, ...}; the box here comes from the map files, not
     * the properties file, and an area without map files has none.
     */
    public String getDownloadedAreaInfoAsJSON() throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        result.append("{");
        // Downloaded Areas
        for (File file : mapFileDir.listFiles()) {
            if (file.isDirectory()) {
                // Name
                String name = file.getName();
                name = URLDecoder.decode(name, Charset.defaultCharset().toString());
                result.append(JSONObject.quote(name) + ": {");

                // Create MultiMapDataStore for this Area
                MultiMapDataStore tmpStore  = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
                // Search Data Files
                File mapfileDir = new File(file, "mapfiles");
                File[] mapfiles = mapfileDir.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        if (pathname.getName().endsWith(".map")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // Load Data Files; an area without a mapfiles folder has none
                for (File mapfile : mapfiles != null ? mapfiles : new File[0]) {
                    tmpStore.addMapDataStore(new MapFile(mapfile, "de"), false, false);
                }

                // Properties; without map files the store has no box and the area none either
                BoundingBox bbox = tmpStore.boundingBox();
                tmpStore.close();
                if (bbox != null) {
                    result.append("\"bbox\": [" + bbox.minLongitude + "," + bbox.minLatitude + "," + bbox.maxLongitude +
                            "," + bbox.maxLatitude + "],");
                }

                // File size
                result.append("\"size\": " + FileUtils.sizeOfDirectory(file) + ",");

                // Last Modified
                result.append("\"last-modified\": " + file.lastModified());
                result.append("},");
            }
        }
        // Drops the comma after the last area; with no areas the last character is "{", nothing is
        // removed and the result is "{}".
        if (result.charAt(result.length() - 1) == ',') {
            result.deleteCharAt(result.length() - 1);
        }
        result.append("}");
        return result.toString();
    }

    public boolean renameArea(String oldName, String newName) {
        try {
            // Both names are encoded so they match the on-disk directory names.
            oldName = URLEncoder.encode(oldName, Charset.defaultCharset().toString());
            newName = URLEncoder.encode(newName, Charset.defaultCharset().toString());

            for (File file : mapFileDir.listFiles()) {
                if (file.isDirectory()) {
                    if (file.getName().equals(oldName)) {
                        File newFileName = new File(mapFileDir, newName);
                        // An existing target is never overwritten; the rename is refused instead.
                        if(newFileName.exists()){
                            return false;
                        }
                        FileUtils.moveDirectory(file, newFileName );
                        fillMultiMapDataStore();
                        return true;
                    }
                }
            }
        } catch (IOException e) {

        }
        // Also reached when no directory has oldName or an IOException occurred.
        return false;	}

    /**
     * Closes the current store's map files and empties the box list and tile index, so canRender
     * afterwards returns false for every tile until fillMultiMapDataStore runs again.
     */
    public void shutdown(){
        mf.close();

        System.out.println("Shutdown");
        mfBBoxes = new ArrayList<BoundingBox>();
        prerenderedTiles = new HashMap<Integer, File>();
    }
}
