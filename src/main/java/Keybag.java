import com.dd.plist.NSData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

// The iTunes backup keybag (BackupKeyBag of Manifest.plist): class keys unwrapped with the backup password.
public class Keybag {
	public static class InvalidPasswordException extends Exception {
		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	private byte[] uuid;
	private final HashMap<Integer, byte[]> classKeys = new HashMap<Integer, byte[]>();

	public Keybag(NSData backupKeyBag, String password) throws InvalidPasswordException {
		// attributes come before the second UUID, each later UUID starts a class entry
		HashMap<String, byte[]> attrs = new HashMap<String, byte[]>(), entry = attrs;
		ArrayList<HashMap<String, byte[]>> classes = new ArrayList<HashMap<String, byte[]>>();
		for (Object[] tv : parse(backupKeyBag.bytes())) {
			if (tv[0].equals("UUID")) {
				if (uuid == null)
					uuid = (byte[]) tv[1];
				else
					classes.add(entry = new HashMap<String, byte[]>());
			}
			entry.put((String) tv[0], (byte[]) tv[1]);
		}
		byte[] passcodeKey;
		try {
			byte[] pw = password.getBytes(StandardCharsets.UTF_8);
			if (attrs.containsKey("DPSL") && attrs.containsKey("DPIC"))
				pw = pbkdf2("HmacSHA256", pw, attrs.get("DPSL"), toInt(attrs.get("DPIC")));
			passcodeKey = pbkdf2("HmacSHA1", pw, attrs.get("SALT"), toInt(attrs.get("ITER")));
		} catch (GeneralSecurityException e) {
			throw new InvalidPasswordException(e.toString());
		}
		for (HashMap<String, byte[]> c : classes) {
			int wrap = toInt(c.get("WRAP"));
			if ((wrap & 2) == 0)
				continue;
			byte[] key = unwrap(passcodeKey, c.get("WPKY"));
			// WRAP 1 needs the device key and KTYP 1 is Curve25519: neither is usable off the device
			if (wrap == 2 && toInt(c.get("KTYP")) == 0)
				classKeys.put(toInt(c.get("CLAS")), key);
		}
	}

	public byte[] unwrapKeyForClass(int protectionClass, byte[] wrappedKey) throws InvalidPasswordException {
		byte[] classKey = classKeys.get(protectionClass);
		if (classKey == null)
			throw new InvalidPasswordException("no key for protection class " + protectionClass);
		return unwrap(classKey, wrappedKey);
	}

	public ImmutablePair<byte[], byte[]> AESWrap(int protectionClass) {
		byte[] classKey = classKeys.get(protectionClass);
		if (classKey == null)
			return null;
		try {
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.WRAP_MODE, new SecretKeySpec(classKey, "AES"));
			return new ImmutablePair<byte[], byte[]>(c.wrap(new SecretKeySpec(key, "AES")), key);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean dataHasSameUUID(NSData otherKeybagBlob) {
		for (Object[] tv : parse(otherKeybagBlob.bytes()))
			if (tv[0].equals("UUID"))
				return Arrays.equals(uuid, (byte[]) tv[1]);
		return false;
	}

	public static boolean canCheckCryptoKeysWithoutSettings() {
		try {
			return Cipher.getMaxAllowedKeyLength("AES") >= 256;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	public static InputStream AESDecrypt(byte[] key, File encrypted) throws IOException {
		return aesStream(Cipher.DECRYPT_MODE, key, encrypted);
	}

	public static void AESDecrypt(byte[] key, File encrypted, File plainOut) throws IOException {
		FileUtils.copyInputStreamToFile(aesStream(Cipher.DECRYPT_MODE, key, encrypted), plainOut);
	}

	public static void AESEncrypt(byte[] key, File plainIn, File encryptedOut) throws IOException {
		FileUtils.copyInputStreamToFile(aesStream(Cipher.ENCRYPT_MODE, key, plainIn), encryptedOut);
	}

	// AES-256-CBC, zero IV, PKCS#7 padding, as iTunes stores backup files
	private static InputStream aesStream(int mode, byte[] key, File f) throws IOException {
		Cipher c;
		try {
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return new CipherInputStream(new BufferedInputStream(new FileInputStream(f)), c);
	}

	// RFC 3394; an integrity failure means the wrong password (or key)
	private static byte[] unwrap(byte[] kek, byte[] wrapped) throws InvalidPasswordException {
		try {
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new InvalidPasswordException(e.toString());
		}
	}

	// PBKDF2 with a 32-byte result; takes a binary password (the iOS 10.2+ second round needs that)
	private static byte[] pbkdf2(String hmac, byte[] password, byte[] salt, int iter) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(hmac);
		mac.init(new SecretKeySpec(password, hmac));
		byte[] out = new byte[32];
		for (int block = 1, pos = 0; pos < out.length; block++) {
			mac.update(salt);
			byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array()), t = u.clone();
			for (int i = 1; i < iter; i++) {
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++)
					t[j] ^= u[j];
			}
			System.arraycopy(t, 0, out, pos, Math.min(t.length, out.length - pos));
			pos += t.length;
		}
		return out;
	}

	// TLV entries: 4-byte ASCII tag, big-endian u32 length, value
	private static ArrayList<Object[]> parse(byte[] blob) {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		ByteBuffer bb = ByteBuffer.wrap(blob);
		while (bb.remaining() >= 8) {
			byte[] tag = new byte[4], value;
			bb.get(tag);
			bb.get(value = new byte[bb.getInt()]);
			list.add(new Object[] { new String(tag, StandardCharsets.US_ASCII), value });
		}
		return list;
	}

	private static int toInt(byte[] value) {
		return value == null ? 0 : new java.math.BigInteger(1, value).intValue();
	}
}
