// Stand-in for the DIP platform's RWTransactionRef: read and write access to the files of the current write transaction.
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

public interface RWTransactionRef extends TransactionRef {
    void writeBytes(RelFile file, byte[] data) throws IOException;

    void deleteFile(RelFile file) throws IOException;

    void deleteDirectory(RelFile folder) throws IOException;
}
