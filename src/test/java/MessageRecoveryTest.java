import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/** TEXTMESSAGE: deleted messages carved out of the saved copies of sms.db, deleted attachments found in the backups */
public class MessageRecoveryTest extends TestSplitterApp {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static PDB pdb;
	static TestBackups a1;
	static final String ALICE = "+15550100001", BOB = "+15550100002";
	/**
	 * Progress is ignored by these tests.
	 */
	static final PDB.LostMessageProgress progress = new PDB.LostMessageProgress() {
		public void progressTotal(int total) {}
		public void progressSelection(int step) {}
	};

	@BeforeClass
	public static void setUp() throws Exception {
		File home = tmp.newFolder("home"), work = tmp.newFolder("work"), root = TestBackups.backupRoot(home);
		// The program looks for backups under this temporary home.
		System.setProperty("user.home", home.getAbsolutePath());
		// device A: the older backup's sms.db had two messages (one with a picture) deleted, secure_delete off
		a1 = new TestBackups(root, "a1", "udid-a", "Phone A", "8.1", TestBackups.date(2014, 4, 1));
		// Each row is sender, text, date, a flag that is "1" for the sent message, and an
		// attachment. The third date is in nanoseconds.
		a1.addMessages(work, "jpeg bytes".getBytes(), new String[] {ALICE, "See you at noon", "400000000", "0", null},
				new String[] {ALICE, "Bring the blue folder please", "400000100", "1", null},
				new String[] {BOB, "Secret plans for Friday", "400000200000000000", "0", "IMG_0003.JPG"}, new String[] {ALICE, "ok", "400000300", "0", null});
		// With secure_delete off, the deleted rows' bytes stay in the file for carving. Rows 2 and
		// 3 go, with row 3's attachment and join.
		TestBackups.sqlite(a1.dir, a1.fileFor("HomeDomain", "Library/SMS/sms.db").getName(), "PRAGMA secure_delete=OFF",
				"DELETE FROM message WHERE ROWID IN (2, 3)", "DELETE FROM attachment WHERE ROWID=3", "DELETE FROM message_attachment_join WHERE message_id=3");
		// Markup in a name tests escaping in the CSV textarea.
		a1.addAddressBook(work, new String[] {"Alice", "Smith", ALICE}, new String[] {"Bob", "Jones </textarea>", BOB}); // markup in a name
		a1.write();
		// A newer backup of the same phone that still holds only message 1.
		TestBackups a2 = new TestBackups(root, "a2", "udid-a", "Phone A", "8.1", TestBackups.date(2014, 5, 1));
		a2.addMessages(work, null, new String[] {ALICE, "See you at noon", "400000000", "0", null});
		a2.write();
		// device B: nothing deleted
		TestBackups b1 = new TestBackups(root, "b1", "udid-b", "Phone B", "8.1", TestBackups.date(2014, 4, 1));
		// Nothing is deleted here, so nothing is recovered for B.
		b1.addMessages(work, "jpeg bytes".getBytes(), new String[] {BOB, "Nothing to hide", "400000000", "0", "IMG_0009.JPG"});
		b1.write();

		display = Display.getDefault();
		Main.icons = Main.getIcons(display);
		start(new Splitter(display), pdb = new PDB());
	}

	/** chooses entry i of the toolbar's Recover menu */
	static void recover(int i) {
		window.recoverMenu.getItem(i).notifyListeners(SWT.Selection, new Event());
	}

	static String did(String udid) {
		for (Object d : pdb.loadDeviceInfo().values())
			if (udid.equals(((Map) d).get("udid"))) return String.valueOf(((Map) d).get("did"));
		return null;
	}

