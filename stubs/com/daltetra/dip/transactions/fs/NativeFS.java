// Stand-in for the DIP platform's NativeFS: file access below one root folder of the local disk, with optional
// atomic writes (write to a temporary file, then move it in place).
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class NativeFS {
    private final File root;
    private final boolean atomicWrite;

    public static class Builder {
        private final File root;
        private boolean atomicWrite;

        private Builder(File root) {
            this.root = root;
        }

        public Builder atomicWrite(boolean atomicWrite) {
            this.atomicWrite = atomicWrite;
            return this;
        }

        public NativeFS build() {
            return new NativeFS(root, atomicWrite);
        }
    }

    private NativeFS(File root, boolean atomicWrite) {
        this.root = root.getAbsoluteFile();
        this.atomicWrite = atomicWrite;
    }

    public static Builder from(File root) {
        return new Builder(root);
    }

    public File getRoot() {
        return root;
    }

    public File toFile(RelFile rf) {
        return new File(root, rf.toString());
    }

    public boolean exists(RelFile rf) {
        return toFile(rf).exists();
    }

    public boolean isFile(RelFile rf) {
        return toFile(rf).isFile();
    }

    public boolean isDirectory(RelFile rf) {
        return toFile(rf).isDirectory();
    }

    public long getLastModified(RelFile rf) {
        return toFile(rf).lastModified();
    }

    public byte[] readBytes(RelFile rf) throws IOException {
        return Files.readAllBytes(toFile(rf).toPath());
    }

    public <T> T readObject(RelFile rf, Class<T> clazz) throws IOException {
        return JSON.parse(new String(readBytes(rf), StandardCharsets.UTF_8), clazz);
    }

    public List<RelFile> listFiles(RelFile dir) {
        List<RelFile> ret = new ArrayList<>();
        for (File f : DKUFileUtils.listFiles(toFile(dir))) {
            ret.add(new RelFile(dir.toString(), f.getName()));
        }
        return ret;
    }

    public void writeBytes(RelFile rf, byte[] data) throws IOException {
        File f = toFile(rf);
        DKUFileUtils.mkdirsParent(f);
        if (atomicWrite) {
            File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } else {
            Files.write(f.toPath(), data);
        }
    }

    public void writeObject(String path, Object o) throws IOException {
        writeBytes(RelFile.fromPath(path), JSON.pretty(o).getBytes(StandardCharsets.UTF_8));
    }

    public void deleteFile(RelFile rf) throws IOException {
        Files.deleteIfExists(toFile(rf).toPath());
    }

    public void deleteDirectory(RelFile rf) throws IOException {
        DKUFileUtils.deleteDirectory(toFile(rf));
    }
}
