import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TEXTMESSAGE: a made-up iOS 8 backup loaded through BackupLoader into PDB's sms.sqlite, then read back. */
public class TextMessageDataTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File home;
	static PDB pdb;
	static String did, log;
	/**
	 * The backup lists the group's handles the other way round; the stored conversation key has
	 * the phone first.
	 */
	static final String ALICE = "+15550100001", GROUP = "+15550100002|bob@example.com";

	static Date apple(long seconds) {
		// Apple seconds count from Apple's reference date; adding 978307200 moves them to Unix
		// time, e.g. 400000000 becomes 1378307200000 ms.
		return new Date((seconds + 978307200L) * 1000L);
	}

	static void load() throws Exception {
		new BackupLoader(null).loadBackups(pdb);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		home = tmp.newFolder("home");
		// Set before TestBackups.backupRoot and PDB read the home.
		System.setProperty("user.home", home.getAbsolutePath());
		File work = tmp.newFolder("work");
		// The group messages' times are in nanoseconds, e.g. 400000200000000000 is 400000200 s,
		// which a test reads back as apple(400000200).
		TestBackups b = new TestBackups(TestBackups.backupRoot(home), "b1", "udid-1", "Test Phone", "8.1", TestBackups.date(2014, 3, 1));
		// the last message is only in the write-ahead log
		b.addMessages(work, "jpeg bytes".getBytes(), 1, new String[] {ALICE, "Hello there", "400000000", "0", null, "SMS"},
			new String[] {ALICE, "Hi Alice", "400000060", "1", null}, new String[] {ALICE, "\uFFFC", "400000120", "0", "IMG_0001.JPG"},
			new String[] {"bob@example.com|+15550100002", "Group hello", "400000200000000000", "0", null},
			new String[] {"bob@example.com|+15550100002", "Group reply", "400000260000000000", "1", null},
			new String[] {ALICE, "From the log", "479692800", "0", null, "SMS"});
		b.addAddressBook(work, new String[] {"Alice", "Smith", "+1 (555) 010-0001"}, new String[] {"Bob", "Jones", "bob@example.com"});
		b.write();

		// a corrupt local database is moved aside by PDB's constructor
		File appDir = new File(home, "Sample Vendor");
		appDir.mkdirs();
		Files.write(new File(appDir, "sms.sqlite").toPath(), "not a database, just text that is long enough".getBytes());
		pdb = new PDB();
		// the first load shows its log in the loading dialog, as Main does
		Display display = new Display();
		Main.icons = Main.getIcons(display);
		LoadingDialog loading = new LoadingDialog(display);
		loading.show();
		new BackupLoader(loading).loadBackups(pdb);
		while (display.readAndDispatch());
		// Takes the first shell as the loading dialog.
		log = Main.fetchTextFromLoading(display.getShells()[0]).getText();
		display.dispose();
		// The backup holds one device, so the first entry's did is the one every query uses.
		did = String.valueOf(((HashMap) pdb.loadDeviceInfo().values().iterator().next()).get("did"));
	}

	static ArrayList<PDB.Message> conversation(String other) throws Exception {
		final ArrayList<PDB.Message> list = new ArrayList<PDB.Message>();
		pdb.queryFor(other, did, false, new PDB.I() {
			public void processMessage(PDB.Message m) {
				list.add(m);
			}
		});
		return list;
	}

	@Test
	public void loadsDeviceMessagesContactsAndAttachments() throws Exception {
		assertTrue(log, log.contains("Loading Test Phone") && log.contains("Finished reading this backup."));
		HashMap device = (HashMap) pdb.loadDeviceInfo().get(did);
		// The backup's "udid-1" is read back in upper case.
		assertEquals("UDID-1", device.get("udid"));
		assertEquals("Test Phone", device.get("name"));
		assertEquals(TestBackups.date(2014, 3, 1).getTime(), device.get("datelong"));

		ArrayList<PDB.Message> alice = conversation(ALICE);
		assertEquals(4, alice.size()); // the one in the WAL included
		assertEquals("From the log", alice.get(3).message);
		assertTrue(alice.get(0).incoming);
		assertFalse(alice.get(1).incoming);
		File picture = new File(alice.get(2).picture);
		assertTrue(picture.getName().startsWith("attach") && picture.exists());
		assertEquals("jpeg bytes", new String(Files.readAllBytes(picture.toPath())));
		assertEquals("Alice Smith", MessagesDict.lookupNameForContact(did, ALICE, false));
	}

	@Test
	public void readsBackConversationsSearchAndDeletes() throws Exception {
		MessagesDict dict = new MessagesDict(pdb);
		ArrayList<String> names = dict.getSortedRecipientsByDateForDevice(did, false);
		assertEquals(ALICE, names.get(0)); // newest first
		assertEquals(GROUP, names.get(1));
		assertEquals("+15550100002, Bob Jones", MessagesDict.lookupNameForContact(did, GROUP, false));

		MessagesDict.ResourceIterator<PDB.Message> it = dict.getMsgItrForRecipientAndDevice(ALICE, did, true);
		assertEquals(4, it.count());
		PDB.Message first = it.next(), second = it.next();
		it.close();
		assertEquals("Hello there", first.message);
		assertEquals(PDB.Message.MessageService.SMS, first.service);
		assertEquals("Hi Alice", second.message);
		assertEquals(PDB.Message.MessageService.iMessage, second.service);

		ArrayList<MessagesDict.SearchResult> hits = pdb.Search("hello");
		// Matches "Hello there" and "Group hello" regardless of case; "Hi Alice" has no "hello".
		assertEquals(2, hits.size());
		assertEquals("Alice Smith", hits.get(0).partyName);
		assertEquals("Group hello", hits.get(1).m.message);

		// The tests share one pdb in no fixed order, so these deletes are undone by
		// undeleteDeleted below.
		pdb.deleteMessage(Long.parseLong(did), first.uid);
		pdb.deleteThread(Long.parseLong(did), GROUP);
		assertEquals(3, conversation(ALICE).size());
		// Both hits are gone: the first with the deleted message, the second with its thread.
		assertEquals(0, pdb.Search("hello").size());
		assertEquals(1, dict.getSortedRecipientsByDateForDevice(did, false).size());
		pdb.undeleteDeleted();
		assertEquals(4, conversation(ALICE).size());
		assertEquals(2, pdb.Search("hello").size());
	}

	@Test
	public void datesInAppleSecondsAndNanosecondsAndGroupChats() throws Exception {
		assertEquals(apple(400000000), conversation(ALICE).get(0).date);
		assertEquals(apple(479692800), conversation(ALICE).get(3).date); // 15 Mar 2016, not a Unix time in 1985
		ArrayList<PDB.Message> group = conversation(GROUP);
		assertEquals(apple(400000200), group.get(0).date);
		assertEquals("bob@example.com", group.get(0).chat_sender);
		assertTrue(group.get(0).incoming);
		assertNull(group.get(1).chat_sender);
		assertFalse(group.get(1).incoming);
	}

	@Test
	public void resyncAddsNoDuplicates() throws Exception {
		// Counting the app folder's entries shows that a reload copies no attachment or database
		// again.
		int files = new File(home, "Sample Vendor").list().length;
		load();
		assertEquals(1, pdb.countDevices());
		assertEquals(4, conversation(ALICE).size());
		assertEquals(2, conversation(GROUP).size());
		assertEquals(files, new File(home, "Sample Vendor").list().length);
	}

	@Test
	public void corruptDatabaseWasMovedAside() throws Exception {
		assertTrue(pdb.wasCorrupted);
		// The moved file lands under the temporary home's Desktop folder.
		File moved = new File(home, "Desktop/DecipherTextBackup/sms.sqlite");
		assertTrue(new String(Files.readAllBytes(moved.toPath())).startsWith("not a database"));
	}
}
