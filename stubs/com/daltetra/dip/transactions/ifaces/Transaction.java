// Stand-in for the DIP platform's Transaction: a read transaction, holding its lock until closed.
package com.daltetra.dip.transactions.ifaces;

public interface Transaction extends TransactionRef, AutoCloseable {
    @Override
    void close();
}
