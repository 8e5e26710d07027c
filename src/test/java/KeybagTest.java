import static org.junit.Assert.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dd.plist.NSData;

public class KeybagTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void passwordOpensKeybagAndWrappedKeyDecryptsFile() throws Exception {
		// The é in the password tests how non-ASCII passwords are encoded.
		Keybag kb = new Keybag(new NSData(TestKeybags.makeKeybag("pw\u00e9")), "pw\u00e9");
		byte[] data = TestKeybags.random(1000);
		File plain = tmp.newFile();
		FileUtils.writeByteArrayToFile(plain, data);
		MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/x", null, (short) 3);
		File enc = r.createKeyAndEncrypt(kb, plain);
		// 1000 bytes round up to the next 16-byte block: 63 × 16 = 1008.
		assertEquals(1008, enc.length());
		// createKeyAndEncrypt stores 44 bytes in the record's unknown1.
		assertEquals(44, r.unknown1.length);
		assertArrayEquals(data, IOUtils.toByteArray(EncryptionReader.openEncryptedFileForRead(enc, r, kb)));
		// This keybag holds no key for class 5, so null.
		assertNull(kb.AESWrap(5)); // no key for that class
	}

	@Test(expected = Keybag.InvalidPasswordException.class)
	public void wrongPasswordThrows() throws Exception {
		new Keybag(new NSData(TestKeybags.makeKeybag("right")), "wrong");
	}
}
