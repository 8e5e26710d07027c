import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** ADDRESSBOOK (Decipher Contact Browser): its own name, icons and welcome on the Backup Browser's window and summaries. */
public class ContactBrowserTest extends TestScavengerApp {
	@BeforeClass
	public static void startWithABackup() throws Exception {
		startKind("ADDRESSBOOK");
	}

	/**
	 * Also used by other kinds' tests: one backup, "Card Phone", with a single contact.
	 */
	static void startKind(String kind) throws Exception {
		File root = setUp(kind);
		TestBackups b = new TestBackups(root, "AB", "7777777777777777777777777777777777777777", "Card Phone", "8.1", TestBackups.date(2014, 5, 1));
		b.addAddressBook(Files.createTempDirectory("data").toFile(), new String[] { "Ann", "Archer", "+1 (555) 010-1111" });
		b.write();
		start();
	}

	/** the window's title and icons, the welcome page, and the summaries of a backup with contacts */
	static void checkProduct(String title, String icon, String welcome) throws Exception {
		assertEquals(title, ui(() -> window.getText()));
		// assertSame passes only if loadImage returns the very Image the window holds.
		assertSame(ui(() -> Util.loadImage(display, "res/" + icon + "16.png")), ui(() -> window.getImages()[0]));
		// The welcome URL carries trial=yes and devices=1 for the one backup.
		assertTrue(ui(() -> browser.getUrl()).startsWith("http://vendor.example/welcome/" + welcome + "?trial=yes&devices=1"));
		selectBackup("Card Phone");
		// Contacts, plus the three summaries every backup has.
		assertEquals(Arrays.asList("Contacts", "All Files", "Photo App Files", "IMEI and Serial Number"), summaryTitles());
		selectSummary("Contacts");
		assertTrue(page().contains("Ann Archer"));
	}

	@Test
	public void startsAsTheContactBrowser() throws Exception {
		checkProduct("Decipher Contact Browser 5", "cb_icon", "cb-welcome.html");
	}
}
