// Stand-in for the Windows registry reader: there is no Windows registry here, so nothing is found.
public class WinRegistry {
	public static String readString(int hkey, String key, String valueName) {
		return null;
	}
}
