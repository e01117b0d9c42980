// Stand-in for the DIP platform's TransactionService: begins read and write transactions over the files of the
// data folder. One process-wide read/write lock orders them; a thread that holds only a read transaction cannot
// begin a write one. The concrete bean (the application's subclass) names the root folder.
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.FSTransaction;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jakarta.servlet.http.HttpServletRequest;

public abstract class TransactionService {
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /** The folder that transaction paths are relative to. */
    protected abstract File getRootFolder();

    public Transaction beginRead() {
        return beginRead(IsolationLevel.NORMAL, "read");
    }

    public Transaction beginRead(IsolationLevel isolationLevel, String description) {
        return new FSTransaction(getRootFolder(), isolationLevel == IsolationLevel.YOLO ? null : lock.readLock(), false, description);
    }

    /** A read transaction, nested in the thread's current one if there is one (the locks are reentrant). */
    public Transaction retrieveOrBeginRead() {
        return beginRead();
    }

    public RWTransaction beginWrite(String description) {
        if (lock.getReadHoldCount() > 0 && !lock.isWriteLockedByCurrentThread()) {
            throw new IllegalStateException("Cannot begin a write transaction inside a read transaction: " + description);
        }
        return new FSTransaction(getRootFolder(), lock.writeLock(), true, description);
    }

    public RWTransaction beginWriteForUI(HttpServletRequest request) {
        return beginWrite("UI call " + request.getRequestURI());
    }

    public RWTransaction beginWriteAsLoggedInUser(AuthCtx authCtx) {
        return beginWrite("as " + authCtx.getIdentifier());
    }
}
