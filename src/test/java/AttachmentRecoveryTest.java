import org.junit.BeforeClass;
import org.junit.Test;

/** TMATTACH (DTM Attachment Recovery): its own name, icons and welcome on the Backup Browser's window and summaries. */
public class AttachmentRecoveryTest extends TestScavengerApp {
	@BeforeClass
	public static void startWithABackup() throws Exception {
		ContactBrowserTest.startKind("TMATTACH");
	}

	@Test
	public void startsAsAttachmentRecovery() throws Exception {
		// Same checks as the Contact Browser, with this kind's title, icon file prefix and welcome
		// page.
		ContactBrowserTest.checkProduct("BETA: DTM Attachment Recovery 9", "icon", "tma-welcome.html");
	}
}
