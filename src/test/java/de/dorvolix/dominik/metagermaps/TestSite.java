/*
 * Test data: a copy of stubs/site with an offline area (a tiny mapsforge .map file written here,
 * one pre-rendered tile, properties), the download assets (a minimal render theme) and a tile
 * extractor tile, served by the stand-in server of stubs/ with the app's https URLs sent to it.
 */
package de.dorvolix.dominik.metagermaps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.mapsforge.core.util.MercatorProjection;

import stubs.StubServer;

/**
 * Each instance copies stubs/site into a new temp folder and adds the area, asset, extractor tile
 * and font files. It then starts a server on that folder, created with port 0, and sends the https
 * redirect to the port the server reports. Tests stop that server in tearDown.
 */
class TestSite {
    static final String THEME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"6\" map-background=\"#ffffff\">\n"
            + "  <rule e=\"way\" k=\"natural\" v=\"water\"><area fill=\"#0000ff\"/></rule>\n</rendertheme>\n";
    /** The area: minLon, minLat, maxLon, maxLat, as the app's properties give a box. */
    static final double[] BBOX = {8.0, 50.0, 8.2, 50.2};
    static final String AREA_PATH = "/download/areas/sample.tar";
    /**
     * The same JSON is written as the server's area properties and passed to downloadArea. Its
     * bbox equals BBOX.
     */
    static final String AREA_JSON = "{\"bbox\":[8.0,50.0,8.2,50.2],\"original-bbox\":[8,50,8.2,50.2],\"last-modified\":1}";

    final File root;
    final StubServer server;

    TestSite() throws IOException {
        root = Files.createTempDirectory("site").toFile();
        FileUtils.copyDirectory(new File("stubs/site"), root);
        File area = new File(root, "download/areas/sample");
        writeMap(new File(area, "mapfiles/sample.map"));
        FileUtils.copyFile(new File(root, "tile_cache/0/0/0.png"), new File(area, "tiles/3/4/2.png"));
        FileUtils.write(new File(area, "properties"), AREA_JSON, "UTF-8");
        FileUtils.write(new File(root, "download/download-assets/metager.xml"), THEME, "UTF-8");
        FileUtils.write(new File(root, "download/download-assets/assets/symbols.txt"), "none", "UTF-8");
        FileUtils.copyFile(new File(root, "tile_cache/0/0/0.png"), new File(root, "tile-extractor/tiles/14/8558/5556.png"));
        // Each font file holds just its style name, which BridgeTest reads back.
        for (String font : new String[]{"Bold", "Italic", "Regular"}) {
            FileUtils.write(new File(root, "download/fonts/Noto Sans " + font + "/0-255.pbf"), font, "UTF-8");
        }
        server = new StubServer(root, 0);
        StubServer.redirectHttps(server.getPort());
    }

