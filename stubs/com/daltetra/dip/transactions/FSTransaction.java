// Part of the stand-in for the DIP platform's transactions: a transaction over the files below one root folder.
// Read transactions hold the shared lock, write transactions the exclusive one; a write keeps the previous content of
// each file it touches and puts it back when closed without commit. Nested write transactions share the outermost one's undo log.
package com.daltetra.dip.transactions;

import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class FSTransaction implements RWTransaction {
    private static final DKULogger logger = DKULogger.getLogger("dku.transactions");

    private final NativeFS fs;
    private final Lock lock;
    private final boolean write;
    private final String description;
    private final FSTransaction outer;
    private final Map<RelFile, byte[]> undo = new LinkedHashMap<>();
    private boolean committed;
    private boolean closed;

    /** Takes the given lock (none for YOLO reads) and becomes the current transaction of the thread. */
    public FSTransaction(File root, Lock lock, boolean write, String description) {
        this.fs = NativeFS.from(root).atomicWrite(true).build();
        this.write = write;
        this.description = description;
        this.outer = TransactionContext.current() instanceof FSTransaction && write ? outerWrite() : null;
        if (lock != null) {
            lock.lock();
        }
        this.lock = lock;
        TransactionContext.push(this);
    }

    private static FSTransaction outerWrite() {
        FSTransaction t = (FSTransaction) TransactionContext.current();
        return t.write ? (t.outer != null ? t.outer : t) : null;
    }

    private void checkWrite() {
        if (!write || closed) {
            throw new IllegalStateException("Not in an open write transaction: " + description);
        }
    }

    @Override
    public boolean exists(RelFile file) {
        return fs.exists(file);
    }

    @Override
    public boolean isFile(RelFile file) {
        return fs.isFile(file);
    }

    @Override
    public boolean isDirectory(RelFile file) {
        return fs.isDirectory(file);
    }

    @Override
    public long getLastModified(RelFile file) {
        return fs.getLastModified(file);
    }

    @Override
    public byte[] readBytes(RelFile file) throws IOException {
        return fs.readBytes(file);
    }

    @Override
    public List<RelFile> listFiles(RelFile folder) {
        return fs.listFiles(folder);
    }

    private void keepForUndo(RelFile file) throws IOException {
        Map<RelFile, byte[]> log = outer != null ? outer.undo : undo;
        if (!log.containsKey(file)) {
            log.put(file, fs.isFile(file) ? fs.readBytes(file) : null);
        }
    }

    private void keepTreeForUndo(RelFile folder) throws IOException {
        for (RelFile f : fs.listFiles(folder)) {
            if (fs.isDirectory(f)) {
                keepTreeForUndo(f);
            } else {
                keepForUndo(f);
            }
        }
    }

    @Override
    public void writeBytes(RelFile file, byte[] data) throws IOException {
        checkWrite();
        keepForUndo(file);
        fs.writeBytes(file, data);
    }

    @Override
    public void deleteFile(RelFile file) throws IOException {
        checkWrite();
        keepForUndo(file);
        fs.deleteFile(file);
    }

    @Override
    public void deleteDirectory(RelFile folder) throws IOException {
        checkWrite();
        keepTreeForUndo(folder);
        fs.deleteDirectory(folder);
    }

    @Override
    public void commit(String message) throws IOException {
        checkWrite();
        committed = true;
        if (outer == null) {
            undo.clear();
            logger.debug("Committed transaction " + description + ": " + message);
        }
    }

    private void rollback() {
        List<Map.Entry<RelFile, byte[]>> entries = new ArrayList<>(undo.entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
            Map.Entry<RelFile, byte[]> e = entries.get(i);
            try {
                if (e.getValue() == null) {
                    fs.deleteFile(e.getKey());
                } else {
                    fs.writeBytes(e.getKey(), e.getValue());
                }
            } catch (IOException ex) {
                logger.error("Failed to roll back " + e.getKey() + " in transaction " + description, ex);
            }
        }
        undo.clear();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (write && outer == null && !committed && !undo.isEmpty()) {
                logger.warn("Transaction " + description + " closed without commit, rolling back");
                rollback();
            }
        } finally {
            TransactionContext.pop(this);
            if (lock != null) {
                lock.unlock();
            }
        }
    }
}
