/*
 * Answers intercepted WebView requests for vector tiles and font glyphs from local storage. Tiles
 * are read through a VectorTileServer built once, in the constructor, from the downloaded extract
 * files, so extracts added later are not seen by this instance. Fonts are read from the font
 * download folder. A null result means there is no offline answer, and the WebView then loads the
 * URL over the network.
 */
package de.dorvolix.dominik.metagermaps.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;

import de.dorvolix.dominik.metagermaps.tiles.Tile;
import de.dorvolix.dominik.metagermaps.tiles.database.ExtractManager;
import de.dorvolix.dominik.metagermaps.tiles.tileserver.VectorTileServer;
import de.dorvolix.dominik.metagermaps.util.androidUtil.StorageUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

class MapCache {
    private VectorTileServer tileServer;
    private final File fontDir;

    MapCache(Context applicationContext) throws IOException {
        List<File> downloadedMBFiles = ExtractManager.getExtractFiles(applicationContext);
        fontDir = StorageUtil.getFontDownloadDir(applicationContext);
        tileServer = new VectorTileServer(downloadedMBFiles);
    }

    WebResourceResponse load(Uri pathUri) {
        String path = pathUri.getPath();
        // The split keeps an empty first element: "/data/v3/14/8800/5370.pbf" gives ["", "data",
        // "v3", "14", "8800", "5370.pbf"], so indexes 3 to 5 hold zoom, x and y only for paths
        // laid out this way.
        String[] split = path.split("/");

        int zoom = Integer.parseInt(split[3]);
        int x = Integer.parseInt(split[4]);
        String yWithExtension = split[5];
        // Drops the four characters of ".pbf": "5370.pbf" becomes 5370.
        int yWithoutExtension = Integer.parseInt(yWithExtension.substring(0, yWithExtension.length()-4));

        Map<String, String> responseHeaders = new HashMap<>();
        // The wildcard CORS header lets the page scripts read the response from any origin.
        responseHeaders.put("Access-Control-Allow-Origin", "*");
        responseHeaders.put("Connection", "keep-alive");

        InputStream res;
        Tile tile = new Tile(zoom,x,yWithoutExtension);
        tile.flip();
        if(tileServer.tryReadTileData(tile)) {
            res = null;
            byte[] tileData = new byte[0];
            try {
                // The body is served unpacked, so it is unpacked here and its own length is sent.
                // The constructor reads the gzip header at once, so data without one throws here
                // and res stays null.
                tileData = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(tile.tile_data)));
                res = new ByteArrayInputStream(tileData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When unpacking fails, tileData is still the empty array, so the header says 0 and
            // the body is null.
            responseHeaders.put("Content-Length",tileData.length+"");
            Log.v(this.getClass().getName(),"Serving tile offline: "+tile);
            return new WebResourceResponse("application/x-protobuf", "gzip", 200, "OK", responseHeaders, res);
        }
        Log.v(this.getClass().getName(),"No data found for tile: "+tile);
        return null;//try online loading instead
    }

    public WebResourceResponse loadFont(Uri pathUri) {
        // Example: "/offline/fonts/Roboto%20Regular/0-255.pbf" splits into ["", "offline",
        // "fonts", "Roboto Regular", "0-255.pbf"], because getPath has already decoded %20.
        String[] split = pathUri.getPath().split("/");
        if(split == null) return null;
        //example: /offline/fonts/Roboto%20Regular/0-255.pbf
        //returns example: Roboto Regular/0-255.pbf
        File fontPBF = new File(fontDir, split[3] + File.separator + split[4]);
        if(fontPBF.exists()){
            FileInputStream fis;
            try {
                Map<String, String> responseHeaders = new HashMap<>();
                responseHeaders.put("Access-Control-Allow-Origin", "*");
                responseHeaders.put("Connection", "keep-alive");
                // The length comes from the file size; the open stream is handed to the WebView,
                // which reads it.
                responseHeaders.put("Content-Length",fontPBF.length()+"");
                fis = new FileInputStream(fontPBF);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return new WebResourceResponse("application/x-protobuf", "gzip", 200, "OK", responseHeaders, fis);

                } else {
                    // Below API 21 the three-argument constructor is used, which sets no status or
                    // headers.
                    return new WebResourceResponse("application/x-protobuf", "gzip", fis);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            // A missing file falls through to null, so the WebView tries the network.
            System.out.println("Font File "+pathUri.getPath()+" does not exist. Something's wrong");
        }
        return null;
    }
}
