// Stand-in for the DIP platform's nodes directory: the nodes of the installation, each with the API
// key that reaches it; the keys are stored encrypted.
package com.daltetra.dip.directory;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class NodesDirectory {
    public List<NodeRef> nodes = new ArrayList<>();

    public static class NodeRef {
        public String id;
        public String apiKey;
    }

    public Optional<NodeRef> getById(String id) {
        return nodes.stream().filter(n -> Objects.equals(n.id, id)).findFirst();
    }

    /** Encrypts the keys that are still in clear; keys already encrypted stay as they are. */
    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        for (NodeRef node : nodes) {
            if (node.apiKey == null || !node.apiKey.equals(passwordEncryptionService.decryptIfEncrypted(
                    DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx().field("node api key").build(), node.apiKey))) {
                continue;
            }
            node.apiKey = passwordEncryptionService.encrypt(
                    DKUSecretAccessCtx.forEncryption().internalAdminAuthCtx().field("node api key").build(), node.apiKey);
        }
    }
}
