/*
 * Wraps a classpath resource, named relative to the root, in a data stream for reading byte blocks
 * and integers.
 */
package commanders;

import java.io.DataInputStream;

class ResourceStream {
	DataInputStream stream;
	
	public ResourceStream(String name) {
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("/"+name));
		} catch(Exception ex) {}
	}
	public byte[] readBytes(int length) {
		byte data[] = null;
		System.gc();
		try {
			data = new byte[length];
			stream.readFully(data, 0, length);
		} catch(Exception ex) {
			// Any failure, such as a short stream or a resource that never opened, returns null
			// instead of throwing.
			data = null;
		}
		return data;
	}
	public void close() {
		try {
			stream.close();
			stream = null;
		} catch(Exception ex) {}
	}
	// Reads a big-endian 32-bit integer
	public int readInt() throws Exception {
		byte s[] = new byte[4];
		stream.readFully(s, 0, 4);
		// The masks undo sign extension, so bytes 00 00 01 FF give 511.
		return ((s[0] << 24) & 0xff000000) | ((s[1] << 16) & 0x00ff0000) | ((s[2] << 8) & 0x0000ff00) | (s[3] & 0x000000ff);
	}
}
