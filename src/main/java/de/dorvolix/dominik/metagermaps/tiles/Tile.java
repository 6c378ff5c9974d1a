/*
 * Mutable record of one map tile's zoom, column, row and optional image bytes. Its public fields
 * are filled and read directly by the database connector.
 */
package de.dorvolix.dominik.metagermaps.tiles;

public class Tile {

    public int zoom_level;
    public int tile_column;
    public int tile_row;

    public byte[] tile_data;

    public Tile() {}

    public Tile(int zoom_level, int tile_column, int tile_row) {
        this.zoom_level = zoom_level;
        this.tile_column = tile_column;
        this.tile_row = tile_row;
    }

    @Override
    public String toString() {
        String string = "(" + zoom_level + ")["+tile_column+", "+tile_row+"]";
        // Before any data is read, this prints {null}; afterwards it prints the byte count instead
        // of the bytes.
        if(tile_data == null) {
            string += "{" + tile_data + "}";
        } else {
            string += "{" + tile_data.length + "}";
        }
        return string;
    }

    // Mirrors the row index vertically within the current zoom level
    public void flip() {
        // n is the highest row index at this zoom: at zoom 3, n is 7, so row 2 becomes 5, and a
        // second flip restores 2.
        int n = (1 << zoom_level) - 1;
        tile_row = n - tile_row;
    }

}
