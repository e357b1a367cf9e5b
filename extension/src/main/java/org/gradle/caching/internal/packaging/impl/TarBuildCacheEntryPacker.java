package org.gradle.caching.internal.packaging.impl;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.origin.OriginMetadata;
import org.gradle.caching.internal.origin.OriginMetadataFactory;
import org.gradle.caching.internal.packaging.BuildCacheEntryPacker;
import org.gradle.internal.file.TreeType;
import org.gradle.internal.hash.FileHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.StreamHasher;
import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileMetadata;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshotVisitor;
import org.gradle.internal.snapshot.MissingFileSnapshot;
import org.gradle.internal.snapshot.RegularFileSnapshot;
import org.gradle.internal.snapshot.impl.DirectorySnapshotter;

/**
 * Tar layout: a METADATA entry with the origin, then per tree either "missing-tree-NAME", the file
 * "tree-NAME", or the directory "tree-NAME/" followed by its content below "tree-NAME/". Entries
 * keep their unix mode.
 */
public class TarBuildCacheEntryPacker implements BuildCacheEntryPacker {
    private static final String METADATA = "METADATA";
    private static final String TREE_PREFIX = "tree-";
    private static final String MISSING_TREE_PREFIX = "missing-tree-";

    private final TarPackerFileSystemSupport fileSystemSupport;
    private final FilePermissionAccess filePermissionAccess;
    private final StreamHasher streamHasher;
    private final Interner<String> stringInterner;

    @Inject
    public TarBuildCacheEntryPacker(TarPackerFileSystemSupport fileSystemSupport, FilePermissionAccess filePermissionAccess, StreamHasher streamHasher, Interner<String> stringInterner) {
        this.fileSystemSupport = fileSystemSupport;
        this.filePermissionAccess = filePermissionAccess;
        this.streamHasher = streamHasher;
        this.stringInterner = stringInterner;
    }

    @Override
    public PackResult pack(CacheableEntity entity, Map<String, ? extends FileSystemSnapshot> snapshots, OutputStream output, OriginMetadataFactory.OriginWriter writeOrigin) throws IOException {
        TarOutput tar = new TarOutput(output);
        ByteArrayOutputStream origin = new ByteArrayOutputStream();
        writeOrigin.execute(origin);
        tar.writeBytes(METADATA, 0644, origin.toByteArray());
        long entries = 0;
        for (Tree tree : trees(entity).values()) {
            entries += packTree(tar, tree, snapshots.get(tree.name));
        }
        tar.finish();
        return new PackResult(entries);
    }

    private long packTree(TarOutput tar, Tree tree, FileSystemSnapshot snapshot) throws IOException {
        List<FileSystemLocationSnapshot> locations = new ArrayList<>();
        if (snapshot != null) {
            snapshot.accept(new FileSystemSnapshotVisitor() {
                @Override
                public boolean preVisitDirectory(DirectorySnapshot directory) {
                    locations.add(directory);
                    return true;
                }

                @Override
                public void visitFile(FileSystemLocationSnapshot file) {
                    locations.add(file);
                }

                @Override
                public void postVisitDirectory(DirectorySnapshot directory) {
                }
            });
        }
        String rootPath = tree.root.getAbsolutePath();
        long entries = 0;
        for (FileSystemLocationSnapshot location : locations) {
            String path = location.getAbsolutePath();
            boolean isRoot = path.equals(rootPath);
            if (!isRoot && !path.startsWith(rootPath + File.separator)) {
                continue;
            }
            String entryName = TREE_PREFIX + tree.name + (isRoot ? "" : "/" + path.substring(rootPath.length() + 1).replace(File.separatorChar, '/'));
            File file = new File(path);
            switch (location.getType()) {
                case Directory:
                    if (isRoot && tree.type != TreeType.DIRECTORY) {
                        throw new IllegalStateException(String.format("Expected '%s' to be a file", path));
                    }
                    tar.writeDirectory(entryName + "/", filePermissionAccess.getUnixMode(file), file.lastModified());
                    break;
                case RegularFile:
                    if (isRoot && tree.type != TreeType.FILE) {
                        throw new IllegalStateException(String.format("Expected '%s' to be a directory", path));
                    }
                    tar.writeFile(entryName, filePermissionAccess.getUnixMode(file), file);
                    break;
                default:
                    continue;
            }
            entries++;
        }
        if (entries == 0) {
            tar.writeBytes(MISSING_TREE_PREFIX + tree.name, 0644, new byte[0]);
            entries++;
        }
        return entries;
    }

