/*
 * Keeps the cluster's nodes directory as one JSON file in the "run" folder under the application
 * base folder, and serves it to callers. Reads go through an InMemoryCache3 layered over a
 * NativeFS that writes atomically; if the file is missing, callers get an empty directory instead
 * of an error. A save encrypts the directory's fields, drops the cached copy, writes the file and
 * then queues a NodesDirectoryUpdated event to be published after the current transaction. The
 * public read methods turn IOException into RuntimeException.
 */
package com.daltetra.gh.directory;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache3;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.server.services.PubSubService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodesDirectoryService {
    private PubSubService pubSubService;
    private PasswordEncryptionService passwordEncryptionService;

    private NativeFS fs;
    private InMemoryCache3 cache;

    /**
     * Event queued by saveNodesDirectory after each write; listeners tell it apart by the fixed
     * NAME string.
     */
    public class NodesDirectoryUpdated extends BackendEvent {
        public static final String NAME = "nodes-directory-updated";
        @Override
        public String getName() {
            return NAME;
        }
    }

    @Autowired
    public NodesDirectoryService(PubSubService pubSubService, PasswordEncryptionService passwordEncryptionService) throws IOException {
        this.pubSubService = pubSubService;
        this.passwordEncryptionService = passwordEncryptionService;
        // The filesystem is rooted at <base folder>/run, and the cache wraps this same instance,
        // so the cache and saveNodesDirectory work on the same file.
        fs = NativeFS.from(new File(DKUApp.getBaseFolderF(), "run")).atomicWrite(true).build();
        cache = new InMemoryCache3(fs);
    }

    /**
     * Path is relative to the fs root, so the file lives at <base
     * folder>/run/nodes-directory.json.
     */
    private final RelFile file = RelFile.fromPath("nodes-directory.json");

    /**
     * Checks for the file before reading, so a directory that was never saved reads as a new empty
     * NodesDirectory.
     */
    private NodesDirectory get(boolean unsafe) throws IOException {
        logger.info("Full path to nodes directory: " + fs.getRoot().getAbsolutePath() + "/" + file);
        if (!cache.exists(file)) {
            logger.info("Nodes directory was not found");
            return new NodesDirectory();
        }
        // The unsafe flag only picks which cache read is used.
        return unsafe ? cache.readObjectUnsafe(file, NodesDirectory.class): cache.readObject(file, NodesDirectory.class);
    }

    public NodesDirectory getNodesDirectory_AutoTXN() {
        try {
            return get(false);
        } catch (IOException e) {
            // Wraps the checked IOException so callers of this method need no throws clause.
            throw new RuntimeException("Failed reading nodes directory", e);
        }
    }

    /**
     * Looks up this node's id in the directory read through the unsafe cache path; a blank node id
     * or an id absent from the directory gives an IllegalArgumentException.
     */
    public NodesDirectory.NodeRef getCurrentNodeUnsafe_AutoTXN() {
        NodesDirectory nd = getNodesDirectoryUnsafe_AutoTXN();
        String nodeId = DKUApp.getNodeId();

        if (StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("Current node does not have a nodeid, can't look it up in the nodes directory");
        }

        return nd.getById(nodeId).orElseThrow(() -> new IllegalArgumentException("Current node id not found in directory"));
    }

    public NodesDirectory getNodesDirectoryUnsafe_AutoTXN() {
        try {
            return get(true);
        } catch (IOException e) {
            throw new RuntimeException("Failed reading nodes directory", e);
        }
    }

    /**
     * The order matters: fields are encrypted on the caller's object before it is written, and the
     * cache entry is dropped before the write so the next read loads the new file instead of the
     * old cached object. The event goes out only after the transaction, not at the moment of the
     * write.
     */
    public void saveNodesDirectory(NodesDirectory newDirectory) throws IOException {
        newDirectory.encryptFields(this.passwordEncryptionService);
        cache.invalidate(file);
        fs.writeObject(file.toString(), newDirectory);
        pubSubService.publishAfterTransaction(new NodesDirectoryUpdated());
    }

    private static DKULogger logger = DKULogger.getLogger("dku.nodesdirectory");
}
