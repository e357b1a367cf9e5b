/*
 * Listens to a fingerprint result's walk and turns it into one FileProperty per input property
 * name. Calls arrive as startProperty, then for each root startRoot, nested enterDirectory,
 * visitFile and leaveDirectory calls, and endRoot, and finally endProperty. The current* fields
 * carry state between those calls. With file capture off, only the property's fingerprint and
 * strategy are kept, and its root list stays empty.
 */
package com.torronix.maven.scan.extension.goalinputs;

import com.torronix.maven.common.internal.goal.fingerprint.FingerprintResult;
import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;
import com.torronix.scan.eventmodel.goal.MvnGoalInputsFilePropertyRootChild_1_0;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Transform the file visits in {@link com.torronix.maven.common.internal.goal.fingerprint.FingerprintResult#visit(com.torronix.maven.common.internal.goal.fingerprint.FingerprintResult.FingerprintListener)}
 * into {@link FileProperty} properties per goal input property.
 */
final class FilePropertyVisitor implements FingerprintResult.FingerprintListener {

    /**
     * A TreeMap, so callers reading its keys and values get them sorted by property name.
     */
    final Map<String, FileProperty> fileProperties = new TreeMap<>();

    private final FileRefFactory fileRefFactory;
    private final boolean captureFileHashes;

    private String currentPropertyName;
    private byte[] currentFingerprint;
    private String currentStrategy;

    private MvnFileRef_1_0 currentRoot;
    private List<FilePropertyRoot> currentRoots;
    private byte[] currentRootHash;
    private List<MvnGoalInputsFilePropertyRootChild_1_0> currentChildren;

    /**
     * Holds the parent indexes of the enclosing directories below the root, used as a stack
     * through add and pollLast.
     */
    private final Deque<Integer> childIndexStack = new ArrayDeque<>();
    private Integer currentParentIndex;

    FilePropertyVisitor(FileRefFactory fileRefFactory, boolean captureFileHashes) {
        this.fileRefFactory = fileRefFactory;
        this.captureFileHashes = captureFileHashes;
    }

    @Override
    public void startProperty(String propertyName, byte[] fingerprint, String fingerprintingStrategyKey) {
        this.currentPropertyName = propertyName;
        this.currentFingerprint = fingerprint;
        this.currentStrategy = fingerprintingStrategyKey;
        this.currentRoots = new ArrayList<>();
    }

    @SuppressFBWarnings
    @Override
    public void startRoot(String absolutePathPrefix, String relativePathPrefix) {
        if (captureFileHashes) {
            currentRoot = (MvnFileRef_1_0) fileRefFactory.create(new File(absolutePathPrefix));
        }
    }

    @Override
    public void enterDirectory(String relativePath, String relativePathPrefix) {
        if (captureFileHashes) {
            // The first directory of a root is the root itself: it only opens the child list and
            // is not added as a child.
            if (currentChildren == null) {
                currentChildren = new ArrayList<>();
            } else {
                int index = addChild(relativePathPrefix, null);

                // Trace: entering the root opens the list. Entering a gives index 0 with a null
                // parent, file x gives 1 with parent 0, and b gives 2 with parent 0 and pushes 0.
                // Leaving b pops 0, and leaving a finds the stack empty and restores null.
                if (currentParentIndex != null) {
                    childIndexStack.add(currentParentIndex);
                }
                currentParentIndex = index;
            }
        }
    }

    @Override
    public void visitFile(String absolutePath, String relativePath, String relativePathPrefix, byte[] fingerprint) {
        if (captureFileHashes) {
            // A file seen with no open child list is the root itself, so its fingerprint becomes
            // the root hash.
            if (currentChildren == null) {
                currentRootHash = fingerprint;
            } else {
                addChild(relativePathPrefix, fingerprint);
            }
        }
    }

    @Override
    public void leaveDirectory() {
        if (captureFileHashes && currentChildren != null) {
            currentParentIndex = childIndexStack.pollLast();
        }
    }

    @Override
    public void endRoot() {
        if (captureFileHashes) {
            currentRoots.add(new FilePropertyRoot(currentRoot, currentRootHash, currentChildren));
            // Cleared so that the next root starts with no children and no root hash.
            currentChildren = null;
            currentRootHash = null;
        }
    }

    @Override
    public void endProperty() {
        fileProperties.put(currentPropertyName, new FileProperty(currentFingerprint, currentStrategy, currentRoots));
    }

    private int addChild(String relativePathPrefix, byte[] rootHash) {
        // The returned index is the child's position in the list, which later entries use as their
        // parent reference.
        int index = currentChildren.size();
        currentChildren.add(new MvnGoalInputsFilePropertyRootChild_1_0(
            relativePathPrefix,
            rootHash,
            currentParentIndex
        ));
        return index;
    }
}
