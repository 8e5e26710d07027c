import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

import com.dd.plist.NSDictionary;

/** CLEANER (Decipher Phone Cleaner): device toolkit, backup analysis, PDF and registration, with the stand-in's phone. */
public class PhoneReportTest {
	/**
	 * The phone is the one BatteryStatusTest uses, so its backups below match the connected
	 * device.
	 */
	static final String UDID = BatteryStatusTest.UDID;
	static TestPages pages;
	static File xml, fo;
	static String activationName;

	@BeforeClass
	public static void open() throws Exception {
		TestPages.setUp("CLEANER");
		File root = TestBackups.backupRoot(TestPages.home), tmp = Files.createTempDirectory("pr").toFile();
		// The encoded 40x30 picture is padded with zeros to 1,200,000 bytes, so the file still
		// starts as a JPEG but is large. The same bytes serve as an SMS attachment and as a camera
		// roll photo.
		byte[] photo = jpeg(1200000);
		// Record times are in seconds, so the millisecond value from getTime() is divided by 1000.
		long old = TestBackups.date(2015, 3, 1).getTime() / 1000;
		// Both backups are of the connected phone. Only "good" gets an sms.db.
		for (String id : new String[] { "good", "nosms" }) {
			TestBackups b = new TestBackups(root, id, UDID, "Test iPhone", "9.2.1", TestBackups.date(2015, 6, 1));
			// sms.db lists IMG_1 alone, so IMG_2 is an attachment file with no row pointing at it.
			if (id.equals("good"))
				b.add("HomeDomain", "Library/SMS/sms.db", TestBackups.sqlite(tmp, "sms.db", "CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY, filename TEXT)",
						"INSERT INTO attachment VALUES (1, '~/Library/SMS/Attachments/aa/01/IMG_1.JPG')"));
			b.add("MediaDomain", "Library/SMS/Attachments/aa/01/IMG_1.JPG", photo);
			// jpeg(0) is the picture at its encoded size, with no padding.
			b.add("MediaDomain", "Library/SMS/Attachments/bb/02/IMG_2.JPG", jpeg(0));
			b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", photo);
			for (String app : new String[] { "com.example.runner", "com.example.gone" }) {
				b.add("AppDomain-" + app, "Documents/data.db", new byte[2048]);
				NSDictionary entry = new NSDictionary();
				entry.put("ContainerContentClass", "Data/Application");
				((NSDictionary) b.manifest.get("Applications")).put(app, entry);
			}
			// This must come after the last add and before write, or later records keep their own
			// times.
			for (MBDB.Record r : b.records)
				r.time1 = r.time2 = r.time3 = old;
			b.write();
		}
		// This backup is of a device that is not connected, and it holds no records.
		new TestBackups(root, "other", "00000000000000000000000000000000000000bb", "Other iPhone", "9.2.1", TestBackups.date(2015, 5, 1)).write();
		pages = new TestPages(new PhoneReport(TestPages.display));
	}

	/**
	 * Runs both before and after each test, so the next test or class starts from reset phones.
	 */
	@Before
	@After
	public void phone() throws Exception {
		TestPages.resetPhones();
	}

	static byte[] jpeg(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		// copyOf pads with zeros up to size. It never cuts the picture short, because size is
		// raised to at least the encoded length.
		return Arrays.copyOf(out.toByteArray(), Math.max(size, out.size()));
	}

	private static void analyse(String backup) {
		pages.load("res/report/backup_select.html");
		pages.waitFor("location.href.endsWith('backup_select.html') && $('#done_loading_info').is(':visible')");
		// The encoded "/" before the id keeps "good" from also matching a link whose id merely
		// ends in "good".
		pages.click("#backup_list a[href$='%2F" + backup + "']");
	}

	private static void analysed() throws Exception {
		// The analysis runs once per class; pdfHasAPagePerSection and registrationRefusesCode
		// share its result.
		if (xml != null)
			return;
		File apps = new File(TestPages.phones(), UDID + "/Apps.plist"); // Notepad without a display name
		// Dropping Notepad's display name must happen before the analysis, so the report writes
		// "Unknown Name", as checked in pdfHasAPagePerSection.
		Files.writeString(apps.toPath(), Files.readString(apps.toPath()).replace("<key>CFBundleDisplayName</key><string>Notepad</string>", ""));
		analyse("good");
		pages.waitFor("location.href.endsWith('activate.html') && $('#need_code').is(':visible')");
		activationName = pages.text(".devicename");
		// Kept in static fields so pdfHasAPagePerSection can set them back on the UI before
		// loading generate.html.
		xml = ((PhoneReport) pages.ui)._foXML;
		fo = ((PhoneReport) pages.ui)._foTmp;
	}

