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
import com.daltetra.gh.server.services.PubSubService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class NodesDirectoryServiceTest {
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void setUp() throws Exception {
        context = GovernTestSupport.setUp();
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.write(DKUApp.getFile("config", "secret-key").toPath(), Base64.getEncoder().encode(key));
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    private static NodesDirectory.NodeRef node(String id, String apiKey) {
        NodesDirectory.NodeRef node = new NodesDirectory.NodeRef();
        node.id = id;
        node.url = "http://127.0.0.1:1/" + id;
        node.apiKey = apiKey;
        return node;
    }

    private static void setNodeId(String nodeId) throws IOException {
        File properties = DKUApp.getFile("config", DKUApp.DIP_PROPERTIES);
        Files.writeString(properties.toPath(), "\n" + DKUApp.NODE_ID_PROPERTY + "=" + nodeId + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        properties.setLastModified(properties.lastModified() + 2000);
    }

    @Test
    void savedDirectoryIsReadBackWithEncryptedKeysAndAnnouncedAfterTheTransaction() throws Exception {
        NodesDirectoryService service = context.getBean(NodesDirectoryService.class);
        assertTrue(service.getNodesDirectory_AutoTXN().nodes.isEmpty());

        List<String> heard = new ArrayList<>();
        context.getBean(PubSubService.class).subscribe(NodesDirectoryService.NodesDirectoryUpdated.NAME, event -> heard.add(event.getName()));
        NodesDirectory directory = new NodesDirectory();
        directory.nodes.add(node("design", "secret-design"));
        directory.nodes.add(node("automation", "secret-automation"));
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            try {
                service.saveNodesDirectory(directory);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            assertTrue(heard.isEmpty());
        });
        assertEquals(List.of(NodesDirectoryService.NodesDirectoryUpdated.NAME), heard);

        String onDisk = Files.readString(DKUApp.getFile("run", "nodes-directory.json").toPath());
        assertFalse(onDisk.contains("secret-design"), onDisk);
        assertFalse(onDisk.contains("secret-automation"), onDisk);
        NodesDirectory read = service.getNodesDirectory_AutoTXN();
        assertEquals(2, read.nodes.size());
        PasswordEncryptionService encryption = context.getBean(PasswordEncryptionService.class);
        String apiKey = read.getById("automation").orElseThrow().apiKey;
        assertEquals("secret-automation", encryption.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx().field("test").build(), apiKey));

        // Outside a transaction the subscribers hear it at once.
        service.saveNodesDirectory(read);
        assertEquals(2, heard.size());

        assertThrows(IllegalArgumentException.class, service::getCurrentNodeUnsafe_AutoTXN);
        setNodeId("automation");
        assertEquals("http://127.0.0.1:1/automation", service.getCurrentNodeUnsafe_AutoTXN().url);
        setNodeId("elsewhere");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, service::getCurrentNodeUnsafe_AutoTXN);
        assertEquals("Current node id not found in directory", e.getMessage());
    }
}
