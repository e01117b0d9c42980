/*
 * Checks that the nodes directory service writes its node list to run/nodes-directory.json with
 * API keys encrypted. It also checks that the service reads the list back and finds the current
 * node from the node id property. Before the tests, a fresh random 32-byte key is written
 * Base64-encoded to config/secret-key. The test then decrypts a stored key with the context's
 * PasswordEncryptionService to prove the round trip.
 */
package com.daltetra.gh.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.gh.GovernTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class NodesDirectoryServiceTest {
    /**
     * Set once by setUp and shared by the test.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void setUp() throws Exception {
        context = GovernTestSupport.setUp();
        // 32 random bytes give 44 Base64 characters; a new key is written for each run.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.write(DKUApp.getFile("config", "secret-key").toPath(), Base64.getEncoder().encode(key));
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    /**
     * Builds a directory entry holding the key in plain text; encryption happens when the service
     * saves it.
     */
    private static NodesDirectory.NodeRef node(String id, String apiKey) {
        NodesDirectory.NodeRef node = new NodesDirectory.NodeRef();
        node.id = id;
        node.apiKey = apiKey;
        return node;
    }

    /**
     * Appends a new property line rather than replacing one, so the file grows by one line per
     * call. The test relies on the last appended value taking effect, as when "elsewhere" follows
     * "automation". The leading newline keeps the entry on its own line, and the time is pushed
     * 2000 ms ahead so it differs from before the write.
     */
    private static void setNodeId(String nodeId) throws IOException {
        File properties = DKUApp.getFile("config", DKUApp.DIP_PROPERTIES);
        Files.writeString(properties.toPath(), "\n" + DKUApp.NODE_ID_PROPERTY + "=" + nodeId + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        properties.setLastModified(properties.lastModified() + 2000);
    }

    @Test
    void savedDirectoryIsReadBackWithEncryptedKeys() throws Exception {
        NodesDirectoryService service = context.getBean(NodesDirectoryService.class);
        // A fresh setup starts with no nodes.
        assertTrue(service.getNodesDirectory_AutoTXN().nodes.isEmpty());

        NodesDirectory directory = new NodesDirectory();
        directory.nodes.add(node("design", "secret-design"));
        directory.nodes.add(node("automation", "secret-automation"));
        service.saveNodesDirectory(directory);

        // The raw file must not contain either plain key.
        String onDisk = Files.readString(DKUApp.getFile("run", "nodes-directory.json").toPath());
        assertFalse(onDisk.contains("secret-design"), onDisk);
        assertFalse(onDisk.contains("secret-automation"), onDisk);
        NodesDirectory read = service.getNodesDirectory_AutoTXN();
        assertEquals(2, read.nodes.size());
        PasswordEncryptionService encryption = context.getBean(PasswordEncryptionService.class);
        // The key read back is still encrypted; only decryptIfEncrypted below turns it back into
        // the plain value.
        String apiKey = read.getById("automation").orElseThrow().apiKey;
        assertEquals("secret-automation", encryption.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx().field("test").build(), apiKey));

        // Before any node id property is written, asking for the current node throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, service::getCurrentNodeUnsafe_AutoTXN);
        setNodeId("automation");
        assertEquals("automation", service.getCurrentNodeUnsafe_AutoTXN().id);
        setNodeId("elsewhere");
        // An id absent from the directory also throws, with a message of its own.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, service::getCurrentNodeUnsafe_AutoTXN);
        assertEquals("Current node id not found in directory", e.getMessage());
    }
}
