import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

/** SCAVENGER (Decipher Backup Browser), started from Main on backups in the default backup folder. */
public class BackupBrowserTest extends TestScavengerApp {
	/**
	 * First name, last name, phone. Used by the Full, Secret and Locked address books, so each
	 * Contacts page shows "Ann Archer".
	 */
	static final String[] ANN = { "Ann", "Archer", "+1 (555) 010-1111" };
	static File data;
	static TestBackups full;

	@BeforeClass
	public static void startWithBackups() throws Exception {
		File root = setUp("SCAVENGER");
		data = Files.createTempDirectory("data").toFile();
		// Newest of the backups under root, so it heads the list that
		// backupsAreListedNewestFirstWithNameAndDate reads.
		full = new TestBackups(root, "FULL", "1111111111111111111111111111111111111111", "Full Phone", "8.1", TestBackups.date(2014, 5, 1));
		fill(full);
		full.write();
		// Only the old call history and no contacts. Fourth in the newest-first list, which is
		// index 3 in callHistoryWithoutAContactsDatabaseListsTheNumbers.
		TestBackups older = new TestBackups(root, "OLDER", "2222222222222222222222222222222222222222", "Older Phone", "7.1", TestBackups.date(2013, 1, 1));
		older.add("WirelessDomain", "Library/CallHistory/call_history.db", TestBackups.sqlite(data, "ch.db",
				"CREATE TABLE call (address TEXT, date INTEGER, duration INTEGER, flags INTEGER)",
				"INSERT INTO call VALUES ('+15550107777', 1357000000, 60, 1)"));
		older.write();
		TestBackups secret = new TestBackups(root, "SECRET", "3333333333333333333333333333333333333333", "Secret Phone", "8.1", TestBackups.date(2014, 3, 1));
		// Walt is written only to the WAL. Seeing him on the Contacts page shows the WAL is
		// applied after decryption.
		File[] ab = TestBackups.sqliteWithWal(data, "secret-ab", TestBackups.addressBookSql(ANN), "INSERT INTO ABPerson VALUES (2, 'Walt', 'Wall', NULL, NULL, 0, 'Wall')");
		secret.add("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", ab[0]);
		secret.add("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal", ab[1]);
		// The password must match what encryptedBackupAsksForThePasswordAndReadsTheWal answers.
		secret.encrypt("right").write();
		TestBackups locked = new TestBackups(root, "LOCKED", "4444444444444444444444444444444444444444", "Locked Phone", "8.1", TestBackups.date(2014, 2, 1));
		// Same password, so the "wrong" answer in
		// wrongPasswordAsksAgainAndCancelLeavesTheBackupClosed is refused.
		locked.addAddressBook(data, ANN);
		locked.encrypt("right").write();
		TestBackups notes = new TestBackups(root, "NOTES", "8888888888888888888888888888888888888888", "Notes Phone", "9.0", TestBackups.date(2012, 1, 1));
		// This notes.sqlite has no ZNOTEBODY, so opening its Notes page fails and a crash report
		// shows.
		notes.add("HomeDomain", "Library/Notes/notes.sqlite", TestBackups.sqlite(data, "notes9.sqlite", "CREATE TABLE ZICNOTEDATA (Z_PK INTEGER PRIMARY KEY, ZDATA BLOB)"));
		notes.write();
		// Written outside root, so it is listed only after
		// customBackupLocationIsReadAtTheNextStart adds data/custom as a location.
		new TestBackups(new File(data, "custom"), "OTHER", "5555555555555555555555555555555555555555", "Other Phone", "9.0", TestBackups.date(2015, 1, 1)).write();
		// All backups must be written before this, since they are read at start.
		start();
	}

