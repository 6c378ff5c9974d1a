/*
 * Looks up vector tiles in a series of MBTiles files, one connector per file, created in the order
 * the list is given. Callers pass a Tile to tryReadTileData, which asks each connector in turn and
 * turns "no connector had it" into false instead of an exception.
 */
package de.dorvolix.dominik.metagermaps.tiles.tileserver;

import de.dorvolix.dominik.metagermaps.exceptions.MissingDataException;
import de.dorvolix.dominik.metagermaps.tiles.Tile;
import de.dorvolix.dominik.metagermaps.tiles.database.MBTilesConnector;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class VectorTileServer {

    /**
     * Vector is a synchronized List; the connector list is filled only in the constructor.
     */
    private List<MBTilesConnector> mbTilesConnectors = new Vector<>();

    public VectorTileServer(List<File> mbTileFiles) {
        for(File mbtilesFile: mbTileFiles){
            this.mbTilesConnectors.add(new MBTilesConnector(mbtilesFile));
        }
    }

    /**
     * The first connector that reports success ends the search, so when files overlap, the earlier
     * file in the list decides which tile is used; with no files it always throws.
     */
    private void readTileData(Tile tile) throws MissingDataException {
        for(MBTilesConnector connector : this.mbTilesConnectors){
            if(connector.tryReadTileData(tile))
                return;
        }
        throw new MissingDataException("No data found for tile "+tile.toString());
    }

    public boolean tryReadTileData(Tile tile) {
        try {
            readTileData(tile);
        } catch (MissingDataException e) {
            return false;
        }
        return true;
    }
}
