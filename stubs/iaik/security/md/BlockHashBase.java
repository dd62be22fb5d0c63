/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. A message digest working on blocks: it buffers input
 * and hands each full block to the subclass.
 */
package iaik.security.md;

import java.security.MessageDigest;

abstract class BlockHashBase extends MessageDigest implements Cloneable {

	/** 0x80 and zeros: the padding of the SHA family. */
	static final byte[] PADDING = new byte[128];
	static {
		PADDING[0] = (byte) 0x80;
	}
	final byte[] padding = PADDING;

	final byte[] buffer;
	/** Bytes fed so far, padding included. */
	long byteCount;
	final int digestLength;

	BlockHashBase(String algorithm, int digestLength, int blockLength) {
		super(algorithm);
		this.digestLength = digestLength;
		this.buffer = new byte[blockLength];
	}

	/** Hashes one block; by default through processBlock. */
	void transform(byte[] block, int offset) {
		processBlock(block, offset);
	}

	void processBlock(byte[] block, int offset) {
		throw new UnsupportedOperationException("No block function");
	}

	/** Pads, writes the digest and resets. */
	abstract void finish(byte[] out, int offset);

	protected void engineUpdate(byte input) {
		engineUpdate(new byte[] { input }, 0, 1);
	}

	protected void engineUpdate(byte[] input, int offset, int length) {
		while (length > 0) {
			int position = (int) (byteCount % buffer.length);
			int count = Math.min(length, buffer.length - position);
			System.arraycopy(input, offset, buffer, position, count);
			byteCount += count;
			offset += count;
			length -= count;
			if (position + count == buffer.length) {
				transform(buffer, 0);
			}
		}
	}

	protected byte[] engineDigest() {
		byte[] out = new byte[digestLength];
		finish(out, 0);
		return out;
	}

	protected int engineGetDigestLength() {
		return digestLength;
	}
}