	/** a backup holding the files of every summary */
	static void fill(TestBackups b) throws Exception {
		b.dir("HomeDomain", "");
		b.dir("HomeDomain", "Library");
		b.dir("CameraRollDomain", "Media");
		// Four pictures, each with time3 one second later than the one before. The gallery, its
		// trial link and the saved gallery all count on these four.
		for (int i = 1; i <= 4; i++) b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_000" + i + ".PNG", TestBackups.image("png", 200, 120, 0)).time3 = 1390000000L + i;
		// Four contacts. The trial shows only the first three, so no page may contain the fourth,
		// Dee Dunn.
		b.addAddressBook(data, ANN, new String[] { "Bob", "Baker", "bob@example.com" }, new String[] { "Cy", "Cole", "+1 (555) 010-3333" },
				new String[] { "Dee", "Dunn", "dee@example.com" });
		b.add("HomeDomain", "Library/Mail/Recents", TestBackups.sqlite(data, "recents",
				"CREATE TABLE recents (display_name TEXT, bundle_identifier TEXT, address TEXT, sending_address TEXT, dates TEXT, last_date INTEGER)",
				"INSERT INTO recents VALUES ('Eve Eagle', 'com.apple.mobilemail', 'eve@example.com', 'me@example.com', '1400000000000', 1400000000000)"));
		b.add("HomeDomain", "Library/Notes/notes.sqlite", TestBackups.sqlite(data, "notes.sqlite",
				"CREATE TABLE ZNOTE (Z_PK INTEGER PRIMARY KEY, ZMODIFICATIONDATE REAL)",
				"CREATE TABLE ZNOTEBODY (Z_PK INTEGER PRIMARY KEY, ZOWNER INTEGER, ZCONTENT TEXT)",
				"CREATE TABLE Z_METADATA (Z_VERSION INTEGER, Z_UUID TEXT)",
				"INSERT INTO Z_METADATA VALUES (1, 'UUID-1')", "INSERT INTO ZNOTE VALUES (1, 400000000)",
				"INSERT INTO ZNOTEBODY VALUES (1, 1, '<div>Buy milk and bread</div>')"));
		// The second call is only in the WAL. The Call History page must show +15550109999 from
		// it.
		File[] calls = TestBackups.sqliteWithWal(data, "CallHistory.storedata", new String[] {
				"CREATE TABLE ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, ZADDRESS TEXT, ZDATE REAL, ZDURATION REAL, ZANSWERED INTEGER, ZORIGINATED INTEGER, ZFACE_TIME_DATA BLOB)",
				"INSERT INTO ZCALLRECORD VALUES (1, '+15550101111', 400000000, 65, 1, 1, NULL)" },
				"INSERT INTO ZCALLRECORD VALUES (2, '+15550109999', 400000100, 0, 0, 0, NULL)");
		b.add("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata", calls[0]);
		b.add("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata-wal", calls[1]);
		b.add("MediaDomain", "Media/Recordings/Recordings.db", TestBackups.sqlite(data, "Recordings.db",
				"CREATE TABLE ZRECORDING (Z_PK INTEGER PRIMARY KEY, ZCUSTOMLABEL TEXT, ZPATH TEXT, ZDURATION REAL, ZDATE REAL)",
				"INSERT INTO ZRECORDING VALUES (1, 'Band practice', '/var/mobile/Media/Recordings/20140101 120000.m4a', 75, 400000000)"));
		b.add("MediaDomain", "Media/Recordings/20140101 120000.m4a", "m4a audio".getBytes());
		b.add("AppDomain-com.apple.mobilesafari", "Library/Safari/History.db", TestBackups.sqlite(data, "History.db",
				"CREATE TABLE history_items (id INTEGER PRIMARY KEY, url TEXT)",
				"CREATE TABLE history_visits (id INTEGER PRIMARY KEY, history_item INTEGER, visit_time REAL, title TEXT)",
				"INSERT INTO history_items VALUES (1, 'http://news.example/')", "INSERT INTO history_visits VALUES (1, 1, 400000000, 'Daily News')"));
		NSDictionary searches = new NSDictionary();
		searches.put("RecentSearches", new NSArray(NSDictionary.fromJavaObject("cheap flights")));
		b.add("AppDomain-com.apple.mobilesafari", "Library/Safari/RecentSearches.plist", searches.toXMLPropertyList().getBytes("UTF-8"));
		b.add("HomeDomain", "Library/Safari/Bookmarks.db", TestBackups.sqlite(data, "Bookmarks.db",
				"CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, parent INTEGER, type INTEGER, title TEXT, url TEXT)",
				"INSERT INTO bookmarks VALUES (1, 0, 1, 'Favorites', NULL)", "INSERT INTO bookmarks VALUES (2, 1, 0, 'Weather', 'http://weather.example/')"));
		NSDictionary visit = new NSDictionary();
		// In History.plist the URL of an entry is stored under the empty key.
		visit.put("", "http://old.example/");
		visit.put("title", "Old Site");
		visit.put("lastVisitedDate", "300000000.0");
		visit.put("visitCount", 3);
		NSDictionary history = new NSDictionary();
		history.put("WebHistoryDates", new NSArray(visit));
		b.add("HomeDomain", "Library/Safari/History.plist", history.toXMLPropertyList().getBytes("UTF-8"));
		NSDictionary snaps = new NSDictionary();
		snaps.put("note", "meet at the lake");
		// The same dictionary is written twice with a different note. The two Snapchat pages are
		// told apart by that text alone.
		b.add("AppDomain-com.toyopagroup.picaboo", "Documents/user.plist", snaps.toXMLPropertyList().getBytes("UTF-8"));
		snaps.put("note", "bring the blue kite");
		b.add("AppDomain-com.toyopagroup.picaboo", "Documents/defaultChats.plist", snaps.toXMLPropertyList().getBytes("UTF-8"));
		// The tree shows a "Decipher TextMessage" entry under SMS for this file, and saving
		// Library leaves it out.
		b.add("HomeDomain", "Library/SMS/sms.db", "sms".getBytes());
	}

