import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// Builds iTunes BackupKeyBag blobs (TLV) for tests; the app itself has no keybag builder.
public class TestKeybags {
	// classes 1..4 with random keys, low ITER
	public static byte[] makeKeybag(String password) throws Exception {
		// TreeMap writes the class records in ascending class order.
		Map<Integer, byte[]> keys = new TreeMap<Integer, byte[]>();
		for (int c = 1; c <= 4; c++)
			keys.put(c, random(32));
		// A 20-byte salt and 10 iterations keep the key derivation fast in tests.
		return makeKeybag(password, random(20), 10, keys);
	}

	public static byte[] makeKeybag(String password, byte[] salt, int iter, Map<Integer, byte[]> classKeys) throws Exception {
		// 256 bits gives the 32-byte AES key that wraps each class key.
		byte[] passcodeKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iter, 256)).getEncoded();
		Cipher wrap = Cipher.getInstance("AESWrap");
		wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(passcodeKey, "AES"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, "VERS", 3); tlv(out, "TYPE", 1); tlv(out, "UUID", random(16)); tlv(out, "HMCK", new byte[40]);
		tlv(out, "WRAP", 0); tlv(out, "SALT", salt); tlv(out, "ITER", iter);
		for (Map.Entry<Integer, byte[]> e : classKeys.entrySet()) {
			// Each class record opens with its own UUID, after the header ends with ITER.
			tlv(out, "UUID", random(16)); tlv(out, "CLAS", e.getKey()); tlv(out, "WRAP", 2); tlv(out, "KTYP", 0);
			// AES key wrap adds 8 bytes, so a 32-byte class key becomes a 40-byte WPKY.
			tlv(out, "WPKY", wrap.wrap(new SecretKeySpec(e.getValue(), "AES")));
		}
		return out.toByteArray();
	}

	private static void tlv(ByteArrayOutputStream out, String tag, int value) {
		// Ints go as 4 big-endian bytes, e.g. VERS 3 is "VERS", length 00000004, value 00000003.
		tlv(out, tag, ByteBuffer.allocate(4).putInt(value).array());
	}

	private static void tlv(ByteArrayOutputStream out, String tag, byte[] value) {
		out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
		out.writeBytes(value);
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return b;
	}
}
