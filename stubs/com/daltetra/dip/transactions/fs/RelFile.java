// Stand-in for the DIP platform's RelFile: a path relative to the root of a file system (NativeFS or a transaction).
package com.daltetra.dip.transactions.fs;

import java.util.ArrayList;
import java.util.List;

public class RelFile {
    private final List<String> parts;

    public RelFile(String... parts) {
        this.parts = new ArrayList<>();
        for (String p : parts) {
            for (String s : p.split("/")) {
                if (s.isEmpty() || s.equals(".")) {
                    continue;
                }
                this.parts.add(s);
            }
        }
    }

    public static RelFile fromPath(String path) {
        return new RelFile(path);
    }

    /** The parent folder, or null for a top-level path. */
    public RelFile getParent() {
        if (parts.size() <= 1) {
            return null;
        }
        return new RelFile(parts.subList(0, parts.size() - 1).toArray(new String[0]));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RelFile && ((RelFile) o).parts.equals(parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }
}
