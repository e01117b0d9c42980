// Stand-in for the common server library's APIKeyBase: the identity (id) and secret (key) that every API key has.
package com.daltetra.common.server;

public class APIKeyBase {
    public String id;
    /** The secret sent by clients; null once the context or the stored file no longer carries it */
    public String key;
}
