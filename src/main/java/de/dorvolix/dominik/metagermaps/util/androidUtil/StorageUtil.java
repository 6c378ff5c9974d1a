/*
 * Resolves paths under the app's internal files directory and creates files or folders there on
 * demand. Folder names and the extract file extension come from app.properties through
 * PropertyLoader, so each public method re-reads that asset. The private String overloads build
 * the File, and the File overloads create it on disk.
 */
package de.dorvolix.dominik.metagermaps.util.androidUtil;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageUtil {

    /**
     * Throws IOException when the file is missing and cannot be created.
     */
    private static File getStorageFileOrCreate(String filename, Context applicationContext) throws IOException {
        File output = getStorageFile(filename, applicationContext);
        getStorageFileOrCreate(output);
        return output;
    }

    private static File getStorageFolderOrCreate(String foldername, Context applicationContext){
        File output = getStorageFile(foldername, applicationContext);
        getStorageFolderOrCreate(output);
        return output;
    }

    private static void getStorageFileOrCreate(File toCheck) throws IOException {
        // The existence check comes first because createNewFile returns false for a file that
        // already exists, which would otherwise be reported as a failure.
        if(!toCheck.exists()){
            if(!tryCreateFile(toCheck)){
                throw new IOException(toCheck.getAbsolutePath()+" could not be created.");
            }
        }
    }

    private static File getStorageFolderOrCreate(File toCheck){
        // The mkdirs result is ignored, so the folder is returned even when it could not be
        // created.
        toCheck.mkdirs();
        return toCheck;
    }

    private static File getStorageFile(String path, Context applicationContext) {
        return new File(applicationContext.getFilesDir(), path);
    }

    /**
     * Unlike the OrCreate variants, nothing is created; the exception carries the absolute path.
     */
    private static File getStorageFileIfExists(String path, Context applicationContext) throws FileNotFoundException {
        File output = new File(applicationContext.getFilesDir(), path);
        if(!output.exists()){
            throw new FileNotFoundException(output.getAbsolutePath());
        }
        return output;
    }

    private static boolean tryCreateFile(File toCreate){
        try {
            // Parent folders are made first because createNewFile cannot create a file in a
            // missing directory; an IOException is printed and reported as false.
            toCreate.getParentFile().mkdirs();
            return toCreate.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static File getCacheFileIfExists(String filename, Context applicationContext) throws IOException {
        String cacheFolderName = PropertyLoader.getProperty("cache_folder_name",applicationContext);
        // The filename may hold a subpath; with cache_folder_name "cache" and filename "a.json",
        // the result is filesDir/cache/a.json.
        return getStorageFileIfExists(cacheFolderName + "/" + filename, applicationContext);
    }

    public static File getCacheFileOrCreate(String filename, Context applicationContext) throws IOException {
        String cacheFolderName = PropertyLoader.getProperty("cache_folder_name",applicationContext);
        return getStorageFileOrCreate(cacheFolderName + "/" + filename, applicationContext);
    }

    public static File getMapExtractFile(String mapExtractName, Context applicationContext) throws IOException {
        String mapExtractFolderName = PropertyLoader.getProperty("map_extract_folder_name",applicationContext);
        String mbTilesFileExtension = PropertyLoader.getProperty("mbtiles_file_extension",applicationContext);
        // The extension is appended directly, so the property must include its dot: name "berlin"
        // with ".mbtiles" gives filesDir/<folder>/berlin.mbtiles. Nothing is created on disk.
        return getStorageFile(mapExtractFolderName + "/" + mapExtractName + mbTilesFileExtension, applicationContext);
    }

    public static File getMapExtractFileOrCreate(String mapExtractName, Context applicationContext) throws IOException {
        // Creates an empty file, and any missing parent folders, when none exists yet.
        File output = getMapExtractFile(mapExtractName, applicationContext);
        getStorageFileOrCreate(output);
        return output;
    }

    public static File getMapExtractFolder(Context applicationContext) throws IOException {//gets the internal storage dir for storing mapExtracts. Creates it if necessary
        String mapExtractFolderName = PropertyLoader.getProperty("map_extract_folder_name",applicationContext);
        return getStorageFolderOrCreate(mapExtractFolderName,applicationContext);
    }

    public static File getFontDownloadDir(Context applicationContext) throws IOException {
        String fontDownloadFolderName = PropertyLoader.getProperty("font_download_folder_name",applicationContext);
        File output = getStorageFile(fontDownloadFolderName, applicationContext);
        // The mkdirs result is not checked, so the returned folder may still be missing.
        if (!output.exists()) {
            output.mkdirs();
        }
        return output;
    }
}