	@Test
	public void backupsAreListedNewestFirstWithNameAndDate() throws Exception {
		String rows = ui(() -> {
			String r = "";
			for (int i = 0; i < backups.getItemCount(); i++) r += backups.getItem(i).getText() + "\n";
			return r;
		});
		// Each row's text is name, model and OS, then backup date. The regex fixes the order Full,
		// Secret, Locked, Older, newest first.
		assertTrue(rows, rows.matches("(?s)Full Phone\niPhone 6, iOS 8.1\nBackup Date: .*2014.*\nSecret Phone.*Locked Phone.*Older Phone.*2013.*"));
	}

	@Test
	public void everySummaryShowsItsPage() throws Exception {
		selectBackup("Full Phone");
		// The order in which a backup holding every file lists its summaries.
		assertEquals(Arrays.asList("Camera Roll Gallery", "All Photos / Videos in Backup", "Contacts", "Recently Used Contacts",
				"Notes (iOS8.1)", "Call History", "Voice Memos", "Safari History (iOS8 and Above)", "Safari Search History",
				"Safari Bookmarks", "Safari Browsing History (iOS7 and Below)", "Snapchat History Data (Old versions)",
				"Snapchat History Data", "All Files", "Photo App Files", "IMEI and Serial Number"), summaryTitles());
		// trial: the first 3 contacts, then the upgrade link
		String[][] pages = { { "Contacts", "Ann Archer", "Cy Cole", "view all 4 of your contacts" },
				{ "Recently Used Contacts", "eve@example.com" }, { "Notes (iOS8.1)", "Buy milk" },
				{ "Call History", "Ann Archer", "+15550109999" /* from the wal */ }, { "Voice Memos", "Band practice" }, { "Safari History (iOS8 and Above)", "Daily News" },
				{ "Safari Search History", "cheap flights" }, { "Safari Bookmarks", "http://weather.example/" },
				{ "Safari Browsing History (iOS7 and Below)", "Old Site" }, { "Snapchat History Data (Old versions)", "<li class=\"list-group-item\">meet a<a" },
				{ "Snapchat History Data", "<li class=\"list-group-item\">bring <a" }, { "IMEI and Serial Number", "013977000123456" } };
		for (String[] p : pages) {
			selectSummary(p[0]);
			String html = page();
			for (int i = 1; i < p.length; i++) assertTrue(p[0], html.contains(p[i]));
			// Every page, not only Contacts, is checked for the fourth contact.
			assertFalse(p[0], html.contains("Dee Dunn")); // the 4th contact
		}

		selectSummary("Camera Roll Gallery");
		String gallery = page();
		// The path inside a gallery link has its slashes encoded as %2F.
		assertTrue(gallery.contains("galry://CameraRollDomain/Media%2FDCIM%2F100APPLE%2FIMG_0004.PNG"));
		assertTrue(gallery.contains("galry://trial"));
		// the page asks the program for each thumbnail (once the browser shows the gallery, not the page before it)
		waitFor(() -> browser.evaluate("var i = document.images[0]; return document.querySelector('a[href=\"galry://trial\"]') != null"
				+ " && i.src.indexOf('/thumb') > 0 && i.complete && i.naturalWidth > 0;"));
		// the picture read for a thumbnail is closed again
		String img = "Media/DCIM/100APPLE/IMG_0001.PNG";
		openFull().getThumbnailImage(0L, "CameraRollDomain", img);
		// /proc/self/fd lists this process's open descriptors. None may still point at the
		// picture.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(full.fileFor("CameraRollDomain", img).getCanonicalFile(), fd.getCanonicalFile());
		// a picture is opened by the system, and the gallery stays
		TestSplitterApp.opens.createNewFile();
		// Kept to show that the click opened the picture without moving the browser off the
		// gallery.
		String url = ui(() -> browser.getUrl());
		ui(() -> browser.execute("document.querySelector('a[href*=\"IMG_0004\"]').click();"));
		waitFor(() -> new String(Files.readAllBytes(TestSplitterApp.opens.toPath())).contains("IMG_0004"));
		assertEquals(url, ui(() -> browser.getUrl()));
	}

