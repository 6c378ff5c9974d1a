/*
 * Reads settings from the app.properties asset.
 */
package de.dorvolix.dominik.metagermaps.util.androidUtil;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyLoader {

    private static final String propertyFilepath = "app.properties";

    /**
     * The asset is opened and parsed again on every call, with no caching; a key that is absent
     * yields null.
     */
    public static String getProperty(String toLookUp, Context applicationContext) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = applicationContext.getAssets().open(propertyFilepath)) {
            properties.load(in);
        }
        return properties.getProperty(toLookUp);
    }
}
