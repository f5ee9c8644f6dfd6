/*
 * Adapts Bouncy Castle digest-based generators to the SecureRandom API, using SHA-1 by default or
 * SHA-256 on request. Each instance adds thread-timing seed material to its generator, and every
 * output method draws from nextBytes.
 */
package app.random;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.bouncycastle.crypto.prng.RandomGenerator;
import org.bouncycastle.crypto.prng.ThreadedSeedGenerator;

public class DigestRandom extends java.security.SecureRandom {

	/**
	 * These generators are static, so all instances using the same algorithm share one generator
	 * and each other's seed material.
	 */
	private static final RandomGenerator sha1Generator = new DigestRandomGenerator(new SHA1Digest());
	private static final RandomGenerator sha256Generator = new DigestRandomGenerator(new SHA256Digest());
	private RandomGenerator generator;

	private DigestRandom(RandomGenerator generator) {
		super();
		this.generator = generator;
		// the threads' timing seeds every instance: the clock alone is easily guessed
		generator.addSeedMaterial(new ThreadedSeedGenerator().generateSeed(20, true));
	}

	public DigestRandom() {
		this(sha1Generator);
		setSeed(System.currentTimeMillis());
	}

	public static DigestRandom getInstance(String algorithm) {
		if (algorithm.equals("SHA1PRNG")) {
			return new DigestRandom(sha1Generator);
		}
		if (algorithm.equals("SHA256PRNG")) {
			return new DigestRandom(sha256Generator);
		}
		// Any name other than the two recognised ones falls back to SHA-1 with a clock seed.
		return new DigestRandom();
	}

	public void nextBytes(byte[] buffer) {
		generator.nextBytes(buffer);
	}

	public void setSeed(long seed) {
		// A zero seed is ignored, so the generator state is unchanged.
		if (seed != 0) {
			generator.addSeedMaterial(seed);
		}
	}

	public int nextInt() {
		byte rv[] = new byte[4];
		nextBytes(rv);
		int val = 0;
		// Bytes are combined big-endian: bytes 01 02 03 04 give 0x01020304.
		for (int i = 0; i < 4; i++) {
			val = (val << 8) + (rv[i] & 0xFF);
		}
		return val;
	}

	protected final int nextBits(int bits) {
		// For example, bits = 12 reads 2 bytes, and the mask 0xFFF keeps the low 12 bits.
		int rndLen = (bits + 7) / 8;
		byte rv[] = new byte[rndLen];
		nextBytes(rv);
		int val = 0;
		for (int i = 0; i < rndLen; i++) {
			val = (val << 8) + (rv[i] & 0xFF);
		}
		// a shift by 32 is a no-op in Java, so all 32 bits need a full mask
		int mask = bits >= 32 ? -1 : (1 << bits) - 1;
		return val & mask;
	}
}
