/*
 * Stores each blueprint image's original inside the current transaction, at
 * blueprint-pictures/<blueprintId>/<id>-original.png, and caches resized copies as plain files
 * under caches/blueprint-pictures/<blueprintId>/<id>/<size>.png without any transaction. Both
 * getters return null when the file is absent, and they report its modification time through the
 * caller's MutableLong only on a hit. removeOriginalImage clears the cache on disk first, then
 * deletes the original and the blueprint's folder, if that folder is left empty, through the write
 * transaction.
 */
package com.daltetra.gh.core.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.springframework.stereotype.Service;

@Service
public class BlueprintImagesDAO {

    /**
     * Shared by the transactional relative paths and the cache paths, so both trees are keyed by
     * blueprint id the same way.
     */
    private static final String BLUEPRINT_PICTURES_FOLDER = "blueprint-pictures";

    // ATTENTION: We don't use transactions for now when we clear the cache

    public synchronized void clearCachedPictures(String blueprintId, String id) throws IOException {
        // Deletes every cached size of one image, then the blueprint-level cache folder if nothing
        // else remains in it; synchronized so that concurrent clears on this instance do not
        // interleave the emptiness check and the parent deletion.
        File f = DKUApp.getFile("caches", BLUEPRINT_PICTURES_FOLDER, blueprintId, id);
        if (f.isDirectory()) {
            DKUFileUtils.deleteDirectory(f);
            File parentFolder = f.getParentFile();
            if (parentFolder != null && parentFolder.isDirectory()) {
                // Remove the parent's folder if it is now empty
                if (DKUFileUtils.listFiles(parentFolder).isEmpty()) {
                    DKUFileUtils.deleteDirectory(parentFolder);
                }
            }
        }
    }

    public InputStream getResizedImage(String blueprintId, String id, String size, MutableLong lastModified) throws IOException {
        // A cache miss returns null and leaves lastModified untouched; the caller owns the
        // returned stream and must close it.
        File f = resizedPictureFile(blueprintId, id, size);
        if (f.isFile()) {
            lastModified.setValue(f.lastModified());
            return new FileInputStream(f);
        } else {
            return null;
        }
    }

    public InputStream getOriginalImage(String blueprintId, String id, MutableLong lastModified) throws IOException {
        // The whole original is read into memory, so the returned stream holds no file handle.
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile rf = originalPictureFile(blueprintId, id);
        if (t.isFile(rf)) {
            lastModified.setValue(t.getLastModified(rf));
            return new ByteArrayInputStream(t.readBytes(rf));
        } else {
            return null;
        }
    }

    public void setResizedImage(String blueprintId, String id, InputStream imgData, String size) throws IOException {
        // Parent directories are created on demand and any cached file of the same size is
        // overwritten; imgData is not closed here.
        File f = resizedPictureFile(blueprintId, id, size);
        DKUFileUtils.mkdirsParent(f);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            IOUtils.copy(imgData, fos);
        }
    }

    public void setOriginalImage(String blueprintId, String id, InputStream imgData) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = originalPictureFile(blueprintId, id);
        // The old original is always deleted first; a null imgData therefore just removes it,
        // leaving the resized cache and the blueprint folder in place.
        if (t.exists(file)) {
            t.deleteFile(file);
        }
        if (imgData != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(imgData, baos);
            t.writeBytes(file, baos.toByteArray());
        }
    }

    public void removeOriginalImage(String blueprintId, String id) throws IOException {
        // The cache is cleared directly on disk before the transaction is even retrieved.
        this.clearCachedPictures(blueprintId, id);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = originalPictureFile(blueprintId, id);
        if (t.exists(file)) {
            t.deleteFile(file);
            removeBlueprintImageFolderIfEmpty(t, file);
        }
    }

    private void removeBlueprintImageFolderIfEmpty(RWTransactionRef t, RelFile file) throws IOException {
        RelFile imageFolder = file.getParent();
        // The folder is the blueprint-id level, deleted only when this was its last image.
        if (imageFolder != null && t.isDirectory(imageFolder) && t.listFiles(imageFolder).isEmpty()) {
            t.deleteDirectory(imageFolder);
        }
    }

    private RelFile originalPictureFile(String blueprintId, String id) {
        // Blank ids fail with IllegalArgumentException; blueprintId "bp1" and id "img" give
        // blueprint-pictures/bp1/img-original.png.
        Preconditions.checkArgument(StringUtils.isNotBlank(blueprintId), "Blueprint id is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Blueprint image id is not specified");
        return new RelFile(BLUEPRINT_PICTURES_FOLDER, blueprintId, id + "-original.png");
    }

    private File resizedPictureFile(String blueprintId, String id, String size) {
        // No validation here: "bp1", "img", "64" give caches/blueprint-pictures/bp1/img/64.png.
        return DKUApp.getFile("caches", BLUEPRINT_PICTURES_FOLDER, blueprintId, id, size + ".png");
    }

}
