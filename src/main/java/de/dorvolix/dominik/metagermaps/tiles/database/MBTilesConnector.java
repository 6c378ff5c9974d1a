/*
 * Wraps one SQLite file in the MBTiles tile layout, holding an open handle from construction until
 * closeConnection. Tiles are looked up by zoom, column and row and filled in place, or written as
 * a batch in one transaction. getExtract combines four things: the file name without its
 * extension, the tile extent at the deepest zoom converted to degrees and mirrored in latitude,
 * the summed tile byte length, and the file's modification time.
 */
package de.dorvolix.dominik.metagermaps.tiles.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.dorvolix.dominik.metagermaps.exceptions.MissingDataException;
import de.dorvolix.dominik.metagermaps.tiles.BoundingBox;
import de.dorvolix.dominik.metagermaps.tiles.Extract;
import de.dorvolix.dominik.metagermaps.tiles.Tile;
import de.dorvolix.dominik.metagermaps.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MBTilesConnector {

    /**
     * Used later for the extract's name and modification time; the database itself is opened from
     * it once.
     */
    private SQLiteDatabase database;
    private File databaseFile;

    /**
     * Creates the file if it is missing and then ensures the tiles table exists, so later queries
     * always find it. Callers must call closeConnection when finished.
     */
    public MBTilesConnector(File file) throws SQLiteException {
        databaseFile = file;
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        init();
    }

    public void closeConnection() {
        database.close();
    }

    private void init() {
        database.execSQL("CREATE TABLE IF NOT EXISTS tiles(zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
    }

    /**
     * Fills tile.tile_data in place. If several rows share the key, only the first one returned is
     * used.
     */
    public void readTileData(Tile tile) throws MissingDataException {
        Cursor cursor = database.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?", new String[]{String.valueOf(tile.zoom_level), String.valueOf(tile.tile_column), String.valueOf(tile.tile_row)});
        // moveToFirst is false for an empty result, so a missing tile closes the cursor before
        // throwing.
        if (cursor.isClosed() || !cursor.moveToFirst() || cursor.getCount() <= 0) {
            cursor.close();
            throw new MissingDataException("No data found for Tile " + tile.toString());
        }

        tile.tile_data = cursor.getBlob(cursor.getColumnIndex("tile_data"));
        cursor.close();
    }

    /**
     * Returns false instead of throwing when the tile is absent, and tile_data is left unchanged.
     */
    public boolean tryReadTileData(Tile tile) {
        try {
            readTileData(tile);
            return true;
        } catch (MissingDataException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * All inserts share one transaction. If any insertOrThrow throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back the whole batch.
     */
    public void writeTiles(ArrayList<Tile> tiles) {
        database.beginTransaction();
        try {
            for (Tile tile : tiles) {
                ContentValues values = new ContentValues();
                values.put("zoom_level", tile.zoom_level);
                values.put("tile_column", tile.tile_column);
                values.put("tile_row", tile.tile_row);
                values.put("tile_data", tile.tile_data);

                database.insertOrThrow("tiles", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The bounding box is read first, so an empty tiles table throws before the size and date are
     * computed.
     */
    public Extract getExtract() throws MissingDataException {
        String name = getNameOfDatabase();
        BoundingBox boundingBox = getBoundingBoxOfDatabase().flip();
        long fileSize = getFileSizeOfDatabase();
        Date lastModified = getLastModifiedDateOfDatabase();

        return new Extract(name, boundingBox, fileSize, lastModified);
    }

    private String getNameOfDatabase() {
        return Util.stripExtensionFromFilename(databaseFile.getName());
    }

    private BoundingBox getBoundingBoxOfDatabase() throws MissingDataException {
            // The inner query gets the column and row ranges for each zoom. The outer MAX picks
            // one row, and SQLite takes the bare range columns from the row holding that maximum.
            // With zooms 10 and 14 present, for example, the zoom 14 ranges are used.
            String sql = "SELECT MAX(zoom_level) AS zoom_level, min_col, max_col, min_row, max_row FROM (\n" +
                    "\tSELECT zoom_level, MIN(tile_column) AS min_col, MAX(tile_column) AS max_col, MIN(tile_row) AS min_row, MAX(tile_row) AS max_row\n" +
                    "\tFROM tiles\n" +
                    "\tGROUP BY zoom_level\n" +
                    ")";
            Cursor cursor = database.rawQuery(sql, new String[]{});

            // Without tiles the aggregate still gives one row, of nulls.
            if (cursor.isClosed() || !cursor.moveToFirst() || cursor.getCount() <= 0 || cursor.isNull(cursor.getColumnIndex("zoom_level"))) {
                cursor.close();
                throw new MissingDataException("No data found for Bounding Box");
            }

            int zoomLevel = cursor.getInt(cursor.getColumnIndex("zoom_level"));
            int minCol = cursor.getInt(cursor.getColumnIndex("min_col"));
            int maxCol = cursor.getInt(cursor.getColumnIndex("max_col"));
            int minRow = cursor.getInt(cursor.getColumnIndex("min_row"));
            int maxRow = cursor.getInt(cursor.getColumnIndex("max_row"));
            cursor.close();

            // For example, zoom 1 with columns 0 to 1 and rows 0 to 1 gives longitudes -180 to 0
            // and latitudes about 85.05 to 0.
            return BoundingBox.fromColRow(zoomLevel, minCol, maxCol, minRow, maxRow);
    }
    
    /**
     * Returns the sum of stored tile blob lengths, which is not the file's size on disk. SQL
     * length on a BLOB counts bytes.
     */
    private long getFileSizeOfDatabase() throws MissingDataException {
        String sql = "SELECT SUM(length(tile_data)) AS totalTileDataSize FROM tiles;";
        Cursor cursor = database.rawQuery(sql, new String[]{});

        // SUM always yields one row. When called from getExtract, an empty table has already
        // failed in the bounding box step, so tiles exist here.
        if (cursor.isClosed() || !cursor.moveToFirst() || cursor.getCount() <= 0) {
            cursor.close();
            throw new MissingDataException("No data found for total tile data size");
        }

        long totalSize = cursor.getLong(cursor.getColumnIndex("totalTileDataSize"));
        cursor.close();

        return totalSize;
    }

    /**
     * File.lastModified returns 0 for a missing file, which gives the epoch itself.
     */
    private Date getLastModifiedDateOfDatabase() {
        return new Date(databaseFile.lastModified());
    }

}
