import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Backup Repair (REPAIR) jobs, driven through CleanerBrowser's pages under Xvfb as CleanerMain opens it.
public class RepairTest {
	/**
	 * Forty hex characters.
	 */
	static final String UDID = "0123456789abcdef0123456789abcdef01234567";
	/**
	 * Each backup carries this date; the list shows it in globalShortFormatter's format.
	 */
	static final Date DATE = TestBackups.date(2015, 3, 1);
	static TestPages page;
	File root;

	@BeforeClass
	public static void open() throws Exception {
		TestPages.setUp("REPAIR");
		page = new TestPages(new CleanerBrowser(TestPages.display));
	}

	@Before
	public void home() throws Exception {
		// A new home per test gives every test an empty backup folder.
		File home = Files.createTempDirectory("repair").toFile();
		System.setProperty("user.home", home.getPath());
		root = TestBackups.backupRoot(home);
		root.mkdirs();
		// A crash recorded by an earlier test would otherwise fail this one.
		TestPages.crash = null;
	}

	// ---- jobs ----

	@Test
	public void welcomeThenBackupList() throws Exception {
		backup("a", "Alice iPhone").write();
		ours("b", "0");
		// c is listed as a repaired copy like b, even though its dpc.dpc is empty.
		ours("c", ""); // unreadable dpc.dpc
		show("repair_welcome.html");
		page.click("a[href='repair_backup_select.html']");
		page.waitFor("$('#done_loading_info').is(':visible')");
		String list = page.text("#backup_list");
		assertTrue(list, list.contains("Alice iPhone - " + CleanerBrowser.globalShortFormatter.format(DATE) + " - iOS 8.4"));
		assertEquals(2, page.count("#backup_list a:contains('created by Decipher Backup Repair')"));
		assertEquals(2, page.count("#backup_list button:contains('Delete this backup')"));
		// advanced repair answers "Not Available in Trial"
		assertEquals(2, page.count("#backup_list button[disabled]:contains('Advanced Repair Not Available in Trial')"));
		// The trial offers no advanced-repair link at all.
		assertEquals(0, page.count("#backup_list [onclick*='bkadvrpr://']"));
	}

	@Test
	public void analyzeShowsFindings() throws Exception {
		faulty();
		analyze("Alice iPhone");
		for (String id : new String[] { "missing_files", "incorrect_size", "incorrect_summary", "not_allowed", "not_installed", "missing_kb_settings" })
			assertTrue(id, page.visible("#" + id));
		assertTrue(page.text("#incorrect_size").contains("Library/size.txt"));
		assertTrue(page.text("#incorrect_summary").contains("Library/hash.txt"));
		assertTrue(page.text("#not_installed").contains("AppDomain-com.example.gone"));
		// Manifest.mbdb is present, so no rebuild is offered.
		assertFalse(page.visible("#rebuild_mbdb"));
	}

	@Test
	public void repairMakesASafeToEraseCopy() throws Exception {
		TestBackups b = faulty();
		File orig = b.fileFor("HomeDomain", "Library/ok.txt");
		repair("Alice iPhone");
		File copy = copy();
		// The copy hard-links unchanged data files instead of duplicating them.
		assertTrue(Files.isSameFile(orig.toPath(), new File(copy, orig.getName()).toPath())); // hard link
		NSDictionary info = (NSDictionary) PropertyListParser.parse(new File(copy, "Info.plist"));
		assertEquals("Decipher Repaired Alice iPhone", info.objectForKey("Display Name").toString());
		assertEquals("0", FileUtils.readFileToString(new File(copy, "dpc.dpc"), "UTF-8").trim());
		// The missing file is filled from the older backup of the same device. plain gives both
		// records the same times.
		assertEquals("from the older backup", FileUtils.readFileToString(new File(copy, b.fileFor("HomeDomain", "Library/missing.txt").getName()), "UTF-8"));
		ArrayList<MBDB.Record> mbdb = MBDB.parseMBDB(copy);
		// Contacts.sqlite names Media/pic.jpg and its file exists without a record, so the repair
		// adds one.
		assertNotNull(MBDB.findRecord(mbdb, "AppDomain-net.whatsapp.WhatsApp", "Library/Media/pic.jpg"));
		String log = page.text("#savings_detail");
		assertTrue(log, log.contains("Replaced missing file in HomeDomain with a copy we found in another backup."));
		assertTrue(log, log.contains("Removing unallowed file from backup."));
		assertTrue(log, log.contains("Removing files for app with missing manifest entry: AppDomain-com.example.gone."));
		assertTrue(log, log.contains("Removing reference to missing file in HomeDomain from the backup."));
	}

