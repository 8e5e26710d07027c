// Stand-in for the Mac application menu hook (Quit, About, Preferences). It hooks the items of
// SWT's system menu when the platform has one; elsewhere there is nothing to hook.
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class CocoaUIEnhancer {
	private final String appName;

	public CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	public void hookApplicationMenu(Display display, Listener quit, Listener about, Listener prefs) {
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null) return;
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
				case SWT.ID_QUIT: item.addListener(SWT.Selection, quit); break;
				case SWT.ID_ABOUT: item.setText("About " + appName); item.addListener(SWT.Selection, about); break;
				case SWT.ID_PREFERENCES: item.addListener(SWT.Selection, prefs); break;
			}
		}
	}
}
