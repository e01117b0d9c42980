// Stand-in for the DIP platform's DKUSecretAccessCtx: describes who encrypts or decrypts a secret and for which field,
// so that the encryption service can log the access.
package com.daltetra.dip.secretmanager;

public class DKUSecretAccessCtx {
    public enum SecretVisibility {
        VISIBLE,
        HIDDEN
    }

    public enum Category {
        DSS_CORE
    }

    public final boolean forEncryption;
    public final SecretVisibility visibility;
    public final boolean internalAdmin;
    public final String cliName;
    public final Category category;
    public final String field;

    private DKUSecretAccessCtx(Builder b) {
        this.forEncryption = b.forEncryption;
        this.visibility = b.visibility;
        this.internalAdmin = b.internalAdmin;
        this.cliName = b.cliName;
        this.category = b.category;
        this.field = b.field;
    }

    public static Builder forEncryption() {
        return new Builder(true, null);
    }

    public static Builder forDecryption(SecretVisibility visibility) {
        return new Builder(false, visibility);
    }

    public static class Builder {
        private final boolean forEncryption;
        private final SecretVisibility visibility;
        private boolean internalAdmin;
        private String cliName;
        private Category category;
        private String field;

        private Builder(boolean forEncryption, SecretVisibility visibility) {
            this.forEncryption = forEncryption;
            this.visibility = visibility;
        }

        public Builder internalAdminAuthCtx() {
            this.internalAdmin = true;
            return this;
        }

        public Builder cliName(String cliName) {
            this.cliName = cliName;
            return this;
        }

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        public Builder field(String field) {
            this.field = field;
            return this;
        }

        public DKUSecretAccessCtx build() {
            return new DKUSecretAccessCtx(this);
        }
    }

    @Override
    public String toString() {
        return (forEncryption ? "encryption" : "decryption (" + visibility + ")") + " of field '" + field + "'"
                + (cliName != null ? " by command " + cliName : "") + (category != null ? " in " + category : "")
                + (internalAdmin ? " as internal admin" : "");
    }
}