	@Test
	public void callHistoryWithoutAContactsDatabaseListsTheNumbers() throws Exception {
		selectBackup("Full Phone");
		click(summaries, summaryTitles().indexOf("Notes (iOS8.1)")); // still selected when the next backup is clicked
		page();
		// Index 3 is Older Phone in the newest-first order.
		click(backups, 3);
		// Older Phone gets Call History plus the three summaries every backup has.
		waitFor(() -> summaryTitles().size() == 4);
		assertEquals(Arrays.asList("Call History", "All Files", "Photo App Files", "IMEI and Serial Number"), summaryTitles());
		selectSummary("Call History");
		assertTrue(page().contains("+15550107777"));
	}

	@Test
	public void aPageThatFailsIsReportedAndItsLoadingDialogCloses() throws Exception {
		selectBackup("Notes Phone");
		selectSummary("Notes (iOS8.1)"); // a notes.sqlite without ZNOTEBODY
		String title = Resources.getLocalizedStringsBundle().getString("CRASH_REPORTER_TITLE");
		Shell[] crash = new Shell[1];
		// Polls up to 300 × 100 ms = 30 s.
		for (int i = 0; i < 300 && (crash[0] = ui(() -> shell(title))) == null; i++) Thread.sleep(100); // waitFor fails on a crash report
		assertNotNull("no crash report", crash[0]);
		ui(() -> { crash[0].dispose(); return null; });
		// The loading dialog must close even though its page failed.
		waitFor(() -> shell("Accessing Notes") == null);
	}

	@Test
	public void fileTreeFillsAndOpeningIsRefusedInTrial() throws Exception {
		selectBackup("Full Phone");
		selectSummary("Photo App Files");
		// names gives null for no items, so waitFor keeps polling until the tree has filled.
		assertEquals("[DCIM]", waitFor(() -> names(tree.getItems())).toString());
		selectSummary("All Files");
		assertEquals("[AppDomain-com.apple.mobilesafari, AppDomain-com.toyopagroup.picaboo, CameraRollDomain, HomeDomain, MediaDomain]",
				waitFor(() -> names(tree.getItems())).toString());
		TreeItem library = ui(() -> item(item(tree.getItems(), "HomeDomain").getItems(), "Library"));
		// SMS sorts before Safari: names are compared case-sensitively, upper case first.
		assertEquals("[AddressBook, CallHistoryDB, Mail, Notes, SMS, Safari]", ui(() -> names(library.getItems())).toString());
		assertEquals("[Decipher TextMessage]", ui(() -> names(item(library.getItems(), "SMS").getItems())).toString());
		ui(() -> {
			Event e = new Event();
			e.item = item(item(library.getItems(), "Notes").getItems(), "notes.sqlite");
			// DefaultSelection is the open action (double-click or Enter) on the item.
			tree.notifyListeners(SWT.DefaultSelection, e);
			return null;
		});
		press(dialog("Not Allowed in Trial"), "Ok");

		// past the gate: the file goes to Util.openFile (rundll32 here); a missing one is reported
		ScavengerFileFilter filter = openFull();
		// 0 when the record exists in the backup; -500 for a record with no file behind it.
		assertEquals(0, filter.interpretFile(filter.findRecordInBackup(0L, "HomeDomain", "Library/Notes/notes.sqlite"), 0L, null, null));
		assertEquals(-500, filter.interpretFile(new MBDB.Record("HomeDomain", "Library/none"), 0L, null, null));
	}