	@Test
	public void nextReachesActivationAndRestorePreparation() throws Exception {
		File bk = ours("b", "0");
		list();
		page.click("#backup_list a:contains('Decipher Repaired Alice')");
		page.waitFor("location.href.endsWith('activate.html') && $('#need_code').is(':visible')");
		assertFalse(page.visible("#need_activation"));
		assertEquals("repair", page.text(".verb"));
		assertEquals("Decipher Repaired Alice iPhone Backup", page.text(".devicename"));
		assertEquals("Register", page.text("#register_verb"));
		assertTrue(page.text("#additional-info").contains("Watch the video"));
		// Register opens the licence-code dialog, which refuses the code
		page.click("#activate_button");
		Shell dialog = TestPages.shell("Unlock the Full Decipher Backup Repair!");
		TestPages.control(dialog, Text.class, true).setText("AAAA-BBBB-CCCC");
		TestScavengerApp.click(TestPages.control(dialog, Button.class, false)); // Register, as a user clicks it
		TestPages.shell("Invalid Code");
		// Every shell except the browser's own is disposed, including the dialog and the error
		// box.
		for (Shell s : TestPages.display.getShells())
			if (s != page.ui.getShell())
				s.dispose();
		// past the licence gate: the restore step itself (validateBackupForRestore), as the licensed path loads it
		show("restore.html");
		page.waitFor("$('#restore_instructions').is(':visible')");
		assertEquals("repaired", page.text(".verb-past:first"));
		NSDictionary status = (NSDictionary) PropertyListParser.parse(new File(bk, "Status.plist"));
		assertEquals("finished", status.objectForKey("SnapshotState").toString());
		ArrayList<MBDB.Record> mbdb = MBDB.parseMBDB(bk);
		assertTrue(MBDB.hasNeededKeyboardDirectories(mbdb));
		// size.txt holds "1234", so its length goes from the stale 10 back to 4.
		assertEquals(4, MBDB.findRecord(mbdb, "HomeDomain", "Library/size.txt").length.intValue());
		page.click("#finished");
		page.waitFor("location.href.endsWith('repair_finished.html') && $('.devicename').text() != ''");
	}

	@Test
	public void deleteRepairedCopy() throws Exception {
		backup("a", "Alice iPhone").write();
		File bk = ours("b", "0");
		// 500 files make the delete take long enough for the progress bar to move.
		for (int i = 0; i < 500; i++)
			new File(bk, "f" + i).createNewFile();
		list();
		// the bar's width each time the shown dialog changes, recorded as it happens (the list reloads after);
		// without the fade, the dialog is shown at once
		List<Object> widths = new Vector<Object>();
		BrowserFunction record = new BrowserFunction(page.ui.myBrowser, "recordDeleting") {
			public Object function(Object[] args) {
				widths.add(args[0]);
				return null;
			}
		};
		// $.support.transition = false shows the modal at once, without the fade. window.old marks
		// this page, so its absence means the list has reloaded.
		page.eval("new MutationObserver(function() { if ($('#delete-modal').is(':visible')) recordDeleting(parseFloat($('#deleting_bar')[0].style.width)); })"
				+ ".observe($('#delete-modal')[0], { attributes: true, subtree: true }); $.support.transition = false; window.old = 1;");
		page.click("#backup_list a:contains('Decipher Repaired') button");
		page.waitFor("!window.old && $('#done_loading_info').is(':visible')");
		record.dispose();
		// The bar must have been seen wider than 0 at least once while the dialog was shown.
		assertTrue(widths.toString(), widths.stream().anyMatch(w -> ((Number) w).doubleValue() > 0));
		assertFalse(bk.exists());
		assertEquals(1, page.count("#backup_list a"));
		assertTrue(page.text("#backup_list").contains("Alice iPhone"));
	}

