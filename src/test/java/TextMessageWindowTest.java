import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vafada.swtcalendar.SWTCalendar;
import org.vafada.swtcalendar.SWTDayChooser;

/** The TEXTMESSAGE window on made-up backups: Alice (with a photo), Bob, Carol (25 messages) and Dave; an older phone with Bob and +15550100005. */
public class TextMessageWindowTest extends TestSplitterApp {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File out;

	@BeforeClass
	public static void setUp() throws Exception {
		File home = tmp.newFolder("home"), work = tmp.newFolder("work");
		out = tmp.newFolder("out");
		// The backups below are written under this home, so it is set before any of them are built
		// or the app starts.
		System.setProperty("user.home", home.getAbsolutePath());
		TestBackups b = new TestBackups(TestBackups.backupRoot(home), "b1", "udid-1", "Test Phone", "8.1", TestBackups.date(2014, 3, 1));
		ArrayList<String[]> msgs = new ArrayList<String[]>();
		// Each row is address, text, time, a 0/1 flag and an optional attachment name. Alice's
		// times are the highest, then Bob's, Carol's and Dave's, which gives the name-list order 0
		// to 3 that the tests below rely on.
		msgs.add(new String[] { "+15550100001", "Hello there", "400000000", "0", null });
		msgs.add(new String[] { "+15550100001", "Hi Alice", "400000060", "1", null });
		msgs.add(new String[] { "+15550100001", "Look at this", "400000120", "0", "IMG_0001.JPG" });
		msgs.add(new String[] { "bob@example.com", "Lunch tomorrow?", "399000000", "0", null });
		msgs.add(new String[] { "bob@example.com", "Sure", "399000060", "1", null });
		// The trailing period keeps contains("Note 1.") from also matching Note 10 to Note 19.
		// Twenty-five notes leave five past the trial cut that the trial test checks.
		for (int i = 1; i <= 25; i++) msgs.add(new String[] { "+15550100003", "Note " + i + ".", "" + (398000000 + i), "0", null });
		msgs.add(new String[] { "+15550100004", "Bye", "397000000", "0", null });
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 300x200 JPEG, because the page is expected to show a thumbnail file made from it.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		b.addMessages(work, jpeg.toByteArray(), msgs.toArray(new String[0][]));
		b.addAddressBook(work, new String[] { "Alice", "Smith", "+1 (555) 010-0001" }, new String[] { "Bob", "Jones", "bob@example.com" });
		b.write();
		// Dated before the first backup, so it is listed second. Bob's time is higher than
		// +15550100005's, so the stranger is this phone's conversation 1.
		TestBackups old = new TestBackups(TestBackups.backupRoot(home), "b2", "udid-2", "Old Phone", "7.1", TestBackups.date(2013, 6, 1));
		old.addMessages(work, null, new String[] { "bob@example.com", "Old times", "380000100", "0", null },
				new String[] { "+15550100005", "Vintage note", "380000000", "0", null });
		old.write();

		display = Display.getDefault();
		Main.icons = Main.getIcons(display);
		// Exports go into out instead of a save dialog, so the tests can read what was written.
		start(new Splitter(display) {
			@Override
			protected String getSavePath(String initialName) {
				return new File(out, initialName).getPath();
			}
		}, new PDB());
	}

	@Test
	public void devicesNewestFirstAndConversationsWithNames() throws Exception {
		String device = window.myBackupsList.getItem(0).getText();
		assertTrue(device, device.startsWith("Test Phone\niPhone 6, iOS 8.1\nLast Backup: "));
		assertTrue(window.myBackupsList.getItem(1).getText().startsWith("Old Phone\n"));
		select(window.myBackupsList, 0);
		welcome();
		assertTrue(window.myNamesList.getItem(0).getText().startsWith("Alice Smith"));
		assertTrue(window.myNamesList.getItem(1).getText().startsWith("Bob Jones"));
		assertTrue(window.myNamesList.getItem(2).getText().contains("+15550100003"));
		// a conversation chosen on one device is not chosen on the next, which has fewer
		select(window.myNamesList, 2);
		waitFor(() -> shell("Loading") == null && shown().contains("Note 1."));
		select(window.myBackupsList, 1);
		assertEquals(0, window.myNamesList.getSelectionCount());
	}

	@Test
	public void conversationPageWithLoadingDialogThumbnailAndBubble() throws Exception {
		select(window.myBackupsList, 0);
		welcome();
		select(window.myNamesList, 0);
		// Checked right after selecting, while the conversation is still loading.
		assertNotNull(shell("Loading"));
		String text = waitFor(() -> shell("Loading") == null && shown().contains("Look at this") ? shown() : null);
		assertTrue(text, text.startsWith("Messages with Alice Smith"));
		assertTrue(text.indexOf("Hello there") < text.indexOf("Hi Alice"));
		assertTrue(browser.getText().contains("/res/" + window.IN_BUBBLE));
		// #m3 is the message holding the photo.
		String thumb = (String) browser.evaluate("return document.querySelector('#m3 img').getAttribute('src');");
		assertTrue(thumb, thumb.contains("zdmthumb") && new File(thumb.replace("file://", "")).exists());
		String photo = (String) browser.evaluate("return document.querySelector('#m3 a').href;");
		browser.execute("document.querySelector('#m3 a').click();"); // display://: the photo opened by the system
		opened(new java.net.URI(photo).getPath());

		// Sort reverses the order. The second press restores oldest-first for the tests that
		// follow.
		press("Sort");
		text = waitFor(() -> shown().indexOf("Hi Alice") > shown().indexOf("Look at this") ? shown() : null);
		assertTrue(text.indexOf("Hello there") > text.indexOf("Hi Alice"));
		press("Sort");
		waitFor(() -> shell("Loading") == null);
	}

