// Stand-in for the DIP platform's InMemoryCache3: objects parsed from JSON files of a NativeFS, kept in memory
// until the file changes on disk or the entry is invalidated.
package com.daltetra.dip.transactions.fs.imfs;

import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class InMemoryCache3 {
    private static class Entry {
        final long lastModified;
        final Class<?> clazz;
        final Object value;

        Entry(long lastModified, Class<?> clazz, Object value) {
            this.lastModified = lastModified;
            this.clazz = clazz;
            this.value = value;
        }
    }

    private final NativeFS fs;
    private final Map<RelFile, Entry> entries = new HashMap<>();

    public InMemoryCache3(NativeFS fs) {
        this.fs = fs;
    }

    public boolean exists(RelFile file) {
        return fs.exists(file);
    }

    /** The cached instance itself, shared with other callers: it must not be modified. */
    public synchronized <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
        long lastModified = fs.getLastModified(file);
        Entry e = entries.get(file);
        if (e == null || e.lastModified != lastModified || !e.clazz.equals(clazz)) {
            e = new Entry(lastModified, clazz, fs.readObject(file, clazz));
            entries.put(file, e);
        }
        return clazz.cast(e.value);
    }

    /** A private copy of the cached object, which the caller may modify. */
    public <T> T readObject(RelFile file, Class<T> clazz) throws IOException {
        return JSON.deepCopy(readObjectUnsafe(file, clazz));
    }

    public synchronized void invalidate(RelFile file) {
        entries.remove(file);
    }
}
