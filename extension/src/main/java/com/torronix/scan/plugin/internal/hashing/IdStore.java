package com.torronix.scan.plugin.internal.hashing;

import java.util.Map;

public interface IdStore<T>  {

    //Assigns a unique ID to the provided object.
    //Fails if the provided object is already associated with an ID.
    long assignId(T value);

    //Ensures a unique ID is assigned. No-op if an ID has already been assigned.
    long ensureId(T value);

    //Ensures a unique ID is assigned and indicates whether a new ID was allocated or not.
    IdAssignment assignIdTracked(T value);

    //Returns the existing ID for the provided object.
    //Fails if the provided object is not associated with an ID.
    long getId(T value);

    //Returns and disposes of the existing ID for the provided object.
    //Fails if the provided object is not associated with an ID.
    long disposeId(T value);

    //Gets all Ids
    Map<T, Long> getIds();

    /**
     * Result of assignIdTracked; assigned false means the value already had this ID before the
     * call.
     */
    public final static class IdAssignment {
        public final long id;
        public final boolean assigned;

        IdAssignment(long id, boolean assigned) {
            this.id = id;
            this.assigned = assigned;
        }
    }

}