	@Test
	public void encryptedBackupAsksForThePassword() throws Exception {
		TestBackups b = backup("e", "Alice iPhone");
		b.manifest.put("IsEncrypted", true);
		b.manifest.put("BackupKeyBag", new NSData(TestKeybags.makeKeybag("secret")));
		// A record in an encrypted backup with no key of its own.
		plain(b.add("HomeDomain", "Library/keyless.txt", "keyless".getBytes()));
		MBDB.Record wrong = b.add("HomeDomain", "Library/wrong.txt", "wrong key".getBytes());
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.WRAP_MODE, new SecretKeySpec(TestKeybags.random(32), "AES"));
		// The 44-byte key field holds, from byte 4, a 40-byte AES key wrap of a 32-byte key. It is
		// wrapped under a random key, not one from the keybag, so the password cannot unwrap it.
		wrong.unknown1 = new byte[44];
		System.arraycopy(c.wrap(new SecretKeySpec(TestKeybags.random(32), "AES")), 0, wrong.unknown1, 4, 40);
		b.write();
		analyze("Alice iPhone");
		assertTrue(page.visible("#not_encrypted"));
		TestPages.password("secret");
		page.click("#next_button");
		page.waitFor("$('#move-to-restore-activate').is(':visible')");
		String log = page.text("#savings_detail");
		assertTrue(log, log.contains("Fixing an incorrectly-encrypted file in HomeDomain."));
		assertTrue(log, log.contains("Skipping file encrypted with an old or incorrect password in HomeDomain."));
		// The keyless file comes out with a 44-byte key field.
		assertEquals(44, MBDB.findRecord(MBDB.parseMBDB(copy()), "HomeDomain", "Library/keyless.txt").unknown1.length);
	}

	@Test
	public void supportAndBackupsFolderLinksOpenThroughTheShell() throws Exception {
		list();
		page.click("a[href='openBackups://']");
		page.waitHandled("openbackups://"); // webkit lowercases the scheme
		show("repair_finished.html");
		page.click("a[href='dbrhelp://']");
		page.waitHandled("dbrhelp://");
	}

	// ---- other cases ----

	@Test
	public void backupWithoutManifestMbdbIsRebuiltFromTheCameraRoll() throws Exception {
		TestBackups b = backup("n", "Alice iPhone").write();
		// With the index gone, the analysis has only Photos.sqlite and the data files to go on.
		new File(b.dir, "Manifest.mbdb").delete();
		File photos = TestBackups.sqlite(b.dir, "p.sqlite", "create table ZGENERICASSET(ZDIRECTORY text, ZFILENAME text)",
				"insert into ZGENERICASSET values('DCIM/100APPLE', 'IMG_0001.JPG')");
		photos.renameTo(b.fileFor("CameraRollDomain", "Media/PhotoData/Photos.sqlite"));
		File photo = b.fileFor("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG");
		Files.write(photo.toPath(), "jpeg".getBytes());
		analyze("Alice iPhone");
		assertTrue(page.visible("#rebuild_mbdb"));
		page.click("#next_button");
		page.waitFor("$('#move-to-restore-activate').is(':visible')");
		File copy = copy();
		assertNotNull(MBDB.findRecord(MBDB.parseMBDB(copy), "CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG"));
		// The rebuilt copy still links the photo's data file rather than copying it.
		assertTrue(Files.isSameFile(photo.toPath(), new File(copy, photo.getName()).toPath()));
	}

	// the repair's CopyCache: a linked file asked for writing is copied first; a file copied in is read from the copy
	@Test
	public void copyCacheWritesToACopyAndReadsWhatItCopiedIn() throws Exception {
		File orig = new File(root, "orig"), made = new File(root, "made"), other = new File(root, "other.txt");
		orig.mkdirs();
		made.mkdirs();
		Files.write(new File(orig, "a").toPath(), "original".getBytes());
		Files.write(other.toPath(), "other".getBytes());
		CopyCache cc = new CopyCache(orig, made);
		cc.linkIfNeeded("a");
		// Writing to "a" goes to a private copy, so the linked original keeps "original".
		Files.write(cc.copyForWriteIfNeeded("a").toPath(), "changed".getBytes());
		assertEquals("original", FileUtils.readFileToString(new File(orig, "a"), "UTF-8"));
		assertTrue(cc.copyExternal("b", other));
		// A file copied in from outside is read from the made folder.
		assertEquals(new File(made, "b"), cc.getPathForRead("b"));
	}

	@Test
	public void emptyBackupFolderListsNothing() throws Exception {
		list();
		assertEquals(0, page.count("#backup_list a"));
	}

	// ---- backups ----

	TestBackups backup(String id, String name) {
		return new TestBackups(root, id, UDID, name, "8.4", DATE);
	}

	// a record without an encryption key, with fixed times (a sibling backup's copy matches on them)
	static MBDB.Record plain(MBDB.Record r) {
		r.unknown1 = null;
		// Fixed times in seconds since 1970, 1400000000. Two backups' records of the same file
		// then match on them.
		r.time1 = r.time2 = 1400000000;
		return r;
	}

	// a copy repaired earlier: dpc.dpc holds mark, one record has a stale length
	File ours(String id, String mark) throws Exception {
		TestBackups b = backup(id, "Decipher Repaired Alice iPhone");
		// The record says 10 bytes, but the file holds 4.
		plain(b.add("HomeDomain", "Library/size.txt", "1234".getBytes())).length = java.math.BigInteger.TEN;
		b.write();
		FileUtils.writeStringToFile(new File(b.dir, "dpc.dpc"), mark, "UTF-8");
		return b.dir;
	}

	// a backup with planted faults, and an older backup of the same device holding its missing file
	TestBackups faulty() throws Exception {
		TestBackups older = backup("older", "Alice iPhone (older)");
		plain(older.add("HomeDomain", "Library/missing.txt", "from the older backup".getBytes()));
		older.write();
		TestBackups b = backup("a", "Alice iPhone");
		((NSDictionary) b.manifest.objectForKey("Applications")).put("net.whatsapp.WhatsApp", new NSDictionary());
		plain(b.add("HomeDomain", "Library/ok.txt", "ok".getBytes()));
		plain(b.add("HomeDomain", "Library/missing.txt", "from the older backup".getBytes()));
		// The record stays but its file is gone, so it shows under missing_files.
		b.fileFor("HomeDomain", "Library/missing.txt").delete();
		plain(b.add("HomeDomain", "Library/size.txt", "1234".getBytes()));
		// The record says 4 bytes; the file holds 3.
		Files.write(b.fileFor("HomeDomain", "Library/size.txt").toPath(), "123".getBytes());
		plain(b.add("HomeDomain", "Library/hash.txt", "abcd".getBytes()));
		// The size still matches, but the content differs from the stored SHA-1.
		Files.write(b.fileFor("HomeDomain", "Library/hash.txt").toPath(), "abce".getBytes());
		// The call history is what the test expects under not_allowed.
		plain(b.add("HomeDomain", "Library/CallLog/call_history.db", "calls".getBytes()));
		plain(b.add("AppDomain-com.example.gone", "Documents/a.txt", "gone".getBytes()));
		TestBackups.sqlite(b.dir, "c.sqlite", "create table ZWASTATUS(ZPICTUREPATH text)", "insert into ZWASTATUS values('Media/pic.jpg')")
				.renameTo(b.fileFor("AppDomain-net.whatsapp.WhatsApp", "Documents/Contacts.sqlite"));
		// The picture is written without a record, so only Contacts.sqlite points to it.
		Files.write(b.fileFor("AppDomain-net.whatsapp.WhatsApp", "Library/Media/pic.jpg").toPath(), "pic".getBytes());
		return b.write();
	}

	// the new "... Safe to Erase" folder
	File copy() {
		// Exactly one new copy must exist; the assert fails otherwise.
		File[] made = root.listFiles((d, n) -> n.startsWith("Decipher Backup Repair") && n.endsWith("Safe to Erase"));
		assertEquals(1, made.length);
		return made[0];
	}

	// ---- driving the pages (TestPages) ----

	void list() {
		show("repair_backup_select.html");
		page.waitFor("$('#done_loading_info').is(':visible')");
	}

	void analyze(String name) {
		list();
		// The " - " after the name keeps "Alice iPhone" from matching "Alice iPhone (older)".
		page.click("#backup_list a:contains('" + name + " - ')");
		page.waitFor("location.href.endsWith('repair_analyze.html') && !$('#next_button').hasClass('disabled')");
	}

	void repair(String name) {
		analyze(name);
		page.click("#next_button");
		page.waitFor("location.href.endsWith('clean.html') && $('#move-to-restore-activate').is(':visible')");
	}

	static void show(String file) {
		// window.old is set on the current page only. The wait is over once it is gone from the
		// loaded page and jQuery is up.
		page.eval("window.old = 1;");
		page.load("res/cleaner/" + file);
		page.waitFor("!window.old && location.href.endsWith('" + file + "') && window.jQuery");
	}
}
