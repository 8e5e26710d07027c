import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PreferencesTest {
	@BeforeClass
	public static void home() throws Exception {
		// Runs before any Preferences call, so the test starts from a fresh, empty home.
		System.setProperty("user.home", Files.createTempDirectory("prefs").toString());
	}

	@Test
	public void savedValueIsReadBackAfterAFreshLoad() throws Exception {
		ArrayList<String> locations = new ArrayList<String>(Arrays.asList("/backups/one"));
		Preferences.setPreferenceItem("cbLocations", locations);
		Preferences.savePreferencesInfo();

		// a fresh copy of the classes, as at the program's next start
		ArrayList<URL> urls = new ArrayList<URL>();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(p).toURI().toURL());
		// The platform loader is the parent, so Preferences is loaded anew from the class path
		// without the static state this test just set.
		URLClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		Object read = fresh.loadClass("Preferences").getMethod("getPreferenceItem", String.class, Object.class).invoke(null, "cbLocations", null);
		assertEquals(locations, read);
		// skipReadBackups is never saved, so the given default TRUE must come back.
		assertEquals(Boolean.TRUE, fresh.loadClass("Preferences").getMethod("getPreferenceItem", String.class, Object.class).invoke(null, "skipReadBackups", Boolean.TRUE));
		fresh.close();
	}
}
