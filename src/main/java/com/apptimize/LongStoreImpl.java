/*
 * Reads a stored string back as a Long value.
 */
package com.apptimize;

final class LongStoreImpl implements Serializer<Long> {
    @Override
    public Long parse(String content) {
        // Throws NumberFormatException for null or for text that is not a decimal long.
        return Long.valueOf(content);
    }
}
