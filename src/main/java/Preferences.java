import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Preferences {
	private static HashMap<String, Object> prefs = null;

	// one file per product, beside the license file
	private static File getPreferencesFile() {
		return new File(PDB.decipherAppDir + File.separator + "dm" + ((char) Registration.getProductCode()) + "prefs.dat");
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> getPreferencesInfo() {
		if (prefs != null) return prefs;
		prefs = new HashMap<String, Object>();
		File f = getPreferencesFile();
		if (!f.exists()) return prefs;
		try (FileInputStream fis = new FileInputStream(f)) {
			ObjectInputStream ois = new ObjectInputStream(fis);
			prefs = (HashMap<String, Object>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			// an unreadable preferences file is treated as missing
			System.out.println("could not read preferences: " + e);
		}
		return prefs;
	}

	public static synchronized Object getPreferenceItem(String key, Object dflt) {
		Object value = getPreferencesInfo().get(key);
		return value == null ? dflt : value;
	}

	public static synchronized void setPreferenceItem(String key, Object value) {
		getPreferencesInfo().put(key, value);
	}

	public static synchronized void savePreferencesInfo() {
		try (FileOutputStream fos = new FileOutputStream(getPreferencesFile())) {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(getPreferencesInfo());
			oos.close();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
}
