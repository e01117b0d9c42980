// Stand-in for the DIP platform's DKUFileUtils: small file helpers, handing on to commons-io.
package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DKUFileUtils {
    public static void deleteDirectory(File dir) throws IOException {
        FileUtils.deleteDirectory(dir);
    }

    /** The entries of a folder, sorted by name; empty when it is not a folder. */
    public static List<File> listFiles(File dir) {
        File[] files = dir.listFiles();
        List<File> ret = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        ret.sort(null);
        return ret;
    }

    public static void mkdirsParent(File f) throws IOException {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) {
            FileUtils.forceMkdir(parent);
        }
    }
}
