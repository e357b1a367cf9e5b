/*
 * Gives each value a long ID derived from its content. The Hasher writes the value into one shared
 * MD5 sink, and the digest is folded to a long. That long becomes the ID unless it is already
 * taken, in which case allocateId probes upward for a free one. idsByValue holds the live
 * mappings, while assignedHashes holds every ID ever handed out. assignId, ensureId and
 * assignIdTracked all allocate through allocateId and differ only in how they treat a value that
 * already has an ID.
 */
package com.torronix.scan.plugin.internal.hashing;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class IdAllocator<T> implements IdStore<T> {

    /**
     * Every ID allocated so far, including IDs whose value has been disposed; add returning false
     * signals a collision.
     */
    private final Set<Long> assignedHashes = new HashSet<Long>();
    private final Map<T, Long> idsByValue = new HashMap<T, Long>();
    /**
     * For each hash that collided, the last ID probed out from it, so the next collision on that
     * hash resumes after it instead of rescanning from the hash.
     */
    private final Map<Long, Long> idsByHash = new HashMap<Long, Long>();

    /**
     * Reused for every value; hashOf resets it after each digest so bytes from one value never mix
     * into the next.
     */
    private final Md5HashSink digester = new Md5HashSink();

    private final Hasher<T> hashing;

    public static <T> IdStore<T> of(Hasher<T> hashing) {
        return new IdAllocator<T>(hashing);
    }

    public static <T extends Hashable> IdStore<T> withDefaultHasher() {
        return new IdAllocator<T>(HashableHasher.<T>getInstance());
    }

    private IdAllocator(Hasher<T> hashing) {
        this.hashing = hashing;
    }

    //Assigns a unique ID to the provided object
    @Override
    public long assignId(T value) {
        // compute passes the current ID or null to onValueAssigned, so a value that already has an
        // ID throws instead of being overwritten.
        return idsByValue.compute(value, this::onValueAssigned);
    }

    private Long onValueAssigned(T value, Long id) {
        if (id == null) {
            return allocateId(value);
        } else {
            throw new IllegalStateException(String.format("Overlapping ID assignment for '%s' (prev: '%s').", value, id));
        }
    }

    private Long allocateId(T value) {
        final long hash = hashOf(value);

        Long id = hash;
        if (assignedHashes.add(id)) {
            return id;
        }

        // on a hash collision, probe upwards (wrapping around) for the next free ID
        id = idsByHash.compute(id, (k, v) -> {
            // Starts from the last ID probed for this hash, or from the hash itself; e.g. with IDs
            // 7 and 8 taken and nothing recorded, l starts at 7, tries 8 (taken) then 9, and
            // idsByHash records 7 -> 9, so the next collision on 7 first tries 10.
            long l = v == null ? hash : v;

            Long candidateId;
            do {
                l = l == Long.MAX_VALUE ? Long.MIN_VALUE : l + 1;
                candidateId = l;
            } while (!assignedHashes.add(candidateId));

            return candidateId;
        });

        return id;
    }


    //Ensures a unique ID exists for the provided object
    @Override
    public long ensureId(T value) {
        // Returns the existing ID for a repeat value instead of throwing; only a value with no
        // mapping gets a fresh allocation.
        return idsByValue.computeIfAbsent(value, this::allocateId);
    }

    @Override
    public IdStore.IdAssignment assignIdTracked(T value) {
        // records whether the mapping function was invoked, i.e. whether a new ID was allocated
        final class AllocateOnce implements Function<T, Long> {
            private boolean assigned;

            @Override
            public Long apply(T value) {
                assigned = true;
                return IdAllocator.this.allocateId(value);
            }
        }

        AllocateOnce storeCompute = new AllocateOnce();
        Long id = idsByValue.computeIfAbsent(value, storeCompute);

        // For a value that already had an ID, this carries the old ID with assigned false.
        return new IdStore.IdAssignment(id, storeCompute.assigned);
    }

    @Override
    public long getId(T value) {
        final Long id = idsByValue.get(value);
        if (id == null) {
            throw new IllegalStateException(String.format("Attempt to retrieve ID for '%s' without previously assigning ID.", value));
        }
        return id;
    }

    @Override
    public long disposeId(T value) {
        // Only the value's mapping is removed; the ID stays in assignedHashes, so it is never
        // handed out again.
        final Long id = idsByValue.remove(value);
        if (id == null) {
            throw new IllegalStateException(String.format("Attempt to dispose ID for '%s' without previously assigning ID.", value));
        }
        return id;
    }

    @Override
    public Map<T, Long> getIds() {
        // A read-only view backed by the live map, so it reflects later assignments and disposals.
        return Collections.unmodifiableMap(idsByValue);
    }

    /**
     * Raw Hasher, so one shared instance serves every Hashable type; getInstance casts it to the
     * caller's type.
     */
    private static class HashableHasher<T extends Hashable> implements Hasher {
        private static final Hasher<Hashable> INSTANCE = new HashableHasher<>();

        @SuppressWarnings("unchecked")
        private static <T extends Hashable> Hasher<T> getInstance() {
            return (Hasher<T>) (Hasher) INSTANCE;
        }

        public void hashValue(T value, HashSink sink) {
            value.hashInto(sink);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void hash(Object value, HashSink sink) {
            hashValue((T) (Hashable) value, sink);
        }
    }

    private long hashOf(T value) {
        hashing.hash(value, digester);
        // Folds the MD5 result to a long; the reset leaves the shared sink empty for the next
        // value.
        final long hash = digester.digestValue();
        digester.reset();
        return hash;
    }
}