    @Override
    public UnpackResult unpack(CacheableEntity entity, InputStream input, OriginMetadataFactory.OriginReader readOrigin) throws IOException {
        Map<String, Tree> trees = trees(entity);
        Map<String, HashCode> unpackedHashes = new HashMap<>();
        Map<String, Tree> unpacked = new LinkedHashMap<>();
        Map<String, FileSystemLocationSnapshot> missing = new HashMap<>();
        OriginMetadata originMetadata = null;
        long entries = 0;
        TarInput tar = new TarInput(input);
        TarInput.Entry entry;
        while ((entry = tar.next()) != null) {
            if (entry.name.equals(METADATA)) {
                originMetadata = readOrigin.execute(tar.content());
                continue;
            }
            entries++;
            if (entry.name.startsWith(MISSING_TREE_PREFIX)) {
                Tree tree = tree(trees, entry.name.substring(MISSING_TREE_PREFIX.length()));
                fileSystemSupport.ensureFileIsMissing(tree.root);
                missing.put(tree.name, new MissingFileSnapshot(stringInterner.intern(tree.root.getAbsolutePath()), stringInterner.intern(tree.root.getName())));
                continue;
            }
            if (!entry.name.startsWith(TREE_PREFIX)) {
                throw new IllegalStateException("Cached result format error, unknown entry '" + entry.name + "'.");
            }
            String treeAndPath = entry.name.substring(TREE_PREFIX.length());
            int slash = treeAndPath.indexOf('/');
            Tree tree = tree(trees, slash < 0 ? treeAndPath : treeAndPath.substring(0, slash));
            String relativePath = slash < 0 ? "" : treeAndPath.substring(slash + 1);
            boolean directory = entry.type == TarOutput.DIRECTORY;
            if (relativePath.endsWith("/")) {
                relativePath = relativePath.substring(0, relativePath.length() - 1);
            }
            if (relativePath.isEmpty()) {
                fileSystemSupport.ensureDirectoryForTree(tree.type, tree.root);
                unpacked.put(tree.name, tree);
            }
            File file = relativePath.isEmpty() ? tree.root : new File(tree.root, relativePath.replace('/', File.separatorChar));
            if (!file.toPath().toAbsolutePath().normalize().startsWith(tree.root.toPath().toAbsolutePath().normalize())) {
                throw new IllegalStateException("Cached result format error, entry '" + entry.name + "' is outside its tree.");
            }
            if (directory) {
                Files.createDirectories(file.toPath());
            } else {
                Files.createDirectories(file.getParentFile().toPath());
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    unpackedHashes.put(file.getAbsolutePath(), streamHasher.hashCopy(tar.content(), out));
                }
            }
            filePermissionAccess.chmod(file, entry.mode);
        }
        if (originMetadata == null) {
            throw new IllegalStateException("Cached result format error, no origin metadata was found.");
        }
        Map<String, FileSystemLocationSnapshot> snapshots = new LinkedHashMap<>(missing);
        for (Tree tree : unpacked.values()) {
            snapshots.put(tree.name, snapshot(tree, unpackedHashes));
        }
        return new UnpackResult(originMetadata, entries, snapshots);
    }

    /**
     * Hashes taken while unpacking are reused, so unpacked files are not read again.
     */
    private FileSystemLocationSnapshot snapshot(Tree tree, Map<String, HashCode> unpackedHashes) throws IOException {
        FileHasher hasher = new FileHasher() {
            @Override
            public HashCode hash(File file) {
                HashCode hash = unpackedHashes.get(file.getAbsolutePath());
                if (hash != null) {
                    return hash;
                }
                try (InputStream in = new FileInputStream(file)) {
                    return streamHasher.hash(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public HashCode hash(File file, long length, long lastModified) {
                return hash(file);
            }
        };
        String rootPath = stringInterner.intern(tree.root.getAbsolutePath());
        if (tree.type == TreeType.DIRECTORY) {
            return new DirectorySnapshotter(hasher, stringInterner).snapshot(rootPath, null, new AtomicBoolean());
        }
        BasicFileAttributes attributes = Files.readAttributes(tree.root.toPath(), BasicFileAttributes.class);
        return new RegularFileSnapshot(rootPath, stringInterner.intern(tree.root.getName()), hasher.hash(tree.root), FileMetadata.from(attributes));
    }

    private static Tree tree(Map<String, Tree> trees, String name) {
        Tree tree = trees.get(name);
        if (tree == null) {
            throw new IllegalStateException("Cached result format error, no tree '" + name + "' exists.");
        }
        return tree;
    }

    /**
     * Trees without a root are neither packed nor unpacked.
     */
    private static Map<String, Tree> trees(CacheableEntity entity) {
        Map<String, Tree> trees = new LinkedHashMap<>();
        entity.visitTrees((name, type, root) -> {
            if (root != null) {
                trees.put(name, new Tree(name, type, root));
            }
        });
        return trees;
    }

    private static final class Tree {
        private final String name;
        private final TreeType type;
        private final File root;

        private Tree(String name, TreeType type, File root) {
            this.name = name;
            this.type = type;
            this.root = root;
        }
    }
}
