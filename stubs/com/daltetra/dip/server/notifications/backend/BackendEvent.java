// Stand-in for the DIP platform's backend notification event: an event that is known by its name.
package com.daltetra.dip.server.notifications.backend;

public abstract class BackendEvent {
    public abstract String getName();
}
