// Stand-in for the DIP platform's TransactionContext: the transactions open on the current thread, innermost last.
package com.daltetra.dip.transactions;

import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.util.ArrayDeque;
import java.util.Deque;

public class TransactionContext {
    private static final ThreadLocal<Deque<Transaction>> open = ThreadLocal.withInitial(ArrayDeque::new);

    public static Transaction current() {
        return open.get().peekLast();
    }

    public static void push(Transaction t) {
        open.get().addLast(t);
    }

    public static void pop(Transaction t) {
        open.get().removeLastOccurrence(t);
    }

    public static TransactionRef retrieveRead() {
        Transaction t = current();
        if (t == null) {
            throw new IllegalStateException("No transaction in progress on this thread");
        }
        return t;
    }

    public static RWTransactionRef retrieveWrite() {
        Transaction t = current();
        if (!(t instanceof RWTransaction)) {
            throw new IllegalStateException("No write transaction in progress on this thread");
        }
        return (RWTransaction) t;
    }
}
