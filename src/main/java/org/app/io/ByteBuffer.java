/*
 * Collects bytes into a growing array, with limit counting how many have been written.
 */
package org.app.io;

/**
 * 可增长的字节缓冲：limit 为已写入的字节数
 */
public class ByteBuffer {
    private byte[] data;
    private int limit;

    public ByteBuffer(int capacity) {
        data = new byte[Math.max(1, capacity)];
    }

    public void write(byte[] src, int offset, int length) {
        if (limit + length > data.length) {
            // Grows to the larger of double the size and exactly what is needed: with 4 slots, 3
            // used and 10 bytes written, the new array holds 13.
            byte[] grown = new byte[Math.max(data.length * 2, limit + length)];
            System.arraycopy(data, 0, grown, 0, limit);
            data = grown;
        }
        System.arraycopy(src, offset, data, limit, length);
        limit += length;
    }

    public byte[] array() {
        // Returns the backing array itself, usually longer than limit; only the first limit bytes
        // are written, and a later growth replaces it with a new array.
        return data;
    }

    public int limit() {
        return limit;
    }

    public int size() {
        return limit;
    }
}