	@Test
	public void trialShowsTrialMessageCountAndUpgradeLink() throws Exception {
		// Conversation 2 is the 25 notes. Only Note 1 to Note 20 may show in trial.
		String text = open(2, "Click here");
		assertTrue(text.contains("Note 20.") && !text.contains("Note 21."));
		// The device id in the link is upper-cased from udid-1.
		assertTrue(browser.getText().contains("upgrade://UDID-1"));
		browser.execute("document.querySelector('a[href^=upgrade]').click();");
		waitFor(() -> shell("Unlock the Full Decipher TextMessage!")).close();
	}

	@Test
	public void exportWritesPageAndAttachmentFolder() throws Exception {
		open(0, "Look at this");
		press("Export");
		waitFor(() -> shell("Export Complete")).close();
		String page = new String(Files.readAllBytes(new File(out, "Alice Smith (+15550100001).html").toPath()), "UTF-8");
		assertTrue(page.contains("Hello there") && page.contains("Attachments/" + window.IN_BUBBLE));
		File[] copies = new File(out, "Attachments").listFiles();
		// Two files: the bubble image and the copied photo.
		assertEquals(2, copies.length);
		assertTrue(page.contains("Attachments/" + (copies[0].getName().equals(window.IN_BUBBLE) ? copies[1] : copies[0]).getName()));
		browser.execute("location.href = 'export://';");
		waitFor(() -> shell("Export Complete")).close();
	}

	/** an export that fails (a file has the name of its attachment folder) closes its progress dialog and says so */
	@Test
	public void failedExportClosesItsDialogAndSaysSo() throws Exception {
		File saved = out;
		// getSavePath reads the static out, so it is swapped here and restored in the finally
		// block for the other tests.
		out = tmp.newFolder("blocked");
		// An empty file with the folder's name means the attachment folder cannot be created.
		Files.write(new File(out, "Attachments").toPath(), new byte[0]);
		try {
			open(1, "Lunch");
			press("Export");
			waitFor(() -> shell("Exporting Failed")).close();
			assertNull(shell("Exporting"));
		} finally {
			out = saved;
		}
	}

	@Test
	public void deleteMessageThenConversation() throws Exception {
		// The search dialog is open first, so the delete must mark its search as needing refresh.
		press("Search");
		open(1, "Sure");
		browser.execute("window.getSelection().selectAllChildren(document.getElementById('m5'));");
		press("Delete");
		waitFor(() -> !shown().contains("Sure") && shown().contains("Lunch"));
		assertTrue(window.openSearches.get(0).getNeedsRefresh());
		shell("Search Messages").close();

		open(3, "Bye"); // loaded first: a Delete pressed while it loads would meet its worker in PDB
		press("Delete");
		// Four conversations less Dave's leaves 3.
		assertEquals(3, window.myNamesList.getItemCount());
	}

	/** the hit is on the other phone, whose second conversation is not the one in the same row for this phone */
	@Test
	public void searchTextAndOpenHit() throws Exception {
		open(1, "Lunch");
		press("Search");
		Shell dialog = waitFor(() -> shell("Search Messages"));
		Text text = find(dialog, Text.class).get(0);
		text.setText("Vintage");
		text.notifyListeners(SWT.DefaultSelection, new Event());
		Browser results = find(dialog, Browser.class).get(0);
		waitFor(() -> results.getText().contains("Vintage note"));
		results.execute("document.querySelector('a').click();");
		String page = waitFor(() -> shell("Loading") == null && (shown().contains("Vintage") || shown().contains("Old times")) ? shown() : null);
		assertTrue(page, page.startsWith("Messages with +15550100005"));
		// Opening the hit switches to the old phone (row 1) and its conversation 1.
		assertEquals(1, window.myBackupsList.getSelectionIndex());
		assertEquals(1, window.myNamesList.getSelectionIndex());
		dialog.close();
	}

	@Test
	public void photoSearchByDate() throws Exception {
		select(window.myBackupsList, 0);
		press("Photo Search");
		Shell dialog = waitFor(() -> shell("Search Pictures by Date"));
		SWTCalendar cal = find(dialog, SWTCalendar.class).get(0);
		Calendar c = Calendar.getInstance();
		c.set(2013, Calendar.AUGUST, 20);
		cal.setCalendar(c);
		for (Label day : find(find(cal, SWTDayChooser.class).get(0), Label.class))
			if (day.getText().equals("20")) {
				Event click = new Event();
				click.button = 1;
				day.notifyListeners(SWT.MouseDown, click);
			}
		Browser results = find(dialog, Browser.class).get(0);
		waitFor(() -> results.getText().contains("<img"));
		dialog.close();
	}

	@Test
	public void bubbleColourPreferenceUsedByNextConversation() throws Exception {
		Main.preferences(display, window);
		MenuItem cascade = window.prefsMenu.getItem(0);
		assertEquals("Change Bubble Color", cascade.getText());
		// Item 2 of the cascade is the green bubble, as the next asserts show.
		MenuItem green = cascade.getMenu().getItem(2);
		green.setSelection(true);
		green.notifyListeners(SWT.Selection, new Event());
		// The menu is hidden so it does not stay up over the later tests.
		window.prefsMenu.setVisible(false);
		assertEquals("green_v.png", Preferences.getPreferenceItem("IN_BUBBLE", null));
		open(2, "Note 1.");
		assertTrue(browser.getText().contains("green_v.png"));
	}

	@Test
	public void helpAndUpdateButtons() throws Exception {
		press("Help");
		opened("http://vendor.example/support.html"); // without the quotes it was sent in
		press("Check for Updates");
		waitFor(() -> shell("No Update")).close();
	}
}