	@Test
	public void saveIsRefusedInTrialAndSavesPastIt() throws Exception {
		selectBackup("Full Phone");
		selectSummary("Contacts");
		page();
		// Save is the first item of the window's first toolbar. It is disabled while a page is
		// shown without a tree selection.
		ToolItem save = ui(() -> find(window, ToolBar.class).get(0).getItem(0));
		assertFalse(ui(() -> save.getEnabled()));
		selectSummary("All Files");
		TreeItem home = waitFor(() -> item(tree.getItems(), "HomeDomain"));
		ui(() -> {
			// SWT sends no Selection event for setSelection, so the listener is notified by hand.
			tree.setSelection(home);
			Event e = new Event();
			e.item = home;
			tree.notifyListeners(SWT.Selection, e);
			return null;
		});
		assertTrue(ui(() -> save.getEnabled()));
		ui(() -> { save.notifyListeners(SWT.Selection, new Event()); return null; });
		press(dialog("Not Allowed in Trial"), "Ok");

		// past the gate: the summaries' own saves, and a folder from the tree
		File out = Files.createTempDirectory("saved").toFile();
		// Called directly to get past the trial gate. The vCard holds all four contacts, Dee
		// included.
		summary("Contacts").doCustomSave(out + "/contacts.vcf", null, false, full.dir, "1111111111111111111111111111111111111111");
		String vcf = new String(Files.readAllBytes(new File(out, "contacts.vcf").toPath()));
		assertTrue(vcf, vcf.contains("N:Archer;Ann") && vcf.contains("N:Dunn;Dee") && vcf.contains("TEL;TYPE=CELL,VOICE:+1 (555) 010-1111"));
		summary("Camera Roll Gallery").doCustomSave(out + "/gallery", null, false, full.dir, "1111111111111111111111111111111111111111");
		// A saved picture is named by its DCIM folder and file name joined with "_".
		assertEquals("[100APPLE_IMG_0001.PNG, 100APPLE_IMG_0002.PNG, 100APPLE_IMG_0003.PNG, 100APPLE_IMG_0004.PNG]", files(new File(out, "gallery")));
		summary("Voice Memos").doCustomSave(out + "/memos", null, false, full.dir, "1111111111111111111111111111111111111111");
		// The recording under its own name, plus an HTML list of the memos.
		assertEquals("[20140101 120000.m4a, Voice Memo List.html]", files(new File(out, "memos")));
		ScavengerFileFilter filter = openFull();
		filter.saveFile(filter.findRecordInBackup(0L, "HomeDomain", "Library"), out + "/Library", 0L, null);
		// SMS/sms.db is not among the files saved from Library.
		assertEquals("[AddressBook/AddressBook.sqlitedb, AddressBook/AddressBookImages.sqlitedb, CallHistoryDB/CallHistory.storedata, CallHistoryDB/CallHistory.storedata-wal, "
				+ "Mail/Recents, Notes/notes.sqlite, Safari/Bookmarks.db, Safari/History.plist]", files(new File(out, "Library")));
	}

	@Test
	public void customBackupLocationIsReadAtTheNextStart() throws Exception {
		File custom = new File(data, "custom");
		// Set before the dialog opens, so that Enter below chooses this folder.
		Preferences.setPreferenceItem("cbchoicestart", custom.getPath());
		org.eclipse.swt.graphics.Rectangle r = ui(() -> window.getBounds());
		// Queued on the UI thread so this thread stays free to press keys while the native dialog
		// blocks it.
		display.asyncExec(() -> {
			for (ToolItem t : find(window, ToolBar.class).get(0).getItems())
				if (t.getText().equals("Custom Backup Location")) t.notifyListeners(SWT.Selection, new Event());
		});
		// the GTK folder dialog is native, with no SWT widgets to drive: Enter chooses its folder. With no window
		// manager the keys go to the window under the pointer, the dialog over the main window's middle. While the
		// dialog runs, the UI thread is not asked anything: the preference shows when it has closed.
		java.awt.Robot robot = new java.awt.Robot();
		robot.mouseMove(r.x + r.width / 2, r.y + r.height / 2);
		// Up to 60 tries one second apart. Enter is repeated because the dialog may not be up yet
		// when a key is pressed.
		for (int i = 0; Preferences.getPreferenceItem("cbLocations", null) == null && i < 60; i++) {
			Thread.sleep(1000);
			robot.keyPress(java.awt.event.KeyEvent.VK_ENTER);
			robot.keyRelease(java.awt.event.KeyEvent.VK_ENTER);
		}
		assertNotNull("the folder dialog did not take Enter within 60 s", Preferences.getPreferenceItem("cbLocations", null));
		Shell saved = dialog("Backup Location Saved");
		press(saved, "Ok");
		assertEquals(Arrays.asList(custom.getPath()), Preferences.getPreferenceItem("cbLocations", null));

		// the next start reads the backups in it
		ScavengerFileFilter filter = new ScavengerFileFilter();
		new BackupLoader(ui(() -> new LoadingDialog(display))).loadBackups(filter);
		ArrayList<Object> names = new ArrayList<Object>();
		for (Object info : filter.getDeviceInfoMap().values()) names.add(((java.util.Map) info).get("name"));
		// Both the custom location and the default folder must be read.
		assertTrue(names.toString(), names.contains("Other Phone") && names.contains("Full Phone"));
	}

