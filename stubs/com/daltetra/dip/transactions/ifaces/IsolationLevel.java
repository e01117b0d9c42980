// Stand-in for the DIP platform's transaction IsolationLevel: NORMAL takes the shared read lock, YOLO reads without any lock.
package com.daltetra.dip.transactions.ifaces;

public enum IsolationLevel {
    NORMAL,
    YOLO
}
