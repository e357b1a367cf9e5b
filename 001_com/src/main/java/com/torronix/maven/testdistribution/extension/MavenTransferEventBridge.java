/*
 * Mirrors test distribution file transfers as Maven resolver transfer events, so the transfer
 * listener on the Maven request reports them like artifact transfers. Uploads and secondary
 * uploads become PUT transfers under a fixed server label, and agent downloads become GET
 * transfers named after the agent id. A transfer must start before it progresses or finishes. The
 * start registers a TransferResource under the file path, every later event for that path looks it
 * up to build its TransferEvent, and the finish removes it.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.testdistribution.client.execution.ExecutorInfo;
import com.torronix.enterprise.testdistribution.client.executor.event.FileTransferFinishedEvent;
import com.torronix.enterprise.testdistribution.client.executor.event.FileTransferProgressEvent;
import com.torronix.enterprise.testdistribution.client.executor.event.FileTransferStartedEvent;
import com.torronix.enterprise.testdistribution.client.listener.TestDistributionEventListener;
import com.torronix.maven.common.logging.Logger2;
import com.torronix.maven.common.logging.LoggerFactory2;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.execution.MavenSession;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.transfer.TransferCancelledException;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferListener;
import org.eclipse.aether.transfer.TransferResource;

class MavenTransferEventBridge extends TestDistributionEventListener {

    private static final Logger2 LOG = LoggerFactory2.getLogger(MavenTransferEventBridge.class);
    private static final String GRADLE_ENTERPRISE_NAME = "Gradle Enterprise";

    /**
     * Holds one resource per file, from the start of its transfer until its success.
     */
    private final Map<Path, TransferResource> resourcesByPath = new HashMap<>();
    private final TransferListener transferListener;
    private final RepositorySystemSession repositorySession;
    /**
     * Passed to each start event's getRelativePath to form the resource name.
     */
    private final Path rootDirectory;

    @SuppressFBWarnings(value = "SECPTI", justification = "Reading root dir at user specified location is intentional")
    MavenTransferEventBridge(MavenSession session) {
        this.transferListener = session.getRequest().getTransferListener();
        this.repositorySession = session.getRepositorySession();
        this.rootDirectory = Paths.get(session.getExecutionRootDirectory());
    }

    @Override
    public void onUploadStarted(FileTransferStartedEvent event) {
        beginTransfer(TransferEvent.RequestType.PUT, GRADLE_ENTERPRISE_NAME, event);
    }

    @Override
    public void onUploadProgressed(FileTransferProgressEvent event) {
        // Progress is always reported as PUT, which matches because only the upload callbacks call
        // it; agent downloads report no progress here.
        reportProgress(event);
    }

    @Override
    public void onUploadFinished(FileTransferFinishedEvent event) {
        completeTransfer(TransferEvent.RequestType.PUT, event);
    }

    @Override
    public void onSecondaryUploadStarted(FileTransferStartedEvent event) {
        beginTransfer(TransferEvent.RequestType.PUT, GRADLE_ENTERPRISE_NAME, event);
    }

    @Override
    public void onSecondaryUploadProgressed(FileTransferProgressEvent event) {
        reportProgress(event);
    }

    @Override
    public void onSecondaryUploadFinished(FileTransferFinishedEvent event) {
        completeTransfer(TransferEvent.RequestType.PUT, event);
    }

    @Override
    public void onAgentDownloadStarted(ExecutorInfo executor, FileTransferStartedEvent event) {
        // The label is "agent" followed by the executor id, so an executor with id 7 gives "agent
        // 7".
        beginTransfer(TransferEvent.RequestType.GET, String.format("agent %s", executor.getId()), event);
    }

    @Override
    public void onAgentDownloadFinished(ExecutorInfo executor, FileTransferFinishedEvent event) {
        completeTransfer(TransferEvent.RequestType.GET, event);
    }

    private void beginTransfer(TransferEvent.RequestType requestType, String serverName, FileTransferStartedEvent event) {
        // The resource is stored before any event is built, because building looks it up by path.
        // INITIATED and STARTED carry zero bytes and no length. A TransferCancelledException from
        // the listener is logged at debug and ignored. If INITIATED throws it, STARTED is not
        // sent, but the resource stays registered.
        try {
            resourcesByPath.put(event.getFile(), createResource(serverName, event));
            transferListener.transferInitiated(createTransferEvent(requestType, event.getFile(), 0, null, TransferEvent.EventType.INITIATED));
            transferListener.transferStarted(createTransferEvent(requestType, event.getFile(), 0, null, TransferEvent.EventType.STARTED));
        } catch (TransferCancelledException e) {
            LOG.debug("Ignoring unexpected file transfer cancellation request", e);
        }
    }

    private void reportProgress(FileTransferProgressEvent event) {
        try {
            // Each progress event sets the stored resource's content length to the total, so 512
            // of 2048 bytes reports 512 transferred against a length of 2048.
            transferListener.transferProgressed(createTransferEvent(TransferEvent.RequestType.PUT, event.getFile(), event.getTransferredBytes(), event.getTotalBytes(), TransferEvent.EventType.PROGRESSED));
        } catch (TransferCancelledException e) {
            LOG.debug("Ignoring unexpected file transfer cancellation request", e);
        }
    }

    private void completeTransfer(TransferEvent.RequestType requestType, FileTransferFinishedEvent event) {
        // Success reports the full size as both transferred and total bytes; the entry is removed
        // only after the event is built, because building needs the lookup.
        transferListener.transferSucceeded(createTransferEvent(requestType, event.getFile(), event.getSize(), event.getSize(), TransferEvent.EventType.SUCCEEDED));
        resourcesByPath.remove(event.getFile());
    }

    private TransferEvent createTransferEvent(TransferEvent.RequestType requestType, Path path, long transferredBytes, @Nullable Long totalBytes, TransferEvent.EventType type) {
        // One resource object serves all events of a transfer, so a length set here also holds for
        // later events; a null total keeps the length set earlier.
        TransferResource resource = resourcesByPath.get(path);
        if (totalBytes != null) {
            resource.setContentLength(totalBytes);
        }
        return new TransferEvent.Builder(repositorySession, resource)
            .setRequestType(requestType)
            .setType(type)
            .setTransferredBytes(transferredBytes)
            .build();
    }

    private TransferResource createResource(String serverName, FileTransferStartedEvent event) {
        return newTransferResource(serverName, event.getRelativePath(rootDirectory).toString());
    }

    private static TransferResource newTransferResource(String serverName, String resourceName) {
        // NoSuchMethodError is raised when the loaded resolver library lacks the five-argument
        // constructor, so the catch chooses a constructor at runtime; the fallback drops the
        // server name.
        try {
            // Constructor that takes the repository id
            return new TransferResource(serverName, null, resourceName, null, null);
        } catch (NoSuchMethodError e) {
            // Fallback when the constructor above is not available
            return new TransferResource(null, resourceName, null, null);
        }
    }
}
