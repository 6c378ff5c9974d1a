/*
 * Owns the single TileRenderer: it initialises the mapsforge graphic factory, creates an
 * "offline_data" folder under the app's external files directory and builds the renderer on it.
 * Area and reload calls are forwarded unchanged. generateTile checks canRender first and throws
 * FileNotFoundException for tiles it cannot deliver, so a null return from it always means the
 * tile is being rendered into ins.
 */
package de.dorvolix.dominik.metagermaps;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class TileRendererManager {
    private final TileRenderer tileRenderer;

    private File directory;

    private final Context context;

    /**
     * Constructor
     */
    public TileRendererManager(Context applicationContext, Application app) throws IOException {
        this.context = applicationContext;

        this.directory = context.getExternalFilesDir(null);

        // Initialize MapsForge
        AndroidGraphicFactory.createInstance(app);

        // Writability is checked on the base directory, before the subfolder exists.
        if (!directory.canWrite()) {
            throw new IOException("Cannot Read from Map File Directory");
        }

        this.directory = new File(this.directory, "offline_data/");
        // An already existing folder is fine; mkdirs then does nothing.
        this.directory.mkdirs();

        this.tileRenderer = new TileRenderer(this.directory, context);
    }

    public void addArea(File area) {
        tileRenderer.addArea(area);
    }

    public void reloadAreas() {
        tileRenderer.fillMultiMapDataStore();
    }

    public InputStream generateTile(int x, int y, int z, MetaGerPipedInputStream ins) throws FileNotFoundException {
        if (!canRender(x,y,z))
        {
            // Raised both for tiles outside every area and while no render theme is loaded.
            throw new FileNotFoundException();
        }
        else {
            return tileRenderer.generateTile(x, y, (byte) z, ins);
        }
    }

    /**
     * Tests if a tile can be delivered
     *
     * @param x X number of tile
     * @param y Y number of tile
     * @param z Zoom Level
     * @return true if the tile is prerendered or lies inside a downloaded area
     */
    private Boolean canRender(int x, int y, int z) throws FileNotFoundException {
        return tileRenderer.canRender(x,y,z);
    }

    public TileRenderer getTileRenderer() {
        return this.tileRenderer;
    }
}
