/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. The common state and defaults of the block and
 * stream ciphers: name, block size, mode, IV.
 */
package iaik.security.cipher;

import iaik.security.random.SecRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

abstract class BaseCipher {

	/** The mode: 1 ECB, 2 CBC, 5 the chaining of OfbModeCipher; some ciphers keep it in mode_. */
	int mode;
	int mode_;
	/** The IV; some ciphers keep it in iv_. */
	byte[] ivBytes;
	byte[] iv_;
	final int blockSize;
	final String algorithmName;

	BaseCipher(String name, int blockSize) {
		this.algorithmName = name;
		this.blockSize = blockSize;
	}

	String getName() {
		return algorithmName;
	}

	String getAlgorithmName() {
		return algorithmName;
	}

	int getBlockSize() {
		return blockSize;
	}

	/** The key's length in bits. */
	int getKeyLength(Key key) throws InvalidKeyException {
		byte[] encoded = key.getEncoded();
		if (encoded == null) {
			throw new InvalidKeyException("Key has no encoding");
		}
		return encoded.length * 8;
	}

	int getKeySize(Key key) throws InvalidKeyException {
		return getKeyLength(key);
	}

	/** Mode 1 encrypts, 2 decrypts. */
	abstract void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException;

	/** Takes an IV from the parameters and initialises as with the matching spec. */
	void init(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
		AlgorithmParameterSpec spec = null;
		if (params != null) {
			try {
				spec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(e.toString());
			}
		}
		init(mode, key, spec, random);
	}

	abstract void encryptBlock(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException;

	abstract void decryptBlock(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException;

	/** Only ECB (1) by default. */
	boolean setMode(int mode, int padding) {
		this.mode = this.mode_ = mode == 1 ? 1 : 0;
		return mode == 1;
	}

	byte[] engineGetIV() {
		byte[] iv = ivBytes != null ? ivBytes : iv_;
		return iv == null ? null : iv.clone();
	}

	/**
	 * The IV of an IvParameterSpec or RC5ParameterSpec; without one a random IV when encrypting
	 * (mode 1), a refusal when decrypting.
	 */
	byte[] createIv(int mode, AlgorithmParameterSpec params, SecureRandom random, int ivLength) throws InvalidAlgorithmParameterException {
		byte[] iv = null;
		if (params instanceof IvParameterSpec) {
			iv = ((IvParameterSpec) params).getIV();
		} else if (params instanceof RC5ParameterSpec) {
			iv = ((RC5ParameterSpec) params).getIV();
		}
		if (iv == null) {
			if (mode != 1) {
				throw new InvalidAlgorithmParameterException("An IV is needed to decrypt");
			}
			iv = new byte[ivLength];
			(random != null ? random : SecRandom.getDefault()).nextBytes(iv);
		}
		if (iv.length < ivLength) {
			throw new InvalidAlgorithmParameterException("The IV must be " + ivLength + " bytes long");
		}
		return Arrays.copyOf(iv, ivLength);
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(className);
		}
	}
}
