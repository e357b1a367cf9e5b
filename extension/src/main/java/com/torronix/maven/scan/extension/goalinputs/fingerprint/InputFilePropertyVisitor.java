/*
 * Collects the file input properties of one fingerprint result into propertiesByName, driven by
 * the result's collect callbacks. Each property starts at visitFingerprint and is stored at
 * visitEnd. When file capture is on, the directory, entry and file callbacks in between build one
 * FilePropertyRoot per root, flattening its children into a list where each child names its parent
 * by list index. With capture off, only the fingerprint and strategy are kept and every property
 * has an empty root list.
 */
package com.torronix.maven.scan.extension.goalinputs.fingerprint;

import com.torronix.maven.common.buildcache.spi.FingerprintResult;
import com.torronix.maven.scan.extension.fileref.FileRefFactory;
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

final class InputFilePropertyVisitor implements FingerprintResult.FingerprintCollector {

    /**
     * A TreeMap keeps properties sorted by name; a repeated name replaces the earlier entry.
     */
    final Map<String, FileFingerprint> propertiesByName = new TreeMap<String, FileFingerprint>();
    private final FileRefFactory fileRefFactory;
    private final boolean captureFileHashes;

    private String currentPropertyName;
    private byte[] currentFingerprint;
    private String currentStrategy;
    private MvnFileRef_1_0 currentFileRef;
    private List<FilePropertyRoot> currentRoots;

    private byte[] currentHash;
    private List<MvnGoalInputsFilePropertyRootChild_1_0> currentChildren;
    /**
     * Keeps outer parent indexes saved while a nested directory becomes the current parent.
     */
    private final Deque<Integer> childStack = new ArrayDeque<Integer>();
    private Integer currentParentIndex;

    InputFilePropertyVisitor(FileRefFactory fileRefFactory, boolean captureFileHashes) {
        this.fileRefFactory = fileRefFactory;
        this.captureFileHashes = captureFileHashes;
    }

    @Override
    public void visitFingerprint(String name, byte[] fingerprint, String fingerprintingStrategyIdentifier) {
        this.currentPropertyName = name;
        this.currentFingerprint = fingerprint;
        this.currentStrategy = fingerprintingStrategyIdentifier;
        this.currentRoots = new ArrayList<FilePropertyRoot>();
    }

    @Override
    @SuppressFBWarnings
    public void visitDirectory(String absolutePath, String name) {
        if (captureFileHashes) {
            this.currentFileRef = (MvnFileRef_1_0) fileRefFactory.create(new File(absolutePath));
        }
    }

    @Override
    public void visitAbsentEntry(String absolutePath, String name) {
        if (captureFileHashes) {
            if (currentChildren == null) {
                // the first entry is the root itself, later ones become parents of nested children
                currentChildren = new ArrayList<MvnGoalInputsFilePropertyRootChild_1_0>();
            } else {
                // A directory child has no hash and becomes the parent of the entries that follow;
                // the previous parent is pushed first. For example, with parent null, adding sub
                // at index 0 pushes nothing and makes 0 the parent, so a following file a is
                // stored at index 1 with parent 0.
                int index = addChild(name, null);
                if (currentParentIndex != null) {
                    childStack.add(currentParentIndex);
                }
                currentParentIndex = index;
            }
        }
    }

    @Override
    public void visitFile(String absolutePath, String normalizedPath, String name, byte[] fingerprint) {
        if (captureFileHashes) {
            if (currentChildren == null) {
                // it's the root file
                currentHash = fingerprint;
            } else {
                // it's a child
                addChild(name, fingerprint);
            }
        }
    }

    @Override
    public void enterDirectory() {
        if (captureFileHashes) {
            if (currentChildren != null) {
                // pollLast gives null once the stack is empty, which places later children back at
                // the root level.
                this.currentParentIndex = childStack.pollLast();
            }
        }
    }

    @Override
    public void leaveDirectory() {
        if (captureFileHashes) {
            currentRoots.add(new FilePropertyRoot(currentFileRef, currentHash, currentChildren));
            // Clearing these makes the first entry of the next root count as that root again.
            currentChildren = null;
            currentHash = null;
        }
    }

    @Override
    public void visitEnd() {
        propertiesByName.put(currentPropertyName, new FileFingerprint(currentFingerprint, currentStrategy, currentRoots));
    }

    private int addChild(String name, byte[] hash) {
        int index = currentChildren.size();
        currentChildren.add(new MvnGoalInputsFilePropertyRootChild_1_0(name, hash, currentParentIndex));
        return index;
    }
}
