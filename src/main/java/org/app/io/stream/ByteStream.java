/*
 * Abstract base for streams that read into and write from a byte-array range given by offset and
 * length.
 */
package org.app.io.stream;

/**
 * 字节流：按偏移读写
 */
public abstract class ByteStream {
    public abstract int read(byte[] data, int offset, int length);

    public abstract void write(byte[] data, int offset, int length);
}
