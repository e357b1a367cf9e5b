/*
 * Takes typed values one at a time and feeds them into a running hash; each implementation picks
 * the byte encoding for every type.
 */
package com.torronix.scan.plugin.internal.hashing;

import java.util.List;

public interface HashSink  {

    void putString(String value);

    void putBytes(byte[] value);

    void putByteArrays(List<byte[]> value);

    void putEnum(Enum<?> value);

    void putStrings(List<String> value);

    void putInteger(Integer value);

    void putInt(int value);

    void putLong(long value);

    void putLongs(List<Long> values);

}
