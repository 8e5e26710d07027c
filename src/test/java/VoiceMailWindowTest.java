import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The VOICEMAIL window on a made-up backup: two voicemails from Alice, one from Bob. */
public class VoiceMailWindowTest extends TestSplitterApp {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File out;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("kind", "VOICEMAIL");
		File home = tmp.newFolder("home"), work = tmp.newFolder("work");
		out = tmp.newFolder("out");
		System.setProperty("user.home", home.getAbsolutePath());
		TestBackups b = new TestBackups(TestBackups.backupRoot(home), "b1", "udid-1", "Test Phone", "8.1", TestBackups.date(2014, 3, 1));
		ByteArrayOutputStream wav = new ByteArrayOutputStream(); // ffmpeg reads the audio by its content
		// 8000 one-byte frames at 8000 Hz make 1 second of silence.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000, 8, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, wav);
		// The durations are in seconds: 65 shows as "1 Minutes, 05 Seconds". Alice's 1380000000 is
		// her older voicemail. Bob's is oldest of all, so he is listed second.
		b.addVoicemails(work, wav.toByteArray(), new String[] { "+15550100001", "1380000000", "65" },
				new String[] { "+15550100001", "1380001000", "5" }, new String[] { "bob@example.com", "1370000000", "7" });
		b.addAddressBook(work, new String[] { "Alice", "Smith", "+1 (555) 010-0001" }, new String[] { "Bob", "Jones", "bob@example.com" });
		b.write();

		display = Display.getDefault();
		Main.icons = Main.getIcons(display);
		start(new SplitterVM(display) {
			@Override
			protected String getSavePath(String initialName) {
				return new File(out, initialName).getPath();
			}
		}, new PDBVM());
	}

	@Test
	public void callersAndOneVoicemailInTrialWithClickToOpen() throws Exception {
		String text = open(0, "Click to Open");
		assertTrue(text, text.startsWith("Voicemails from Alice Smith"));
		assertTrue(text.contains("1 Minutes, 05 Seconds") && !text.contains("0 Minutes, 05 Seconds")); // the oldest only
		assertTrue(browser.getText().contains("upgrade://UDID-1"));
		assertTrue(browser.getText().contains("/res/" + window.IN_BUBBLE));
		String url = browser.getUrl(), audio = (String) browser.evaluate("return document.querySelector('a[href^=display]').href;");
		browser.execute("document.querySelector('a[href^=display]').click();");
		opened(new java.net.URI(audio).getPath()); // played by the system, the path whole though it holds spaces
		// Clicking the audio link must not navigate the page.
		assertEquals(url, browser.getUrl());
	}

	@Test
	public void exportCopiesAudioAsMp3OnlyWhenMp3ConvertIsOn() throws Exception {
		open(0, "Click to Open");
		press("Export");
		waitFor(() -> shell("Export Complete")).close();
		assertTrue(new File(out, "Alice Smith (+15550100001).html").exists());
		File audio = new File(out, "AudioFiles");
		// Conversion is on by default, so the first export holds a single .mp3.
		assertTrue(Arrays.toString(audio.list()), audio.list((d, n) -> n.endsWith(".mp3")).length == 1);

		Main.preferences(display, window);
		MenuItem convert = window.prefsMenu.getItem(1);
		assertEquals("Convert audio to MP3", convert.getText());
		assertTrue(convert.getSelection());
		// The selection event flips the preference, and the next assert expects it off.
		convert.notifyListeners(SWT.Selection, new Event());
		window.prefsMenu.setVisible(false);
		assertEquals(Boolean.FALSE, Preferences.getPreferenceItem("mp3Convert", null));
		press("Export");
		waitFor(() -> shell("Export Complete")).close();
		// The .mp3 from the first export stays, so only the .amr count is checked.
		assertEquals(1, audio.list((d, n) -> n.endsWith(".amr")).length);
	}

	@Test
	public void deleteCaller() throws Exception {
		open(1, "Voicemails from Bob Jones");
		// Alice and Bob. Bob is the one deleted.
		assertEquals(2, window.myNamesList.getItemCount());
		press("Delete");
		assertEquals(1, window.myNamesList.getItemCount());
		assertTrue(window.myNamesList.getItem(0).getText().startsWith("Alice Smith"));
	}
}
