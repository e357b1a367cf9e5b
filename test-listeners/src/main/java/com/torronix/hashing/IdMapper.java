/*
 * Contract for giving keys long ids and for looking them up and releasing them.
 */
package com.torronix.hashing;

public interface IdMapper<T> {

    long assign(T input);

    long getOrAssign(T input);

    long get(T input);

    long release(T input);

}
