// Stand-in for the DIP platform's PublicAPIKey: an API key as stored and shown to admins.
package com.daltetra.dip.security.model;

import com.daltetra.common.server.APIKeyBase;

public class PublicAPIKey extends APIKeyBase {
    public String label;
    public String description;
    public long createdOn;
    public String createdBy;
    /** Hash of the secret, set instead of key once key hashing is enabled */
    public String hashedKey;
}
