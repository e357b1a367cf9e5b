/*
 * Maps keys to long ids taken from a hash of each key, keeping every handed-out id distinct. If a
 * hash is already in use, the next free value above it is used. The key map, used-id set and
 * collision counters are plain collections, and one digest is reused for every hash, so callers
 * must synchronize access.
 */
package com.torronix.hashing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class HashIdMapper<T> implements IdMapper<T> {

    public static <T> IdMapper<T> create(Hasher<T> hasher) {
        return new HashIdMapper<>(hasher);
    }

    private final Set<Long> usedIds;
    private final Map<T, Long> idsByKey;
    private final Map<Long, Long> collisionCounters;
    private final HashDigest digester;
    private final Hasher<T> hashing;

    private HashIdMapper(Hasher<T> hashing) {
        this.usedIds = new HashSet<>();
        this.idsByKey = new HashMap<>();
        this.collisionCounters = new HashMap<>();
        this.digester = new HashDigest();
        this.hashing = hashing;
    }

    @Override
    public long assign(T input) {
        // compute stores the new id under the key. A key that already holds an id makes this throw
        // instead.
        return idsByKey.compute(input, this::assignIfUnassigned);
    }

    private Long assignIfUnassigned(T input, Long prevId) {
        if (prevId == null) {
            return computeNewId(input);
        } else {
            throw new IllegalStateException(String.format("Overlapping ID assignment for '%s' (prev: '%s').", input, prevId));
        }
    }

    private Long computeNewId(T value) {
        final long hash = hashOf(value);
        Long hashObj = hash;
        if (usedIds.add(hashObj)) {
            return hashObj;
        } else {
            // On a collision, probe upwards (wrapping around) from the last id handed out for this hash.
            hashObj = collisionCounters.compute(hashObj, (k, v) -> {
                // Example: if hash 5 is taken, the first collision yields 6. The counter then
                // remembers 6, so the next collision on hash 5 tries 7.
                long l = (v == null) ? hash : v;
                Long candidateId;
                do {
                    l = (l == Long.MAX_VALUE) ? Long.MIN_VALUE : (l + 1);
                    candidateId = l;
                } while (!usedIds.add(candidateId));
                return candidateId;
            });
        }
        return hashObj;
    }

    @Override
    public long getOrAssign(T input) {
        // Returns the stored id if there is one. Otherwise it hashes the key and stores a new id,
        // so unlike assign it never throws for a known key.
        return idsByKey.computeIfAbsent(input, this::computeNewId);
    }

    @Override
    public long get(T input) {
        final Long id = idsByKey.get(input);
        if (id == null) {
            throw new IllegalStateException(String.format("Attempt to retrieve ID for '%s' without previously assigning ID.", input));
        }
        return id;
    }

    @Override
    public long release(T input) {
        // Only the key mapping is removed; the id stays in the used set, so a released id is not
        // handed out again.
        final Long id = idsByKey.remove(input);
        if (id == null) {
            throw new IllegalStateException(String.format("Attempt to dispose ID for '%s' without previously assigning ID.", input));
        }
        return id;
    }

    private long hashOf(T value) {
        hashing.hash(value, digester);
        long hash = digester.getValue();
        // The reset lets the next key hash from an empty digest state.
        digester.reset();
        return hash;
    }
}
