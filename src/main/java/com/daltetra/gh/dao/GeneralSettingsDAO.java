package com.daltetra.gh.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.sso.SSOSettings;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache3;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Repository;

/**
 * The general settings of the instance, stored in DIP_HOME/config/general-settings.json. A missing file reads as the
 * defaults. Reads and writes go through the current transaction of the thread.
 */
@Repository
public class GeneralSettingsDAO {
    /**
     * Resolved relative to the config folder, which is also the root of the cache.
     */
    public static final RelFile FILE = RelFile.fromPath("general-settings.json");

    /**
     * Durations are in milliseconds: 600000 is 10 minutes, 1800000 is 30 minutes and 30000 is 30
     * seconds. A missing settings file gives these values.
     */
    public static class DatasourceConnectionSettings {
        public int minimumIdle = 2;
        public int maximumPoolSize = 10;
        public long idleTimeoutMS = 600000;
        public long maxLifetimeMS = 1800000;
        public long connectionTimeoutMS = 30000;
        public long leakDetectionThresholdMS = 0;
    }

    public static class SecuritySettings {
        public boolean hideVersionStringsWhenNotLogged;
    }

    /** Where the metrics of the instance are sent (a Graphite/Carbon server). */
    public static class MonitoringSettings {
        public boolean enabled;
        public String graphiteHost;
        public int graphitePort = 2003;
        public String prefix;
    }

    public static class GeneralSettings {
        public DatasourceConnectionSettings datasourceConnectionSettings = new DatasourceConnectionSettings();
        public SecuritySettings security = new SecuritySettings();
        public boolean noLoginMode;
        public String noLoginImpersonate;
        public MonitoringSettings monitoring = new MonitoringSettings();
        public SSOSettings ssoSettings = new SSOSettings();
    }

    private static InMemoryCache3 cache;
    private static File cacheRoot;

    /**
     * Rebuilt whenever the config folder resolves differently from last time, so the cache never
     * serves files of an earlier root. The lock makes concurrent first callers share one cache.
     */
    private static synchronized InMemoryCache3 cache() {
        File root = DKUApp.getFile("config");
        if (cache == null || !root.equals(cacheRoot)) {
            cache = new InMemoryCache3(NativeFS.from(root).build());
            cacheRoot = root;
        }
        return cache;
    }

    /** The cached settings, shared with other readers: they must not be modified. */
    public GeneralSettings getUnsafe() throws IOException {
        // Checked first, so a missing file yields fresh defaults instead of reaching the cache.
        if (!TransactionContext.retrieveRead().isFile(FILE)) {
            return new GeneralSettings();
        }
        return cache().readObjectUnsafe(FILE, GeneralSettings.class);
    }

    /** A private copy of the settings, for changing and saving. */
    public GeneralSettings get() throws IOException {
        // Deep copy, so changes to the result never reach the cached object that other readers
        // hold.
        return JSON.deepCopy(getUnsafe());
    }

    public boolean exists() {
        return TransactionContext.retrieveRead().isFile(FILE);
    }

    /** Writes the settings in the current write transaction. */
    public void save(GeneralSettings settings) throws IOException {
        // Dropped from the cache so that the next getUnsafe rereads the file instead of returning
        // the old cached settings.
        cache().invalidate(FILE);
        TransactionContext.retrieveWrite().writeBytes(FILE, JSON.pretty(settings).getBytes(StandardCharsets.UTF_8));
    }
}