    /** Writes a version 3 mapsforge map file of BBOX holding one closed natural=water way around it. */
    static void writeMap(File file) throws IOException {
        // The map has one sub-file with base zoom 10, covering zooms 0 to 21.
        byte base = 10;
        byte maxZoom = 21;
        int left = MercatorProjection.longitudeToTileX(BBOX[0], base);
        int right = MercatorProjection.longitudeToTileX(BBOX[2], base);
        int top = MercatorProjection.latitudeToTileY(BBOX[3], base);
        int bottom = MercatorProjection.latitudeToTileY(BBOX[1], base);
        // There is one block per zoom-10 tile inside BBOX. Longitudes 8.0 to 8.2 give tile columns
        // 534 to 535, and latitudes 50.2 to 50.0 give rows 346 to 347, so blocks is 2 × 2 = 4.
        // They are written row by row from the top.
        int blocks = (right - left + 1) * (bottom - top + 1);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        double[][] ring = {{BBOX[1], BBOX[0]}, {BBOX[3], BBOX[0]}, {BBOX[3], BBOX[2]}, {BBOX[1], BBOX[2]}, {BBOX[1], BBOX[0]}};
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // Each index entry is a 5-byte big-endian offset from the start of the sub-file.
                // With 4 blocks, the first block starts right after the 20 index bytes.
                long offset = blocks * 5L + data.size();
                for (int i = 4; i >= 0; i--) {
                    index.write((int) (offset >> (8 * i)));
                }
                DataOutputStream block = new DataOutputStream(data);
                for (int z = 0; z <= maxZoom; z++) {
                    block.write(0); // POIs and ways that start at zoom z
                    block.write(z == 0 ? 1 : 0);
                }
                block.write(0); // no POIs before the first way
                // The way is built in its own buffer because the block needs the way's byte length
                // written in front of it.
                ByteArrayOutputStream way = new ByteArrayOutputStream();
                way.write(0xff);
                way.write(0xff); // in every sub-tile
                way.write(0x51); // layer 0, one tag
                way.write(0); // tag natural=water
                way.write(0); // no optional fields
                way.write(1); // one coordinate block
                // This is the number of nodes in the ring: five, with the first node repeated at
                // the end to close it.
                way.write(ring.length);
                // Coordinates are deltas in microdegrees. The first is measured from the block
                // tile's corner, and each later one from the previous node. For column 534 the
                // corner longitude is 534 × 360 / 1024 − 180 = 7.734375, so the first longitude
                // delta is 265625.
                double lat = MercatorProjection.tileYToLatitude(y, base);
                double lon = MercatorProjection.tileXToLongitude(x, base);
                for (double[] node : ring) {
                    signed(way, Math.round((node[0] - lat) * 1e6));
                    signed(way, Math.round((node[1] - lon) * 1e6));
                    lat = node[0];
                    lon = node[1];
                }
                // The way's length goes in front as an unsigned varint, followed by its bytes.
                unsigned(block, way.size());
                way.writeTo(block);
            }
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(rest);
        // Header fields follow after the magic and the length int. The version comes first, then a
        // zero where the file size will be patched in once the total is known.
        h.writeInt(3);
        // The offset is kept because the file size depends on the header's own final length.
        int fileSizeAt = rest.size();
        h.writeLong(0);
        h.writeLong(1700000000000L);
        h.writeInt((int) Math.round(BBOX[1] * 1e6));
        h.writeInt((int) Math.round(BBOX[0] * 1e6));
        h.writeInt((int) Math.round(BBOX[3] * 1e6));
        h.writeInt((int) Math.round(BBOX[2] * 1e6));
        h.writeShort(256);
        h.write(8);
        h.writeBytes("Mercator");
        h.write(0);
        h.writeShort(0);
        // There are no POI tags and one way tag, given with its length byte. Its index 0 is what
        // the way's tag byte refers to.
        h.writeShort(1);
        h.write(13);
        h.writeBytes("natural=water");
        // One sub-file entry follows: base zoom, minimum zoom 0 and maximum zoom, then its start
        // and its size.
        h.write(1);
        h.write(base);
        h.write(0);
        h.write(maxZoom);
        long subFileSize = index.size() + data.size();
        // The 24 covers the 20-character magic and the header-length int. rest.size() is the
        // header so far, and the 16 bytes are the two longs still to be written.
        long start = 24 + rest.size() + 16;
        h.writeLong(start);
        h.writeLong(subFileSize);
        byte[] header = rest.toByteArray();
        long fileSize = start + subFileSize;
        // The file size is patched big-endian into the 8 placeholder bytes.
        for (int i = 0; i < 8; i++) {
            header[fileSizeAt + i] = (byte) (fileSize >> (8 * (7 - i)));
        }
        file.getParentFile().mkdirs();
        // The parts are written in file order: magic, header length, header, index and block data.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            out.writeBytes("mapsforge binary OSM");
            out.writeInt(header.length);
            out.write(header);
            index.writeTo(out);
            data.writeTo(out);
        }
    }

    /**
     * Writes an unsigned varint, low 7 bits first, with the high bit set on every byte except the
     * last. For example, 300 is written as 0xAC 0x02.
     */
    private static void unsigned(java.io.OutputStream out, long v) throws IOException {
        while (v > 0x7f) {
            out.write((int) (v & 0x7f) | 0x80);
            v >>= 7;
        }
        out.write((int) v);
    }

    /**
     * Works like the unsigned form, but the last byte holds only 6 value bits, and 0x40 marks a
     * negative value. For example, -100 is written as 0xE4 0x40.
     */
    private static void signed(java.io.OutputStream out, long v) throws IOException {
        long abs = Math.abs(v);
        while (abs > 0x3f) {
            out.write((int) (abs & 0x7f) | 0x80);
            abs >>= 7;
        }
        out.write((int) abs | (v < 0 ? 0x40 : 0));
    }
}
