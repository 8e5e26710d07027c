import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WhatsAppRecoveryTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void home() {
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
	}

	@Test
	public void deletedMessageShownCutInTrialLiveOneNot() throws Exception {
		// secure_delete is off so the deleted row's bytes stay in the file for recovery to find.
		File chat = TestBackups.sqlite(tmp.getRoot(), "ChatStorage.sqlite", "PRAGMA secure_delete=OFF",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZISFROMME INTEGER, ZMESSAGEDATE TIMESTAMP,"
				+ " ZFROMJID VARCHAR, ZPUSHNAME VARCHAR, ZSTANZAID VARCHAR, ZTEXT VARCHAR, ZTOJID VARCHAR)",
				"INSERT INTO ZWAMESSAGE VALUES (1, 9, 1, 0, 430000000, '15550001111@s.whatsapp.net', NULL, '1438000000-11', 'Meet me at the station', NULL)",
				"INSERT INTO ZWAMESSAGE VALUES (2, 9, 1, 0, 430000100, '15550003333@s.whatsapp.net', NULL, '1438000100-12', 'Still here', NULL)",
				"DELETE FROM ZWAMESSAGE WHERE Z_PK=1");
		TestBackups b = new TestBackups(TestBackups.backupRoot(tmp.getRoot()), "wa", "0123456789abcdef0123456789abcdef01234567",
				"Phone", "8.1", TestBackups.date(2015, 3, 1));
		MBDB.Record r = b.add("AppDomain-net.whatsapp.WhatsApp", "Documents/ChatStorage.sqlite", chat);

		WhatsAppRecoverySummary s = new WhatsAppRecoverySummary(b.records, b.dir, r);
		String html = new String(Files.readAllBytes(s.getHTMLForSummary(null, true, b.dir, null).toPath()), "UTF-8");
		assertTrue(html.contains("Possible incoming message data from: 15550001111@s.whatsapp.net"));
		// In trial a recovered row shows only the first five characters, here of its stanza id
		// 1438000000-11, not its text.
		assertTrue(html.contains(">14380...please register and activate to see this message text!"));
		assertFalse(html.contains("the station"));
		// The live message is not reported as recovered.
		assertFalse(html.contains("15550003333"));
	}
}
