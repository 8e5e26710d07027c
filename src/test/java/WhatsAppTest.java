import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** WHATSAPP (Decipher WhatsApp), started from Main on a backup whose WhatsApp has no Contacts.sqlite. */
public class WhatsAppTest extends TestScavengerApp {
	static final String WA = "AppDomain-net.whatsapp.WhatsApp";
	static File groupIcon;

	@BeforeClass
	public static void startWithABackup() throws Exception {
		File root = setUp("WHATSAPP");
		File data = Files.createTempDirectory("data").toFile();
		TestBackups b = new TestBackups(root, "WA", "6666666666666666666666666666666666666666", "Chat Phone", "8.1", TestBackups.date(2014, 5, 1));
		b.add(WA, "Documents/ChatStorage.sqlite", TestBackups.sqlite(data, "ChatStorage.sqlite",
				"CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID TEXT, ZPARTNERNAME TEXT, ZGROUPINFO INTEGER, ZLASTMESSAGE INTEGER)",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZISFROMME INTEGER, ZMESSAGEDATE REAL, ZTEXT TEXT, ZGROUPMEMBER INTEGER)",
				"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMESSAGE INTEGER, ZMEDIALOCALPATH TEXT)",
				"CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZCONTACTNAME TEXT, ZMEMBERJID TEXT)",
				"CREATE TABLE ZWAGROUPINFO (Z_PK INTEGER PRIMARY KEY, ZPICTUREPATH TEXT)",
				"INSERT INTO ZWACHATSESSION VALUES (1, '15550101111@s.whatsapp.net', 'Ann Archer', 0, 4)",
				"INSERT INTO ZWACHATSESSION VALUES (2, '15550102222-1400000000@g.us', 'Climbing Club', 1, 5)",
				"INSERT INTO ZWAGROUPINFO VALUES (1, 'Media/Profile/group1')",
				"INSERT INTO ZWAGROUPMEMBER VALUES (1, 'Bea Bell', '15550103333@s.whatsapp.net')",
				"INSERT INTO ZWAMESSAGE VALUES (1, 1, 0, 400000000, 'Hi, lunch today?', NULL)",
				"INSERT INTO ZWAMESSAGE VALUES (2, 1, 1, 400000060, 'Sure, see the place:', NULL)",
				"INSERT INTO ZWAMEDIAITEM VALUES (1, 2, 'Media/15550101111@s.whatsapp.net/a/b/place.jpg')",
				"INSERT INTO ZWAMESSAGE VALUES (3, 1, 0, 400000120, 'Great, at noon', NULL)",
				"INSERT INTO ZWAMESSAGE VALUES (4, 1, 0, 400000180, 'Running late', NULL)",
				"INSERT INTO ZWAMESSAGE VALUES (5, 2, 0, 476884800, 'Climb on Sunday', 1)"));
		// The chat table stores Media/..., while the file lives under Library/Media/ in the
		// backup.
		b.add(WA, "Library/Media/15550101111@s.whatsapp.net/a/b/place.jpg", TestBackups.image("png", 200, 120, 0));
		groupIcon = b.fileFor(WA, "Library/Media/Profile/group1.thumb");
		// The group picture is read from ZPICTUREPATH plus ".thumb".
		b.add(WA, "Library/Media/Profile/group1.thumb", TestBackups.image("png", 200, 120, 0));
		b.write();
		start();
	}

	@Test
	public void chatsAreListedNewestFirstAndShowTheirMessages() throws Exception {
		selectBackup("Chat Phone");
		// The recovery row comes first. Then the chats are ordered by last message: 476884800 for
		// the club is newer than 400000180 for Ann.
		assertEquals(Arrays.asList("Deleted Message Data", "Climbing Club", "Ann Archer"), summaryTitles());
		// the group's row shows its thumbnail
		assertSame(ui(() -> Util.loadImageFromFile(display, groupIcon.getAbsolutePath())), ui(() -> summaries.getItem(1).getImage()));

		selectSummary("Climbing Club");
		String group = page();
		// Apple time 476884800 plus 978307200 gives Unix 1455192000 seconds.
		assertTrue(group, group.contains("Received from Bea Bell - " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(1455192000000L)))
				&& group.contains("Climb on Sunday")); // 11 Feb 2016 in Apple time

		selectSummary("Ann Archer");
		String chat = page();
		assertTrue(chat, chat.contains("Received from Ann Archer") && chat.contains("Hi, lunch today?") && chat.contains("Sent by Me"));
		assertTrue(chat.contains("place.jpg\"><img") && chat.contains("Great, at noon"));
		// trial: the first 3 messages, then the upgrade link
		assertTrue(!chat.contains("Running late") && chat.contains("upgrade://6666666666666666666666666666666666666666"));
		// The count shown is every message in the chat, not just the three shown.
		assertTrue(chat.contains("view all 4 of your messages"));
	}
}
