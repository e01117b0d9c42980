// Stand-in for the DIP platform's RWTransaction: a write transaction; closing it without commit undoes its changes.
package com.daltetra.dip.transactions.ifaces;

import java.io.IOException;

public interface RWTransaction extends Transaction, RWTransactionRef {
    void commit(String message) throws IOException;
}