	/** Recover Deleted Messages shows them in the Browser, which exports them as text, or in the old window, which copies them; Recover Deleted Attachments */
	@Test
	public void recoverFromTheWindow() throws Exception {
		select(window.myBackupsList, 0);
		welcome();
		recover(0);
		assertNotNull(shell("Recovering"));
		// Waits until the progress dialog has closed and the page shows the messages.
		String page = waitFor(() -> shell("Recovering") == null && shown().contains("Alice Smith") ? shown() : null);
		// In the trial, a message stops after its first word with a prompt to see the rest.
		assertTrue(page, page.contains("Alice Smith (" + ALICE + ")") && page.contains("Bring ... To see the rest of this message"));
		assertTrue(page.contains("IMG_0003.JPG")); // a fragment: the deleted attachment row
		for (String export : new String[] {"export_all", "export_visible"}) { // a header and a row per message, each of four fields
			browser.execute("$('.csv-data').remove(); $('#" + export + "').click();");
			String text = waitFor(() -> (String) browser.evaluate("return $('.csv-data textarea').val();"));
			assertTrue(text, text.contains("\"Bob Jones </textarea> (" + BOB + ")\""));
			List<CSVRecord> csv = CSVParser.parse(text, CSVFormat.DEFAULT).getRecords();
			// One header row and the two recovered messages.
			assertEquals(3, csv.size());
			for (CSVRecord r : csv)
				assertEquals(r.toString(), 4, r.size());
		}

		Main.preferences(display, window);
		MenuItem old = window.prefsMenu.getItem(1);
		assertEquals("Use Old Recovery Window", old.getText());
		old.setSelection(true);
		old.notifyListeners(SWT.Selection, new Event());
		window.prefsMenu.setVisible(false);
		recover(0);
		Shell w = waitFor(() -> shell("Recovered Deleted Messages")); // no more pumping until it is closed: it queued its own event loop
		press(w, "Select All");
		press(w, "Copy Checked to Clipboard");
		String copied = (String) new Clipboard(display).getContents(TextTransfer.getInstance());
		TableItem[] rows = find(w, Table.class).get(0).getItems();
		// Table row i matches CSV record i + 1, after the header.
		assertEquals(2, rows.length);
		List<CSVRecord> csv = CSVParser.parse(copied, CSVFormat.DEFAULT).getRecords();
		assertEquals(3, csv.size());
		for (int i = 0; i < rows.length; i++) {
			TableItem row = rows[i];
			// Only the first 10 characters of the date cell are compared with the page.
			assertTrue(row.getText(0), page.contains(row.getText(0)) && page.contains(row.getText(2)) && page.contains(row.getText(3).substring(0, 10)));
			assertEquals(Arrays.asList(row.getText(0), row.getText(1), row.getText(2), row.getText(3)), csv.get(i + 1).toList());
		}
		shell("Recovered Messages Copied").close();
		w.close();

		recover(1);
		// One attachment is recovered: IMG_0003.JPG.
		waitFor(() -> "1 IMG_0003.JPG".equals(browser.evaluate("return window.allImages ? $('#num_recovered').text() + ' ' + $('#images p').first().text() : null;")));
		assertTrue(browser.getText().contains(a1.fileFor("MediaDomain", "Library/SMS/Attachments/00/00/IMG_0003.JPG").getName()));
	}

	@Test
	public void deletedMessagesCarvedWithSenderDateAndDirection() throws Exception {
		// Looked up in upper case. did() matches the stored udid exactly and returns null if
		// nothing matches.
		String did = did("UDID-A");
		ArrayList[] lists = pdb.getLostMessagesForDevice(did, progress, false);
		ArrayList<PDB.RecoveredMessage> msgs = lists[0];
		assertEquals(2, msgs.size());
		assertEquals(0, lists[1].size());
		// The two messages come in either order.
		boolean bobFirst = msgs.get(0).name.equals(BOB);
		PDB.RecoveredMessage sent = msgs.get(bobFirst ? 1 : 0), received = msgs.get(bobFirst ? 0 : 1);
		assertEquals("Bring the blue folder please", sent.message);
		assertEquals(ALICE, sent.name);
		assertFalse(sent.incoming);
		assertEquals(400000100L, sent.realDate);
		assertEquals(BOB, received.name);
		assertTrue(received.incoming);
		// 400000200000000000 ns / 1 000 000 000 = 400000200 s.
		assertEquals(400000200L, received.realDate); // iOS 11+ nanoseconds
		assertFalse(received.inMainLog);
	}

	@Test
	public void aggressiveAlsoTurnsLooseTextIntoFragments() throws Exception {
		// true asks for the aggressive search, which also yields fragments.
		ArrayList[] lists = pdb.getLostMessagesForDevice(did("UDID-A"), progress, true);
		assertEquals(2, lists[0].size());
		boolean found = false;
		for (Object f : lists[1]) {
			PDB.RecoveredMessage m = (PDB.RecoveredMessage) f;
			assertTrue(m.unknownIncoming);
			found |= m.message.endsWith("~/Library/SMS/Attachments/00/00/IMG_0003.JPG"); // the deleted attachment row
		}
		assertTrue(found);
	}

	@Test
	public void nothingDeletedGivesNoRows() throws Exception {
		ArrayList[] lists = pdb.getLostMessagesForDevice(did("UDID-B"), progress, true);
		assertEquals(0, lists[0].size());
		assertEquals(0, lists[1].size());
		// The attachments page is written even when empty, with an empty allImages list.
		assertTrue(new String(Files.readAllBytes(Splitter.recoveredAttachmentsPage("UDID-B").toPath()), "UTF-8").contains("allImages=[];"));
	}
}
