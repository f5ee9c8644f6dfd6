/*
 * Runs a two-stage session handshake as an XML command and then holds the negotiated key for AES
 * traffic. create makes a random 128-bit client key at stage 0, whose request sends init_start,
 * and parseResponse reads status, session_id and init_hs from the reply. setKeyStage moves the
 * same object to stage 1, where appendParameters RSA-encrypts the server and client keys together
 * and sends them as key_hs. A zero status then stores the client key, session id and time in
 * static fields. decryptAes and encryptToken use that static key, and isSessionValid treats it as
 * live for 15 minutes.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

import java.math.BigInteger;
import app.random.DigestRandom;
import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Base64;
import util.XmlReader;

public final class SessionInitRequest implements XmlCommand {
	/**
	 * Static, so every instance and the static crypto helpers share it; it is set only after a
	 * successful stage 1 response and cleared on a nonzero status.
	 */
	private static byte[] sessionKey;
	private static String cachedSessionId;
	/**
	 * Time of the last successful stage 1, which isSessionValid measures against.
	 */
	private static long sessionTime;
	private int stage = 0;
	private byte[] randomKey;
	private int status;
	private String sessionId;
	private String serverKeyData;

	public static boolean isSessionValid() {
		if (sessionKey != null && cachedSessionId != null
				&& System.currentTimeMillis() - sessionTime < 900000L) {
			return true;
		}
		return false;
	}


	/**
	 * Phase 0: just start session (send init_start)
	 */
	public static final SessionInitRequest create() {
		SessionInitRequest r = new SessionInitRequest();
		CipherKeyGenerator keyGen;
		(keyGen = new CipherKeyGenerator())
				.init(new KeyGenerationParameters(DigestRandom.getInstance("SHA1PRNG"), 128));
		// This key is sent to the server at stage 1 and becomes sessionKey if that stage succeeds.
		r.randomKey = keyGen.generateKey();

		r.stage = 0;
		return r;
	}

	/**
	 * Phase 1: send init_get_key with the RSA-encrypted key payload
	 */
	public static final SessionInitRequest setKeyStage(SessionInitRequest r) {
		// Must be called on the same instance that parsed the stage 0 reply, because stage 1
		// reuses its sessionId, serverKeyData, randomKey and status.
		r.stage = 1;
		return r;
	}

	public final String getContentType() {
		return "xml_init_session";
	}

	public final int getRequestType() {
		return 0;
	}

	public final boolean isAuthRequired() {
		return false;
	}

	public final String getCommandName() {
		return null;
	}

	public final void appendParameters(StringBuffer buf) {
		switch (this.stage) {
			case 0 : {
				buf.append("command=").append(urlEncode("init_start"));
				return;
			}
			case 1 : {
				buf.append("command=").append(urlEncode("init_get_key"))
						.append("&");
				buf.append("session_id=").append(urlEncode(this.sessionId))
						.append("&");
				try {
					// sb is the same buffer as buf, so the encrypted key is appended directly
					// after "key_hs=".
					StringBuffer sb = buf.append("key_hs=");
					byte[] clientKey = this.randomKey;
					// payload: [server key length][server key][client key length][client key]
					byte[] serverKey;
					byte[] payload;
					(payload = new byte[(serverKey = Base64.decode(this.serverKeyData)).length
							+ clientKey.length + 2])[0] = (byte) serverKey.length;
					System.arraycopy(serverKey, 0, payload, 1, serverKey.length);
					payload[1 + serverKey.length] = (byte) clientKey.length;
					System.arraycopy(clientKey, 0, payload, 2 + serverKey.length,
							clientKey.length);
					// public key blob in SSH format: algorithm name, exponent, modulus
					byte[] keyBlob;
					int exponentLength;
					// The exponent length is read at offset 11, and the exponent starts at 15,
					// right after those four length bytes. The modulus length follows the
					// exponent, and the modulus comes after it.
					byte[] exponentBytes = new byte[exponentLength = readIntAt(
							keyBlob = Base64.decode(System.getProperty("server.publicKey") != null ? System.getProperty("server.publicKey") : "AAAAB3NzaC1yc2EAAAABIwAAAQEAt9KmnfbfQKboyMHD66u3FI15Y2R3QFbVLbH9WXhFJPyOdmANfKy8q+9BtHNgaE17Drot+B4wIwUs9Ruanw2lajI8hMMUbpTmlQ6JkGmNNnpYKUfsuGJEk6tt/Grd+d7EAcV3Lnvl/nnRf+zISr+2aHtnUL75UbSoda32wqsVg1whNmJ8JXJ5gSWBr31giTLTDiDHUCy22aLhjr0jTAnOZ78Bz8h8a6VxlZltDd3sw2V4LyLcHJAsUgRUBNVIcJfT5y5/10ua8ZnQvLs/3Tqk/GLhZ5hgeXRn5ycq3hjIXPL+aTumj+2GexofqnogSlGCrR2D8VT9JM71UppRsfwOmw=="),
							11)];
					System.arraycopy(keyBlob, 15, exponentBytes, 0, exponentLength);
					BigInteger exponent = new BigInteger(exponentBytes);
					int modulusLength;
					byte[] modulusBytes = new byte[modulusLength = readIntAt(keyBlob,
							exponentLength + 15)];
					System.arraycopy(keyBlob, exponentLength + 15 + 4, modulusBytes, 0,
							modulusLength);
					BigInteger modulus = new BigInteger(modulusBytes);
					RSAKeyParameters parameters = new RSAKeyParameters(false, modulus, exponent);
					PKCS1Encoding encoding;
					(encoding = new PKCS1Encoding(new RSAEngine())).init(true, parameters);
					// PKCS1 encryption with a k-byte modulus takes at most k-11 input bytes per
					// block and outputs k bytes. For example, k=256 gives 245 bytes in, so a
					// 50-byte payload has no full block and becomes a single 256-byte block.
					int inputBlockSize = encoding.getInputBlockSize();
					int outputBlockSize = encoding.getOutputBlockSize();
					byte[] encrypted = new byte[(payload.length / inputBlockSize + 1)
							* outputBlockSize];
					int i;
					for (i = 0; i < payload.length / inputBlockSize; i++) {
						System.arraycopy(encoding.processBlock(payload, i * inputBlockSize,
								inputBlockSize), 0, encrypted, i * outputBlockSize,
								outputBlockSize);
					}
					// Any remainder shorter than one input block is encrypted as a final block.
					if ((payload.length % inputBlockSize) > 0) {
						System.arraycopy(encoding.processBlock(payload, i * inputBlockSize,
								payload.length % inputBlockSize), 0, encrypted,
								i * outputBlockSize, outputBlockSize);
					}
					final java.lang.String encodedKey = new String(
							Base64.encode(encrypted));
					final java.lang.String escapedKey = urlEncode(encodedKey);
					sb.append(escapedKey).append("&");

				} catch (Exception e) {
					e.printStackTrace();
				}
				// key_v is appended at stage 1 whether or not key_hs was built.
				buf.append("key_v=").append(urlEncode("2"));
				break;
			}
		}
	}

	private static final String urlEncode(String text) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char c;
			if ((((c = text.charAt(i)) >= 'a' && c <= 'z')
					|| (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
					|| c == '-') {
				sb.append(c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				String x = Integer.toHexString(c);
				if (c > '\u007f') {
					while (x.length() < 4) {
						x = "0" + x;
					}
					sb.append("\\u");
				} else {
					while (x.length() < 2) {
						x = "0" + x;
					}
					sb.append('%');
				}
				sb.append(x);
			}
		}
		return sb.toString();
	}

	/**
	 * At stage 0 it scans the whole document for a response element and takes status, session_id
	 * and init_hs from it. At stage 1 it reads nothing and relies on the status kept from stage 0.
	 */
	public final void parseResponse(util.XmlReader ds) {
		try {
			if (this.stage == 0) {
				while (ds.getEventType() != XmlReader.END_DOCUMENT) {
					if (ds.getEventType() == XmlReader.START_TAG
							&& "response".equals(ds.getName())) {
						while (ds.getEventType() != XmlReader.END_TAG
								|| !"response".equals(ds.getName())) {
							if (ds.getEventType() == XmlReader.START_TAG
									&& "status".equals(ds.getName())) {
								this.status = Integer
										.parseInt(ds.nextText());
							} else if (ds.getEventType() == XmlReader.START_TAG
									&& "session_id".equals(ds
											.getName())) {
								this.sessionId = ds.nextText();
							} else if (ds.getEventType() == XmlReader.START_TAG
									&& "init_hs"
									.equals(ds
											.getName())) {
								this.serverKeyData = ds.nextText();
							}
							ds.next();
						}
					}
					ds.next();
				}
			}
			// A nonzero status clears the shared key and session id before failing, so
			// isSessionValid then returns false.
			if (this.status != 0) {
				SessionInitRequest.sessionKey = null;
				SessionInitRequest.cachedSessionId = null;
				throw new Exception();
			}
			// A successful stage 0 stores nothing; only stage 1 commits the key, id and time.
			if (this.stage != 1) {
				return;
			}
			SessionInitRequest.sessionKey = this.randomKey;
			SessionInitRequest.cachedSessionId = this.sessionId;
			SessionInitRequest.sessionTime = System.currentTimeMillis();
		} catch (Throwable t) {
			// Rethrows the original throwable unchanged, so callers see it even though no checked
			// exception is declared.
			throw sneakyThrow(t);
		}
	}

	public final String getTargetUrl() {
		return null;
	}

	public final int getPriority() {
		return 1;
	}

	public final int getStatus() {
		return this.status;
	}

	/**
	 * Takes Base64 text bytes and decrypts them with AES-CBC under the stored session key and the
	 * same fixed IV as encryptToken. It needs a completed handshake.
	 */
	public static byte[] decryptAes(final byte[] encData)
			throws InvalidCipherTextException {
		final byte[] data = Base64.decode(encData);
		final KeyParameter keyParameter = new KeyParameter(
				SessionInitRequest.sessionKey);
		PaddedBufferedBlockCipher cipher;
		(cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
				new AESEngine()))).init(
				false,
				new ParametersWithIV(keyParameter, new byte[]{0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
		final byte[] out = new byte[cipher.getOutputSize(data.length)];
		final int len = cipher.processBytes(data, 0, data.length, out, 0);
		// getOutputSize can be larger than the real output, so the result is trimmed to the bytes
		// processed plus those from doFinal.
		final byte[] outT = new byte[len + cipher.doFinal(out, len)];
		System.arraycopy(out, 0, outT, 0, outT.length);
		return outT;
	}

	public static String encryptToken(final String plain)
			throws UnsupportedEncodingException, InvalidCipherTextException {
		final byte[] plainBytes = plain.getBytes(util.AppUtils.getEncoding());
		final KeyParameter keyParameter = new KeyParameter(
				SessionInitRequest.sessionKey);
		PaddedBufferedBlockCipher cipher;
		(cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
				new AESEngine()))).init(
				true,
				new ParametersWithIV(keyParameter, new byte[]{0, 0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
		final byte[] out = new byte[cipher.getOutputSize(plainBytes.length)];
		final int len = cipher.processBytes(plainBytes, 0, plainBytes.length, out, 0);
		final byte[] outT = new byte[len + cipher.doFinal(out, len)];
		System.arraycopy(out, 0, outT, 0, outT.length);
		// The result is "v3.demo-", the session id, a newline, then the Base64 ciphertext; for
		// session id "abc" it starts "v3.demo-abc\n".
		final java.lang.String prefix = "v3.demo-";
		final java.lang.String sessionIdValue = SessionInitRequest.cachedSessionId;
		final java.lang.StringBuffer header = new StringBuffer(prefix).append(sessionIdValue)
				.append("\n");
		final java.lang.String encoded = new String(Base64.encode(outT));
		return header.append(encoded).toString();
	}

	/**
	 * Reads four bytes big-endian; for example, bytes 00 00 01 01 give 257.
	 */
	private static int readIntAt(byte[] data, int i) {
		int value = 0;
		value |= (data[i] & 255) << 24;
		value |= (data[i + 1] & 255) << 16;
		value |= (data[i + 2] & 255) << 8;
		value |= data[i + 3] & 255;
		return value;
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
