/*
 * Disk cache of PNG map tiles stored as tile_cache/z/x/y.png, capped at 1024 files with the least
 * recently used removed first. A TreeSet sorted by file modification time, newest first, tracks
 * the tiles. A read touches the file and re-inserts it so it moves to the front, a write adds it,
 * and fixCacheSize deletes from the back. TileSaver copies an incoming tile stream to disk and
 * into a pipe at the same time.
 */
package de.dorvolix.dominik.metagermaps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class TileCache {

    private final int MAX_SIZE = 1024;
    private File directory;
    /**
     * A TreeSet drops elements that compare equal, so ties in time are broken by path to keep
     * different files with the same time.
     */
    private final TreeSet<File> set;

    /**
     * Constructor for a Tilecache which allows for easily saving and loading of Tiles
     * If there are more than MAX_SIZE (1024) Tiles in the Cache the least recently accessed
     * Tiles will be removed
     *
     *
     */
    public TileCache(File directory) throws IOException {
        this.directory = directory;
        // Write access is checked on the given directory, before the tile_cache subdirectory is
        // created inside it.
        if (this.directory.canWrite()) {
            // We have Write access
            this.directory = new File(this.directory, "tile_cache");
            this.directory.mkdirs();
        } else {
            throw new IOException("I do not have write Access to the given Directory");
        }
        Comparator<File> comparator = new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Comparing o2 before o1 sorts newest first, so last() is always the oldest tile.
                int difference = Long.compare(o2.lastModified(), o1.lastModified());
                if (difference == 0) {
                    difference = o1.compareTo(o2);
                }
                return difference;
            }
        };

        this.set = new TreeSet<>(comparator);
        // Existing tiles found on disk at startup are loaded and trimmed to the limit at once.
        this.set.addAll(this.listCacheFiles(this.directory));
        this.fixCacheSize();
    }

    private void fixCacheSize() {
        // Example: with 1025 tracked tiles the oldest is removed and deleted, leaving 1024.
        while (this.set.size() > MAX_SIZE) {
            File file = this.set.last();
            // The file is only deleted if the set actually held it.
            if (this.set.remove(file)) {
                file.delete();
                // Check if the folder is now empty so we remove it too
                if (file.getParentFile().listFiles().length == 0) {
                    file.getParentFile().delete();
                }
            }
        }
    }

    /**
     * Every entry that is not a PNG file is searched as a directory; for plain files listFiles
     * returns null, so they add nothing.
     */
    private Collection<File> listCacheFiles(File dir) {
        Set<File> fileTree = new HashSet<>();
        if (dir != null && dir.listFiles() != null) {
            for (File entry : dir.listFiles()) {
                if (entry.isFile() && entry.getName().endsWith(".png")) {
                    fileTree.add(entry);
                } else {
                    fileTree.addAll(this.listCacheFiles(entry));
                }
            }
        }
        return fileTree;
    }

    public InputStream getCachedTile(int x, int y, int z) throws FileNotFoundException {
        // Checking if the Tile is in the Cache
        String subdirectory = z + "/" + x + "/" + y + ".png";
        File tile = new File(this.directory, subdirectory);
        // contains goes through the comparator, so a tile is found only if its modification time
        // still matches the one it had when added.
        if (this.set.contains(tile)) {
            // Removing from Set before the last-modified Time changes, so it can still be found
            this.set.remove(tile);
            try {
                // Updating the last-modified Time
                // resizing the FIle to one byte longer and back just changes the last-modified Time
                RandomAccessFile raf = new RandomAccessFile(tile, "rw");
                long length = raf.length();
                raf.setLength(length + 1);
                raf.setLength(length);
                raf.close();
            } catch (IOException ignored) {
            }
            // Adding again in order to update position
            this.set.add(tile);
            // The caller owns the returned stream and must close it.
            return new FileInputStream(tile);
        } else {
            throw new FileNotFoundException();
        }
    }

    /**
     * Reads tileData to its end and closes it, overwrites any tile already at that path, and
     * returns a fresh stream over the saved file.
     */
    public InputStream putTile(int x, int y, int z, InputStream tileData) throws IOException {
        File subdir = new File(this.directory, z + "/" + x + "/");
        subdir.mkdirs();
        File outputFile = new File(subdir, y + ".png");
        // Saving
        FileOutputStream os = new FileOutputStream(outputFile);
        int count;
        byte[] buffer = new byte[1024];
        while ((count = tileData.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
        tileData.close();
        os.flush();
        os.close();
        // Adding to List
        this.set.add(outputFile);
        // Remove old tiles if cache has exeeded the maximum size
        this.fixCacheSize();
        // Returning the new Inputstream
        return new FileInputStream(outputFile);

    }

    /**
     * Helper Class which receives the Tile Data and writes it to the Cache while passing it on via the Pipe
     *
     */
    private class TileSaver implements Runnable {

        private final int x;
        private final int y;
        private final int z;
        private final InputStream tileData;
        private final PipedInputStream in;
        private PipedOutputStream out;
        private final File directory;
        private boolean connected;

        /**
         * in must be a PipedInputStream; any other stream fails the cast with a
         * ClassCastException.
         */
        public TileSaver(int x, int y, int z, InputStream tileData, InputStream in, File directory) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.tileData = tileData;
            this.in = (PipedInputStream) in;
            this.out = null;
            this.directory = directory;
            this.connected = false;

        }

        @Override
        public void run() {
            try {
                // The pipe is connected on the worker thread; connected turns true only
                // afterwards, so another thread can check isConnected before reading.
                out = new PipedOutputStream(in);
                connected = true;
                int count;
                File subdir = new File(this.directory, z + "/" + x + "/");
                subdir.mkdirs();
                File outputFile = new File(subdir, y + ".png");
                // Saving
                OutputStream os = new FileOutputStream(outputFile);
                byte[] buffer = new byte[4096];
                // Each chunk goes to the file and to the pipe; the pipe write blocks while the
                // pipe buffer is full, until the reader takes data.
                while ((count = this.tileData.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                    this.out.write(buffer, 0, count);
                }
                os.flush();
                os.close();
                this.out.flush();
                this.out.close();
                this.tileData.close();
            } catch (FileNotFoundException e) {
                // Failures are printed and the thread ends without rethrowing.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public boolean isConnected() {
            return connected;
        }
    }
}
