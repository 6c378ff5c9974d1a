/*
 * Manages the tile database files in the app's map extract folder: it lists them by a configured
 * file extension, summarizes each as JSON, and renames or deletes them. Each summary opens the
 * file through MBTilesConnector, reads its Extract, and closes the connection before serializing.
 * Rename and delete also move or remove the SQLite side file named with a -journal suffix, so it
 * stays paired with its database.
 */
package de.dorvolix.dominik.metagermaps.tiles.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import de.dorvolix.dominik.metagermaps.exceptions.MissingDataException;
import de.dorvolix.dominik.metagermaps.tiles.Extract;
import de.dorvolix.dominik.metagermaps.util.androidUtil.PropertyLoader;
import de.dorvolix.dominik.metagermaps.util.androidUtil.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class ExtractManager {

    /**
     * A file that fails to open, has no tiles or cannot be serialized is skipped with a printed
     * stack trace, so the array holds only the readable extracts. If the folder cannot be
     * resolved, "[]" is returned.
     */
    public static String getDownloadedAreasAsJSON (Context context) {
        try {
            JSONArray extractsArray = new JSONArray();
            for(File extractFile : getExtractFiles(context)) {
                try {
                    // Opening adds an empty tiles table to a file that lacks one, so such a file
                    // gets as far as getExtract and fails there with MissingDataException.
                    MBTilesConnector connector = new MBTilesConnector(extractFile);
                    Extract extract;
                    try {
                        extract = connector.getExtract();
                    } finally {
                        connector.closeConnection();
                    }

                    extractsArray.put(extract.toJSON());
                } catch (SQLiteException | MissingDataException | JSONException e) {
                    e.printStackTrace();
                }
            }
            return extractsArray.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new JSONArray().toString();
    }

    public static List<File> getExtractFiles(Context context) throws IOException {
        File mapsFolder = StorageUtil.getMapExtractFolder(context);
        List<File> allFiles = new Vector<>(Arrays.asList(mapsFolder.listFiles()));
        List<File> mbTilesFiles = new Vector<>();
        // Matching is a plain, case-sensitive suffix test on the name. If the extension were
        // ".mbtiles", then "a.mbtiles" would match but "a.mbtiles-journal" would not.
        String mapFileExtension = PropertyLoader.getProperty("mbtiles_file_extension", context);
        for(File file : allFiles) {
            if(file.getName().endsWith(mapFileExtension)) {
                mbTilesFiles.add(file);
            }
        }
        return mbTilesFiles;
    }

    /**
     * Returns false without changing anything when the target name already exists or the database
     * rename fails. The journal moves only after the database has moved, and its outcome does not
     * affect the true result.
     */
    public static boolean renameExtract(String from, String to, Context context) {
        try {
            File fromFile = StorageUtil.getMapExtractFile(from, context);
            File toFile = StorageUtil.getMapExtractFile(to, context);
            if(toFile.exists()) return false;

            if (!fromFile.renameTo(toFile)) return false;
            // SQLite keeps its rollback journal beside the database, named as the file name plus
            // -journal, so it follows the rename.
            File fromJournalFile = new File(fromFile.getParentFile(), fromFile.getName()+"-journal");
            File toJournalFile = new File(toFile.getParentFile(), toFile.getName()+"-journal");
            if(fromJournalFile.exists() && ! toJournalFile.exists()) {
                fromJournalFile.renameTo(toJournalFile);
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the journal first, ignoring the outcome, and reports only whether the database file
     * itself was deleted. An IOException while resolving the path gives false.
     */
    public static boolean removeExtract(String name, Context context) {
        try {
            File mbtilesFile = StorageUtil.getMapExtractFile(name, context);

            File journalFile = new File(mbtilesFile.getParentFile(), mbtilesFile.getName() + "-journal");
            if(journalFile.exists()) {
                journalFile.delete();
            }
            return mbtilesFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