	@Test
	public void encryptedBackupAsksForThePasswordAndReadsTheWal() throws Exception {
		selectBackup("Secret Phone");
		selectSummary("Contacts");
		// answerPassword returns the prompt the dialog showed.
		assertEquals("Please enter your password for Secret Phone 8.1", answerPassword("right"));
		String page = page();
		assertTrue(page.contains("Ann Archer") && page.contains("Walt Wall"));
	}

	@Test
	public void wrongPasswordAsksAgainAndCancelLeavesTheBackupClosed() throws Exception {
		selectBackup("Locked Phone");
		selectSummary("Contacts");
		answerPassword("wrong");
		// The second prompt is the retry message. Answering null cancels it.
		assertEquals("Incorrect backup password, please try again.", answerPassword(null));
		waitFor(() -> shell("Accessing Contacts Data") == null);
		// After cancelling, no page is loaded.
		assertEquals("about:blank", ui(() -> browser.getUrl()));
	}

	@Test
	public void upgradeLinkOpensTheLicenceDialogWhichRefusesCodes() throws Exception {
		selectBackup("Full Phone");
		selectSummary("Contacts");
		page();
		// Polled until the page holds the upgrade link, then clicked once.
		waitFor(() -> browser.evaluate("var a = document.querySelector('a[href^=\"upgrade://\"]'); if (a) a.click(); return !!a;")); // once the page is shown
		Shell licence = dialog("Unlock the Full Decipher Backup Browser!");
		// An empty code is refused; so is a well-formed but unknown one below.
		click(licence, "Register"); // no code
		press(dialog("Invalid Code"), "Ok");
		// The second text field takes the code.
		ui(() -> { find(licence, Text.class).get(1).setText("BB-0000-1111"); return null; });
		click(licence, "Register");
		press(dialog("Invalid Code"), "Ok");
		click(licence, "Cancel");
		waitFor(() -> licence.isDisposed());
	}

	static ScavengerHTMLSummary summary(String title) {
		// Each summary row carries its ScavengerHTMLSummary as item data.
		return ui(() -> (ScavengerHTMLSummary) summaries.getItem(summaryTitles().indexOf(title)).getData());
	}

	/** the Full backup opened by a filter of its own, did 0 */
	static ScavengerFileFilter openFull() {
		// Kept apart from the window's filter, so these calls leave the UI's open backup alone.
		ScavengerFileFilter filter = new ScavengerFileFilter();
		filter.handleBackupLocation(-1, full.dir.getPath(), new HashMap());
		filter.openBackupDID(0L);
		return filter;
	}

	static ArrayList<String> names(TreeItem[] items) {
		ArrayList<String> names = new ArrayList<String>();
		for (TreeItem i : items) names.add(i.getText());
		return names.isEmpty() ? null : names;
	}

	static TreeItem item(TreeItem[] items, String name) {
		for (TreeItem i : items) if (i.getText().equals(name)) return i;
		return null;
	}

	/** the files under dir, as relative paths */
	static String files(File dir) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		// The TreeSet sorts the paths, so the result compares as one string.
		Files.walk(dir.toPath()).filter(Files::isRegularFile).forEach(p -> names.add(dir.toPath().relativize(p).toString()));
		return names.toString();
	}
}
