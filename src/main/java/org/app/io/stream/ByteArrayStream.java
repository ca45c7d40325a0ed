/*
 * Keeps bytes in memory: writes go into one ByteBuffer, and reads copy them back out from a
 * separate read position.
 */
package org.app.io.stream;

import org.app.io.ByteBuffer;

public class ByteArrayStream extends ByteStream {
	/**
	 * Only moves forward, by the count each read returns.
	 */
	private int readPos;
	private ByteBuffer buffer;
	
	public ByteArrayStream(int size) {
		buffer = new ByteBuffer(size);
	}
	
	@Override
	public int read(byte[] _data, int _offset, int _length) {
		byte[] data = buffer.array();
		int length = _length;
		// Never read past the data written so far
		if (length > buffer.limit()-readPos)
			length = buffer.limit()-readPos;
		if (length>0) {
			System.arraycopy(data, readPos, _data, _offset, length);
			readPos+=length;
		}
		// When nothing is left to read, this returns 0 rather than -1; for example, with limit 10
		// and readPos 10, length becomes 0.
		return length;
	}

	@Override
	public void write(byte[] _data, int _offset, int _length) {
		buffer.write(_data, _offset, _length);
	}
	
	public int size() {
		return buffer.size();
	}

}
