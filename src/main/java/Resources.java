import java.util.ResourceBundle;

public class Resources {
	public static ResourceBundle getLocalizedStringsBundle() {
		return ResourceBundle.getBundle("res.strings");
	}
}
