/*
 * Starts the desktop app: sets up logging, creates the SWT display, opens the window chosen by
 * Kind.softwareKind and runs the event loop until that window closes, then saves preferences and
 * disposes the display.
 */
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CleanerMain {
	
	public static void main(String[] args) {
		Main.check_webkit(args);
		Main.setup_logfiles();
		Display display = null;
		try {
			// An UnsatisfiedLinkError here means SWT's native library could not load; the program
			// exits with status 0.
			display = new Display();
		} catch (UnsatisfiedLinkError swtLibError) {
			System.out.println("unsatisfied link error: "+ swtLibError);
			System.exit(0);
		}
		
		try {
			Image[] icons = Main.getIcons(display);
			// The icons are kept in a shared static field of Main.
			Main.icons = icons;
			
			BrowserUI mainWindow;
			switch(Kind.softwareKind) {
			case REPAIR:
				mainWindow = new CleanerBrowser(display);
				break;
			case CLEANER:
				mainWindow = new PhoneReport(display);
				break;
			case BATTERY :
				System.out.println("making battery status window");
				mainWindow = new BatteryStatusUI(display);
				break;
			default:
				throw new RuntimeException("Cannot match UI to program type: "+ Kind.softwareKind);
			}	
			System.out.println("opening...");
			mainWindow.getShell().open();
			
			// check for update
			Util.doUpdateCheck(false, false, mainWindow.getShell());
			
			// Standard SWT loop: the thread sleeps whenever no event is pending and stops once the
			// main shell is disposed.
			while (!mainWindow.getShell().isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}

		} catch (Exception t) {
			System.out.println("exception in main loop: "+ t);
			t.printStackTrace();
			Main.runCrashReporter(display, t); 
		}
		
		try  {
			// Preferences are saved even after a main-loop exception, since that exception is
			// caught above.
			Preferences.savePreferencesInfo();
		} catch (Throwable t) {
			System.out.println("caught for main preference save: "+ t);
			t.printStackTrace();
			Main.runCrashReporter(display, t);
		}
		
		display.dispose();
	}

}
