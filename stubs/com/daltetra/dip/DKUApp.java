// Stand-in for the DIP platform's DKUApp: the process-wide view of the data folder (DIP_HOME), its config/dip.properties,
// and the install folder (DKUINSTALLDIR, default the working directory) with dss-version.json and resources/.
package com.daltetra.dip;

import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class DKUApp {
    public static final String DIP_PROPERTIES = "dip.properties";
    public static final String NODE_ID_PROPERTY = "dku.nodeid";

    public static class DSSVersion {
        public String product_version;
        public String conf_version;
    }

    /** Typed access to the dip.properties values. */
    public static class Params {
        public boolean getBoolParam(String name, boolean defaultValue) {
            String v = getProperty(name, null);
            return StringUtils.isBlank(v) ? defaultValue : Boolean.parseBoolean(v.trim());
        }

        public long getLongParam(String name, long defaultValue) {
            String v = getProperty(name, null);
            return StringUtils.isBlank(v) ? defaultValue : Long.parseLong(v.trim());
        }
    }

    private static final Params params = new Params();
    private static Properties properties;
    private static File propertiesFile;
    private static long propertiesStamp;

    public static File getBaseFolderF() {
        String home = System.getProperty("DIP_HOME");
        if (StringUtils.isBlank(home)) {
            home = System.getenv("DIP_HOME");
        }
        if (StringUtils.isBlank(home)) {
            throw new IllegalStateException("DIP_HOME is not set");
        }
        return new File(home).getAbsoluteFile();
    }

    public static File getFile(String... path) {
        return new File(getBaseFolderF(), String.join(File.separator, path));
    }

    public static File getInstallFolderF() {
        String dir = System.getProperty("DKUINSTALLDIR");
        if (StringUtils.isBlank(dir)) {
            dir = System.getenv("DKUINSTALLDIR");
        }
        return new File(StringUtils.isBlank(dir) ? System.getProperty("user.dir") : dir).getAbsoluteFile();
    }

    public static File getResourceFile(String... path) {
        return new File(new File(getInstallFolderF(), "resources"), String.join(File.separator, path));
    }

    public static DSSVersion getDSSVersion() {
        File f = new File(getInstallFolderF(), "dss-version.json");
        try {
            return JSON.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), DSSVersion.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read version file " + f, e);
        }
    }

    /** The properties of DIP_HOME/config/dip.properties, read again when the file or DIP_HOME changes. */
    public static synchronized Properties getProperties() {
        File f = getFile("config", DIP_PROPERTIES);
        long stamp = f.lastModified();
        if (properties == null || !f.equals(propertiesFile) || stamp != propertiesStamp) {
            Properties p = new Properties();
            if (f.isFile()) {
                try (InputStream is = new FileInputStream(f)) {
                    p.load(is);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + f, e);
                }
            }
            properties = p;
            propertiesFile = f;
            propertiesStamp = stamp;
        }
        return properties;
    }

    public static String getProperty(String name, String defaultValue) {
        return getProperties().getProperty(name, defaultValue);
    }

    public static int getProperty(String name, int defaultValue) {
        String v = getProperty(name, null);
        return StringUtils.isBlank(v) ? defaultValue : Integer.parseInt(v.trim());
    }

    public static String getMandatoryProperty(String name) {
        String v = getProperty(name, null);
        if (StringUtils.isBlank(v)) {
            throw new IllegalStateException("Missing property '" + name + "' in " + getFile("config", DIP_PROPERTIES));
        }
        return v;
    }

    public static Params getParams() {
        return params;
    }

    public static String getNodeId() {
        return getProperty(NODE_ID_PROPERTY, null);
    }
}
