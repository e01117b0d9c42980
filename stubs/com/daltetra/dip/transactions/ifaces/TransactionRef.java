// Stand-in for the DIP platform's TransactionRef: read access to the files of the current transaction (paths relative to DIP_HOME/config).
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;
import java.util.List;

public interface TransactionRef {
    boolean exists(RelFile file);

    boolean isFile(RelFile file);

    boolean isDirectory(RelFile file);

    long getLastModified(RelFile file);

    byte[] readBytes(RelFile file) throws IOException;

    List<RelFile> listFiles(RelFile folder);
}