	/** device list, toolkit, and "Purge photo thumbnails" deleting the phone's PhotoData/Thumbnails, file by file */
	@Test
	public void toolkitPurgesThumbnails() {
		pages.load("res/report/welcome.html");
		pages.waitFor("location.href.endsWith('welcome.html') && $('#update_available').length");
		pages.click("a[href='device-select.html']");
		pages.waitFor("location.href.endsWith('device-select.html') && $('#done_loading_info').is(':visible')");
		pages.click("#device_list a[href*='" + UDID + "']");
		pages.waitFor("location.href.endsWith('toolkit.html')");
		File media = new File(TestPages.phones(), UDID + "/Media");
		assertTrue(new File(media, "PhotoData/Thumbnails").isDirectory());
		// Each new status replaces the old one, so the observer collects every text shown. Only
		// the final "Done!" is left on the page at the end.
		pages.eval("window.seen = ''; new MutationObserver(function() { seen += $('#status_detail').text() + '\\n'; }).observe($('#status_detail')[0], { childList: true });");
		pages.click("a[href='thumbnails.html']");
		// indexOf == 0 means the status starts with "Done!".
		pages.waitFor("$('#status_detail').text().indexOf('Done!') == 0");
		assertFalse(new File(media, "PhotoData/Thumbnails").exists());
		String seen = (String) pages.eval("return seen;");
		assertTrue(seen, seen.contains("Deleting /PhotoData/Thumbnails/158x158.ithmb...\n") && seen.contains("Deleting /PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_0001.JPG/5003.JPG...\n"));
		// Only the thumbnails go; the photo they were made from stays.
		assertTrue(new File(media, "DCIM/100APPLE/IMG_0001.JPG").exists());
	}

	/** a backup of a phone that is not connected */
	@Test
	public void unconnectedPhoneShowsNoDevice() {
		analyse("other");
		pages.waitFor("location.href.endsWith('analyze.html') && $('#nodevice').is(':visible')");
	}

	/** without sms.db the SMS orphans report stops the analysis ("record is null") before activation */
	@Test
	public void backupWithoutSmsDb() {
		analyse("nosms");
		// waitFor throws AssertionError when it times out. The failed analysis's message is
		// somewhere in that error's cause chain.
		try {
			pages.waitFor("location.href.endsWith('activate.html')", 20000);
			fail("analysis went through without sms.db");
		} catch (AssertionError e) {
			String causes = "";
			for (Throwable t = e.getCause(); t != null; t = t.getCause())
				causes += t.getMessage();
			assertTrue(causes, causes.contains("record is null"));
		} finally {
			// Cleared in finally so the recorded crash doesn't fail the tests that follow.
			TestPages.crash = null;
		}
	}

	/** a backup of the connected phone runs the eight reports and stops at activation (every run is a trial);
	 * past the licence gate, generate.html turns the analysis XML into a PDF with a page per report section */
	@Test
	public void pdfHasAPagePerSection() throws Exception {
		analysed();
		assertEquals("Test iPhone", activationName);
		int sections = 0;
		// Every child of the root except deviceSpace counts as one report section.
		for (Node n = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (!n.getNodeName().equals("deviceSpace"))
				sections++;
		assertEquals(8, sections);
		assertTrue(Files.readString(xml.toPath()).contains("<name>Unknown Name</name>"));
		((PhoneReport) pages.ui)._foXML = xml;
		((PhoneReport) pages.ui)._foTmp = fo;
		pages.load("res/report/generate.html");
		pages.waitFor("location.href.endsWith('generate.html') && $('#nextbutton').is(':visible')");
		// ISO-8859-1 maps each byte to one char, so the binary PDF can be searched without
		// decoding errors.
		String pdf = new String(Files.readAllBytes(new File(TestPages.home, "Downloads/dpr_report.pdf").toPath()), StandardCharsets.ISO_8859_1);
		// (?!s) skips the "/Type /Pages" tree nodes, so only leaf pages are counted.
		Matcher m = Pattern.compile("/Type /Page\\b(?!s)").matcher(pdf);
		int pageCount = 0;
		while (m.find())
			pageCount++;
		assertEquals(sections, pageCount);
	}

	/** a file is described by its text message when sms.db has one, else by domain and path, each as one closed element */
	@Test
	public void fileDescriptions() throws Exception {
		TestBackups b = new TestBackups(Files.createTempDirectory("fd").toFile(), "fd", UDID, "Test iPhone", "9.2.1", TestBackups.date(2015, 6, 1));
		// One received message dated 400000000 with attachment IMG_3.JPG. Its databases go in the
		// folder above the backup.
		b.addMessages(b.dir.getParentFile(), jpeg(0), new String[] { "+15550101", "hi", "400000000", "0", "IMG_3.JPG" });
		StringWriter out = new StringWriter();
		Report report = new ReportSMSOrphans();
		for (MBDB.Record r : b.records)
			report.writeXMLFileDescribe(r, b.dir, new ImmutablePair<Keybag, Boolean>(null, false), b.records, out);
		// The attachment record is added before sms.db, so its <sms> element comes first. sms.db
		// has no message of its own, so it falls back to <misc>.
		assertTrue(out.toString(), out.toString().matches("<sms><date>[^<]+</date><from>\\+15550101</from><recp>\\+15550101</recp></sms><misc><domain>HomeDomain</domain><path>Library/SMS/sms.db</path></misc>"));
	}

	/** the register link opens the licence-code dialog, which refuses a code; licmgmt is handled, not loaded */
	@Test
	public void registrationRefusesCode() throws Exception {
		analysed();
		pages.load("res/report/activate.html");
		pages.waitFor("location.href.endsWith('activate.html') && $('#need_code').is(':visible')");
		pages.click("a[href='licmgmt.html']");
		// The licmgmt link is intercepted by the UI rather than loaded as a page.
		pages.waitHandled("licmgmt.html");
		pages.click("#activate_button");
		Shell dialog = TestPages.shell("Unlock the Full Decipher Phone Cleaner!");
		TestPages.control(dialog, Text.class, true).setText("ABCD-EFGH-1234");
		TestScavengerApp.click(TestPages.control(dialog, Button.class, false)); // Register, as a user clicks it
		// The error shell is closed first, then the dialog beneath it.
		TestPages.shell("Invalid Code").close();
		dialog.close();
	}
}
