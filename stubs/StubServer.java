/*
 * Stand-in for the app's servers (map page host, download server, version/apk host and tile
 * extractor), which these machines cannot reach. It listens on 127.0.0.1 only and answers from a
 * folder of files that the user points it at:
 *   /last-modified                      header last-modified: newest file time in the folder (ms)
 *   /download/list-files/<bbox>         properties of the area in download/areas whose
 *                                       "original-bbox" joined by "/" is <bbox>, with its
 *                                       "last-modified" and "size" computed from its files
 *   /download/download-files/<bbox>     that area as a tar with the area's folder on top
 *   /tile-extractor/extract[-amount|-size]/<minLon>/<maxLon>/<minLat>/<maxLat>
 *                                       the tiles z/x/y.png (XYZ, y from the north) of
 *                                       tile-extractor/tiles inside the box, as a zip, their count
 *                                       or their byte size; the zip names each z/x/<2^z-1-y>.png,
 *                                       the MBTiles (TMS) row counted from the south
 *   <dir>.tar                           the folder packed, with its name on top; each tar
 *                                       holds an entry for each folder before what it holds
 *   <dir>.zip                           the folder's contents, each folder before what it holds
 *   <dir>                               its index.* file, else its contents packed as a tar
 *   <file>                              the file
 * redirectHttps makes every https URL of the process go to it, path and query kept.
 * Run alone: java stubs.StubServer <folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONObject;

public class StubServer {
    private final HttpServer server;
    private final File root;

    public StubServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + s.getPort());
    }

    /** Sends every https URL of this process to the server now listening on port. */
    public static synchronized void redirectHttps(int port) {
        // Kept in a system property, as each Robolectric sandbox loads its own copy of this class.
        if (System.getProperty("stubs.port") == null) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("stubs.port"), u.getFile()).openConnection(Proxy.NO_PROXY);
                }
            });
        }
        System.setProperty("stubs.port", Integer.toString(port));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    private void answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        File file = new File(root, path);
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.equals("/last-modified")) {
            ex.getResponseHeaders().add("last-modified", Long.toString(newest(root)));
            body = new byte[0];
        } else if (path.startsWith("/download/list-files/") || path.startsWith("/download/download-files/")) {
            File area = findArea(path.substring(path.indexOf('/', 10) + 1));
            if (area != null && path.startsWith("/download/list-files/")) {
                JSONObject props = new JSONObject(FileUtils.readFileToString(new File(area, "properties"), "UTF-8"));
                props.put("last-modified", newest(area));
                props.put("size", FileUtils.sizeOfDirectory(area));
                body = props.toString().getBytes("UTF-8");
                type = "application/json";
            } else if (area != null) {
                body = tar(area, area.getName() + "/");
            }
        } else if (path.startsWith("/tile-extractor/") && parts.length == 7) {
            body = extract(parts[2], Double.parseDouble(parts[3]), Double.parseDouble(parts[4]),
                    Double.parseDouble(parts[5]), Double.parseDouble(parts[6]));
        } else if ((path.endsWith(".tar") || path.endsWith(".zip")) && !file.exists()) {
            File dir = new File(root, path.substring(0, path.length() - 4));
            if (dir.isDirectory()) {
                body = path.endsWith(".tar") ? tar(dir, dir.getName() + "/") : zip(dir);
            }
        } else if (file.isDirectory()) {
            File[] index = file.listFiles((d, name) -> name.startsWith("index."));
            if (index.length > 0) {
                file = index[0];
            } else {
                body = tar(file, "");
            }
        }
        if (body == null && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            type = typeOf(file.getName());
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "png": return "image/png";
            case "json": return "application/json";
            case "xml": return "text/xml";
            default: return "application/octet-stream";
        }
    }

    private static long newest(File dir) {
        long newest = 0;
        for (File f : FileUtils.listFiles(dir, null, true)) {
            newest = Math.max(newest, f.lastModified());
        }
        return newest;
    }

    private File findArea(String bbox) throws Exception {
        File[] areas = new File(root, "download/areas").listFiles(File::isDirectory);
        for (File area : areas == null ? new File[0] : areas) {
            File props = new File(area, "properties");
            if (props.exists() && new JSONObject(FileUtils.readFileToString(props, "UTF-8"))
                    .getJSONArray("original-bbox").join("/").equals(bbox)) {
                return area;
            }
        }
        return null;
    }

    private static byte[] tar(File dir, String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            // Folders come first and have their own entries, as tar writes them.
            for (File f : new java.util.TreeSet<>(FileUtils.listFilesAndDirs(dir, TrueFileFilter.TRUE, TrueFileFilter.TRUE))) {
                String name = prefix + relative(dir, f);
                if (name.isEmpty()) {
                    continue;
                }
                tar.putArchiveEntry(new TarArchiveEntry(f, name));
                if (f.isFile()) {
                    Files.copy(f.toPath(), tar);
                }
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : new java.util.TreeSet<>(FileUtils.listFilesAndDirs(dir, TrueFileFilter.TRUE, TrueFileFilter.TRUE))) {
                if (f.isDirectory() && !f.equals(dir)) {
                    zip.putNextEntry(new ZipEntry(relative(dir, f) + "/"));
                } else if (f.isFile()) {
                    zip.putNextEntry(new ZipEntry(relative(dir, f)));
                    Files.copy(f.toPath(), zip);
                }
            }
        }
        return bytes.toByteArray();
    }

    private static String relative(File dir, File f) {
        return dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Tiles z/x/y.png of tile-extractor/tiles that overlap the box, in the form kind asks for; zipped under TMS rows. */
    private byte[] extract(String kind, double minLon, double maxLon, double minLat, double maxLat) throws IOException {
        File tiles = new File(root, "tile-extractor/tiles");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long amount = 0;
        long size = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : tiles.isDirectory() ? FileUtils.listFiles(tiles, new String[]{"png"}, true) : new java.util.ArrayList<File>()) {
                String[] zxy = relative(tiles, f).replace(".png", "").split("/");
                int z = Integer.parseInt(zxy[0]);
                int x = Integer.parseInt(zxy[1]);
                int y = Integer.parseInt(zxy[2]);
                if (lon(x, z) <= maxLon && lon(x + 1, z) >= minLon && lat(y + 1, z) <= maxLat && lat(y, z) >= minLat) {
                    amount++;
                    size += f.length();
                    zip.putNextEntry(new ZipEntry(z + "/" + x + "/" + ((1 << z) - 1 - y) + ".png"));
                    Files.copy(f.toPath(), zip);
                }
            }
        }
        if (kind.equals("extract-amount")) {
            return Long.toString(amount).getBytes("UTF-8");
        } else if (kind.equals("extract-size")) {
            return Long.toString(size).getBytes("UTF-8");
        }
        return bytes.toByteArray();
    }

    private static double lon(int x, int z) {
        return x / Math.pow(2, z) * 360 - 180;
    }

    private static double lat(int y, int z) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / Math.pow(2, z)))));
    }
}
