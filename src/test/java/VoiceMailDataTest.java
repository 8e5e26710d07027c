import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** VOICEMAIL: a made-up backup's voicemail.db, .amr files and greeting loaded through BackupLoader into vm.sqlite. */
public class VoiceMailDataTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static PDBVM pdb;
	static String did;
	static final Date BACKUP = TestBackups.date(2013, 10, 1);

	// a short AMR-NB file: header and 4.75 kbit/s frames
	static byte[] amr() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 6-byte AMR-NB magic header.
		out.write("#!AMR\n".getBytes(), 0, 6);
		for (int i = 0; i < 50; i++)
			out.write(new byte[] {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 13);
		return out.toByteArray();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before BackupLoader and PDBVM run, like user.home.
		System.setProperty("kind", "VOICEMAIL");
		File home = tmp.newFolder("home");
		System.setProperty("user.home", home.getAbsolutePath());
		File work = tmp.newFolder("work");
		TestBackups b = new TestBackups(TestBackups.backupRoot(home), "vm1", "udid-2", "VM Phone", "7.1", BACKUP);
		// the second voicemail is only in voicemail.db-wal
		b.addVoicemails(work, amr(), 1, new String[] {"+15550100001", "1370000000", "12"}, new String[] {null, "1375000000", "30", "+15550100009"});
		b.add("HomeDomain", "Library/Voicemail/Greeting.amr", amr());
		b.addAddressBook(work, new String[] {"Alice", "Smith", "+1 (555) 010-0001"});
		b.write();
		pdb = new PDBVM();
		new BackupLoader(null).loadBackups(pdb);
		did = String.valueOf(((HashMap) pdb.loadDeviceInfo().values().iterator().next()).get("did"));
	}

	static ArrayList<PDBVM.VMMessage> voicemails(String device) throws Exception {
		final ArrayList<PDBVM.VMMessage> list = new ArrayList<PDBVM.VMMessage>();
		pdb.queryFor(null, device, true, new PDB.I() {
			public void processMessage(PDB.Message m) {
				list.add((PDBVM.VMMessage) m);
			}
		});
		return list;
	}

	@Test
	public void loadsVoicemailsAudioAndGreeting() throws Exception {
		// The greeting is dated at the backup time, so it comes first, ahead of 1375000000 and
		// 1370000000.
		ArrayList<PDBVM.VMMessage> all = voicemails(did); // newest first
		assertEquals(3, all.size());
		assertEquals("Voicemail length 0 from Outgoing Greeting", all.get(0).toString());
		// Compared in whole seconds, so only the second must match.
		assertEquals(BACKUP.getTime() / 1000, all.get(0).date.getTime() / 1000);
		assertEquals("Voicemail length 30 from +15550100009", all.get(1).toString());
		// The stored times are Unix seconds, hence the 1000x factor.
		assertEquals(new Date(1370000000000L), all.get(2).date);
		for (PDBVM.VMMessage m : all)
			assertEquals(amr().length, m.associatedFiles().get(0).length());
		assertEquals("Alice Smith", MessagesDict.lookupNameForContact(did, "+15550100001", false));

		// read the way the window does, and played as MP3 made by ffmpeg
		MessagesDict.ResourceIterator<PDB.Message> it = new MessagesDict(pdb).getMsgItrForRecipientAndDevice("+15550100001", did, true);
		PDBVM.VMMessage m = (PDBVM.VMMessage) it.next();
		it.close();
		String mp3 = m.getAudio("Alice Smith");
		assertTrue(mp3.endsWith(".mp3") && new File(mp3).length() > 0);
	}

	/** an encrypted backup's voicemail whose file key does not unwrap (as with an older password) keeps no audio, for a later sync */
	@Test
	public void undecryptableVoicemailKeepsNoAudio() throws Exception {
		TestBackups b = new TestBackups(TestBackups.backupRoot(new File(System.getProperty("user.home"))), "vm2", "udid-3", "Locked Phone", "7.1", BACKUP);
		b.addVoicemails(tmp.newFolder(), amr(), new String[] {"+15550100003", "1370000000", "5"});
		b.encrypt("right").records.get(0).unknown1[20] ^= 1; // the key of 1.amr
		b.write();
		TestPages.password("right");
		new BackupLoader(null).loadBackups(pdb);
		for (Object d : pdb.loadDeviceInfo().values())
			if ("UDID-3".equals(((HashMap) d).get("udid"))) {
				ArrayList<PDBVM.VMMessage> locked = voicemails(String.valueOf(((HashMap) d).get("did")));
				assertEquals(1, locked.size());
				assertNull(locked.get(0).associatedFiles());
				return;
			}
		fail("no device UDID-3");
	}

	@Test
	public void resyncAddsNoDuplicates() throws Exception {
		// JUnit may run this before or after the locked-phone test. Either way the first device
		// must still hold exactly 3.
		new BackupLoader(null).loadBackups(pdb);
		assertEquals(3, voicemails(did).size());
	}
}
