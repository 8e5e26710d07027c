/*
 * Starts the desktop application. The constructor picks a backup file filter and a main window
 * class from Kind.softwareKind and shows a loading dialog. A worker thread then loads the backups
 * while the UI thread runs the SWT event loop. The worker hands the refresh, show, update-check
 * and like-suggest steps back to the display with asyncExec, because SWT widgets may only be
 * touched on the display thread. Failures go to runCrashReporter, which either queues a crash
 * dialog and carries on, or shows the dialog right away and exits the process. dialogIt builds the
 * shared two-column message dialog that about, preferences and other notices use, drawing on the
 * static icons and a cached body font.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Holds the display and main window for one application run, plus static helpers that any part of
 * the UI can call.
 */
public class Main {

    /**
     * The single Display from Display.getDefault. The event loop, the worker's asyncExec calls and
     * the final dispose at the end of the constructor all use it.
     */
    Display display;
    /**
     * Set by the constructor according to the software kind. The worker thread sets it to null on
     * OutOfMemoryError, so every queued runnable checks it before use.
     */
    Splitter mainWindow;
    /**
     * Loaded once in the constructor by getIcons and set on every dialogIt shell; it stays null
     * until a Main has been constructed.
     */
    static Image[] icons;
    public static final boolean DEBUG = false;     
    public static final boolean DEBUG_FILE = false;
    public static final boolean REMOVALS_FOR_EL_CAP = true;
    /**
     * The only non-final flag. check_webkit clears it and print_system_information reports it.
     */
    public static boolean USE_WEBKIT = true;
    public static final boolean CLEAR_DATA = false;
    public static final boolean SYNC_MOTION = false;

    /**
     * Created lazily by the first dialogIt call and reused by every later dialog.
     */
    private static Font dialogBodyFont;


    /**
     * Opens a lone shell filled with a WebKit Browser. If the Browser constructor throws SWTError,
     * it prints the message, disposes the display and returns before any shell is shown.
     */
    public static void main2(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setText( "WebKit" );
        Browser browser;
        try {
            browser = new Browser(shell, SWT.WEBKIT);
        } catch (SWTError e) {
            System.out.println("Could not instantiate Browser: " + e.getMessage());
            display.dispose();
            return;
        }
        shell.open();
        browser.setUrl("http://webkit.org");

        // readAndDispatch returns false when no event is waiting, so sleep blocks until the next
        // one instead of spinning.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
    }

    /**
     * Any argument at all disables WebKit, whatever its content. For example, one argument prints
     * "Not using webkit: 1" and sets USE_WEBKIT to false.
     */
    public static void check_webkit(String[] args) {
        if (args.length > 0) {
            System.out.println("Not using webkit: " + args.length);
            USE_WEBKIT = false;
        }
    }

    public static void setup_logfiles() {
    }

    /**
     * Writes the OS, Java, class path, thread, memory, library path and SWT platform details to
     * standard output, followed by each launch argument on its own line.
     */
    public static void print_system_information(String[] args) {
        System.out.println("Running on " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + " -- " + "Java version " + System.getProperty("java.version"));
        System.out.println(System.getProperty("java.home"));
        System.out.print("Class path: ");
        System.out.println(System.getProperty("java.class.path"));
        Thread t = Thread.currentThread();
        System.out.println("mainthread: " + t.getName() + " " + t.getId() + " " + t);
        System.out.println("Using webkit: " + USE_WEBKIT);
        for (String arg : args) {
            System.out.println(arg);
        }
        System.out.println("Total JVM memory upon launch: " + Runtime.getRuntime().totalMemory() + "\nMaximum JVM memory: " + Runtime.getRuntime().maxMemory());
        System.out.println(Util.getVersionString());
        System.out.println("java.library.path: " + System.getProperty("java.library.path"));
        System.out.println("sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));
        System.out.println("swt platform: " + SWT.getPlatform());
        System.out.println("swt version: " + SWT.getVersion());
    }

    /**
     * The hook also runs when System.exit is called, which the crash reporter and the quit paths
     * here do. Buffered output is therefore flushed on those exits as well as on a normal JVM end.
     */
    public static void flush_log_on_shutdown() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                System.out.println("Shut down hook");
                System.out.flush();
                PDB.flushOut();
            }
        });

        System.out.println("Shutdown hook attached");
    }

    /**
     * check_webkit runs first so the flag is settled before any widget exists. The constructor
     * below holds the whole application run and returns only after its event loop ends.
     */
    public static void main(String[] args) {

        check_webkit(args);        
        setup_logfiles();
        
        // Catches anything that escapes the constructor's own handlers. For example, getIcons
        // throwing for an unknown kind is outside every try there, so it surfaces here.
        try {
            // start it up!
            new Main();
        } catch (Throwable t) {
            // catch anything that gets thrown and output log before we die
            System.out.println("crash during main construction " + t);
            t.printStackTrace();
        }
    }

    /**
     * Runs the application from start to finish: display, icons, filter, window, worker thread,
     * event loop, preference save, then display disposal.
     */
    public Main() {
        try {
            // UnsatisfiedLinkError means the native SWT library could not load. With no display
            // there is nothing to report on, so the process exits with status 0.
            display = Display.getDefault();
        } catch (java.lang.UnsatisfiedLinkError swtLibError) {
            System.out.println("unsatisfied link error: " + swtLibError);
            System.exit(0);
        }

        // grab the correct icons for this application
        icons = getIcons(display);

        // These non-final temporaries are copied into finals below, because the anonymous worker
        // class can only capture final locals.
        PDB pdb_temp = null;
        BackupFileFilter fileFilter_temp = null;
        try {
            // pick the backup file filter for this application
            switch (Kind.softwareKind) {
                // PDBVM serves as both the filter and the PDB, so the same object is cast into
                // pdb_temp. The scavenger-style kinds below leave pdb_temp null, and the worker
                // then skips updateWithPDB.
                case VOICEMAIL:
                    fileFilter_temp = new PDBVM();
                    pdb_temp = (PDB) fileFilter_temp;
                    break;
                case TMATTACH:
                case SCAVENGER:
                case ADDRESSBOOK:
                    fileFilter_temp = new ScavengerFileFilter();
                    break;
                case WHATSAPP:
                    fileFilter_temp = new WhatsAppFileFilter();
                    break;
                // Every other kind uses a plain PDB, which is likewise both the filter and the
                // database.
                default:
                    fileFilter_temp = new PDB();
                    pdb_temp = (PDB) fileFilter_temp;
                    break;
            }
        } catch (Exception t) {
            // keepGoing false shows the crash dialog on this thread and then exits, so a failed
            // filter construction never reaches the window setup.
            runCrashReporter(display, t, false);
        }

        // promote anonymous nonfinal variables into finals.
        final PDB pdb = pdb_temp;
        final BackupFileFilter fileFilter = fileFilter_temp;

        // The filter is null only when its construction threw. The reporter then exits, so nothing
        // later runs with a null filter.
        if (fileFilter == null) {
            runCrashReporter(display, new Exception("Unexpected null file filter"), false);
        }

        try {

            // WHATSAPP has its own file filter but shares ScavengerUI with the other browser-style
            // kinds.
            switch (Kind.softwareKind) {
                case VOICEMAIL:
                    mainWindow = new SplitterVM(display);
                    break;
                case TMATTACH:
                case SCAVENGER:
                case ADDRESSBOOK:
		case WHATSAPP:
                    mainWindow = new ScavengerUI(display);                
                    break;
                case TEXTMESSAGE:
                    mainWindow = new Splitter(display);
                    break;
            }

            // show a loading dialog
            final LoadingDialog loadedBackups = new LoadingDialog(display);
            // Shown before the worker starts so that the loader and the worker's progress calls
            // already have a visible dialog to update.
            loadedBackups.show();
            // The loader reports its progress into the loading dialog it is given.
            final BackupLoader loader = new BackupLoader(loadedBackups);
            // setup OSX listeners 
            Shell shell = mainWindow.getShell();
            // Hooks the Mac application menu to quit, about and preferences. On other platforms
            // the call does nothing.
            setup_osx_listeners(display, mainWindow);
            // Backups load off the UI thread so the event loop below keeps the loading dialog
            // painted and responsive.
            Thread workThread = new Thread(new Runnable() {
                public void run() {
                    // Becomes true only once loadBackups has returned. The finally block uses it
                    // to decide whether to queue the like-suggest step.
                    boolean loadedLib = false;
                    try {
                        loader.loadBackups(fileFilter);
                        loadedLib = true; // execution reaches this point, so that we know the backup loaded
                        // pdb is null for the scavenger-style kinds, which have no database to
                        // pass to the window.
                        if (pdb != null) {
                            mainWindow.updateWithPDB(pdb);
                        }
                        mainWindow.updateWithDeviceInfo(fileFilter);
                        loadedBackups.appendProgress(3);
                        loadedBackups.appendProgress(3);
                        // asyncExec runnables run in the order they are posted, so this refresh
                        // completes before the show runnable below runs. The window is therefore
                        // filled before it appears.
                        display.asyncExec(new Runnable() {
                            public void run() {
                                try {
                                    if (mainWindow != null) { // dropped when out of memory
                                        mainWindow.refreshAllFromPDB();
                                    }
                                } catch (Exception e) {
                                    // Wrapping lets a checked exception leave run(). It then
                                    // escapes readAndDispatch into the main loop's catch, which
                                    // reports it and exits.
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                        loadedBackups.appendText("Done.");
                        loadedBackups.jumpToDone();
                        // tell the display to open the main window on behalf of this thread
                        display.asyncExec(new Runnable() {
                            // Shows the window, then runs the update check with the main shell as
                            // the parent of any dialog it opens.
                            public void run() {
                                try {
                                    if (mainWindow == null) { // dropped when out of memory
                                        return;
                                    }
                                    mainWindow.show();
                                    Util.doUpdateCheck(false, false, mainWindow.getShell());
                                } catch (Throwable t) {
                                    // Uses keepGoing true: the crash dialog is queued and the
                                    // application keeps running.
                                    runCrashReporter(display, t);
                                }
                            }
                        });

                    } catch (Throwable t) {
                        // Dropping the window reference lets its memory be reclaimed, and every
                        // queued runnable that checks for null then does nothing.
                        if (t instanceof OutOfMemoryError) {
                            // drop the main window when out of memory
                            mainWindow = null;
                        }
                        runCrashReporter(display, t);
                    } finally {
                        // Runs only when loading succeeded and the window survived. It is posted
                        // after the show runnable, so it runs after the window opens.
                        if (loadedLib && mainWindow != null) {
                            mainWindow.getShell().getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    try {
                                        // The user may have closed the main shell before this
                                        // runnable gets its turn.
                                        if (!mainWindow.getShell().isDisposed()) {
                                            Util.doLikeSuggest();
                                        }
                                    } catch (Throwable t) {
                                        runCrashReporter(display, t);
                                    }
                                }
                            });
                        }
                    }
                }
            });
            workThread.start();
            // run the message loop for this display, note that the crash reporter
            // has to run the message loop for its own display
            while (!shell.isDisposed()) {
                // The loop ends when the main shell is disposed. Crash dialogs opened meanwhile
                // run their own nested loops on this same display.
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }

        } catch (Throwable t) {
            // Anything thrown from a dispatched event lands here; the reporter is shown and the
            // process then exits.
            System.out.println("caught in main loop: " + t);
            t.printStackTrace();
            runCrashReporter(display, t, false);
        }

        try {
            // Reached on a normal close of the main shell, so preferences are saved once per run
            // before the display goes away.
            Preferences.savePreferencesInfo();
        } catch (Throwable t) {
            // catch everything and report it
            System.out.println("caught for main preference save: " + t);
            t.printStackTrace();
            runCrashReporter(display, t, false);
        }

        // Disposed last, because the preference save and any crash dialog above still need the
        // display.
        display.dispose();
    }

    /**
     * produce a crash report dialog box and run that display's message pump
     * until the dialog is closed.
     */
    public static void runCrashReporter(final Display display, final Throwable t) {
        // Defaults to keepGoing true, so callers on the worker thread can report without blocking
        // it or ending the process.
        runCrashReporter(display, t, true);
    }
    
    /**
     * With keepGoing true, the dialog is posted to the display thread, and its nested loop there
     * blocks only that runnable while still dispatching other events. With keepGoing false, it
     * runs immediately on the calling thread, which must be the display thread, and then exits the
     * process.
     */
    public static void runCrashReporter(final Display display, final Throwable t, boolean keepGoing) {
        if (keepGoing) {
            display.asyncExec(new Runnable() {
                public void run() {
                    CrashReporter cr = new CrashReporter(display, t);
                    cr.show();
                    Shell newShell = cr.getShell();
                    while (!newShell.isDisposed()) {
                        if (!display.readAndDispatch()) {
                            display.sleep();
                        }
                    }
                }
            });
        } else {
            CrashReporter cr = new CrashReporter(display, t);
            cr.show();
            Shell newShell = cr.getShell();
            while (!newShell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            // Exits with status 0 even after a crash.
            System.exit(0);
        }
    }

    /**
     * Only on Mac. VOICEMAIL passes a fixed application name, and every other kind takes the
     * product name from Util.
     */
    public static void setup_osx_listeners(final Display display, final Splitter mainWindow) {
        if (Util.isMac()) {
            Listener myQuitListener = new Listener() {
                public void handleEvent(Event event) {
                    // System.exit skips the save at the end of the constructor, so quitting from
                    // the application menu saves preferences first.
                    Preferences.savePreferencesInfo();
                    System.exit(0);
                }
            };
            Listener myAboutListener = new Listener() {
                public void handleEvent(Event event) {
                    about(display);
                }
            };

            Listener myPreferencesListener = new Listener() {
                public void handleEvent(Event event) {
                    preferences(display, mainWindow);
                }
            };

            CocoaUIEnhancer enhancer;
            switch (Kind.softwareKind) {
                case VOICEMAIL:
                    enhancer = new CocoaUIEnhancer("Sample VoiceMail");
                    break;
                default:
                    enhancer = new CocoaUIEnhancer(Util.getProductName());
                    break;
            }

            enhancer.hookApplicationMenu(display, myQuitListener, myAboutListener, myPreferencesListener);

        }
    }

    /**
     * System.exit does not return, so the true result is never delivered.
     */
    public boolean quit() {

        System.exit(0);
        return true;
    }

    /**
     * Falls back to a plain notice when there is no window or the window reports that it handled
     * nothing.
     */
    public static void preferences(Display display, Splitter mainWindow) {
        boolean didPref = false;
        if (mainWindow != null) {
            didPref = mainWindow.triggerPreferences();
        }
        if (!didPref) {
            dialogIt("There are currently no preferences!", "Preferences", display, null);
        }

    }

    /**
     * Returns the first direct child of the shell that is a ProgressBar, or null if there is none;
     * nested composites are not searched. A dialogIt shell built with loading true has exactly
     * one.
     */
    public static ProgressBar fetchPBFromLoading(final Shell loading) {
        Control[] children = loading.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof ProgressBar) {
                return (ProgressBar) children[i];
            }
        }
        return null;
    }

    /**
     * Same search for the first direct Text child. Every dialogIt shell adds one, holding the
     * message.
     */
    public static Text fetchTextFromLoading(final Shell loading) {
        Control[] children = loading.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Text) {
                return (Text) children[i];
            }
        }
        return null;
    }

    /**
     * The overloads fill in defaults step by step: no responder, not loading, zero size hints and
     * no help button.
     */
    public static Shell dialogIt(String msgtext, String title, Display theDisplay, Shell parent) {
        return dialogIt(msgtext, title, theDisplay, null, parent);
    }

    public static Shell dialogIt(String msgtext, String title, Display theDisplay, final DialogResponder dr, Shell parent) {
        return dialogIt(msgtext, title, theDisplay, dr, parent, false, false);
    }

    /**
     * The only overload that reaches the help button. It passes zero size hints, so the default
     * size is used.
     */
    public static Shell dialogIt(String msgtext, String title, Display theDisplay, final DialogResponder okResponder, final DialogResponder helpResponder, Shell parent) {
        return dialogIt(msgtext, title, theDisplay, okResponder, parent, false, false, 0, 0, helpResponder);
    }

    public static Shell dialogIt(String msgtext, String title, Display theDisplay, final DialogResponder dr, Shell parent, boolean loading, boolean indeterminateLoading) {
        return dialogIt(msgtext, title, theDisplay, dr, parent, loading, indeterminateLoading, 0, 0);
    }

    public static Shell dialogIt(String msgtext, String title, Display theDisplay, final DialogResponder dr, Shell parent, boolean loading, boolean indeterminateLoading, int widthHint, int heightHint) {
        return dialogIt(msgtext, title, theDisplay, dr, parent, loading, indeterminateLoading, widthHint, heightHint, null);
    }

    /**
     * Builds and opens a primary-modal dialog, then returns its shell without waiting; the caller
     * closes it or pumps events. When theDisplay is null, the parent's display is used instead.
     */
    public static Shell dialogIt(String msgtext, String title, Display theDisplay, final DialogResponder dr, Shell parent, boolean loading, boolean indeterminateLoading, int widthHint, int heightHint, final DialogResponder helpResponder) {
        if (theDisplay == null) {
            theDisplay = parent.getDisplay();
        }
        if (theDisplay == null) {
            System.out.println("display is null! " + parent);
            throw new RuntimeException("theDisplay is still null! parent:" + parent);
        }
        // The default client area is 450 wide, and 200 tall on Mac or 250 elsewhere, placed by
        // Util relative to the parent.
        Rectangle clientConstraints = Util.calculateWindowLocation(parent, theDisplay, 450, Util.isMac() ? 200 : 250);
        final Shell prefWindow;
        // Without a parent the dialog is a top-level shell; with one, PRIMARY_MODAL blocks input
        // to that parent until the dialog closes.
        if (parent == null) {
            prefWindow = new Shell(theDisplay,
                    SWT.TITLE
                    | SWT.BORDER
                    | SWT.PRIMARY_MODAL);
        } else {
            prefWindow = new Shell(parent,
                    SWT.TITLE
                    | SWT.BORDER
                    | SWT.PRIMARY_MODAL);
        }
        prefWindow.setText(title);
        prefWindow.setSize(clientConstraints.width, clientConstraints.height);
        GridLayout gridLayout = new GridLayout();
        // Two columns: the icon on the left and the message on the right. Rows that span both
        // columns hold the spacer, the progress bar or the buttons.
        gridLayout.numColumns = 2;
        prefWindow.setLayout(gridLayout);
        prefWindow.setImages(icons);

        int justification = SWT.LEFT;

        // This empty label spans both columns and acts only as top spacing.
        Label separator = new Label(prefWindow, SWT.NONE);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        separator.setLayoutData(gridData);

        Label label = new Label(prefWindow, SWT.NONE);
        // Kinds without a case here, such as BATTERY, get an icon label with no image.
        switch (Kind.softwareKind) {
            case VOICEMAIL:
                label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_vm.png"));
                break;
            case TMATTACH:
            case TEXTMESSAGE:
                label.setImage(Util.loadImage(theDisplay, "res/dialog_icon.png"));                       
                break;
            case SCAVENGER:
                label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_bb.png"));
                break;
            case ADDRESSBOOK:
                label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_cb.png"));
                break;
            case WHATSAPP:
                label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_wa.png"));
                break;
            case REPAIR:
                label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_br.png"));
                break;
            case CLEANER:
                label.setImage(Util.loadImage(theDisplay, "res/dialog_icon_pc.png"));
                break;
        }
        gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.grabExcessVerticalSpace = true;
        gridData.grabExcessHorizontalSpace = false;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.horizontalSpan = 1;
        // Spanning two rows keeps the icon in the left column beside the message.
        gridData.verticalSpan = 2;
        gridData.widthHint = 100;
        label.setLayoutData(gridData);

        final Text text = new Text(prefWindow, SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY | justification);
        text.append(msgtext);

        // The font is built from the first dialog's text font at height 14 on Mac and 12
        // elsewhere, then shared by every later dialog.
        if (dialogBodyFont == null) {
            if (Util.isMac()) {
                Font initialFont = text.getFont();
                FontData[] fontData = initialFont.getFontData();
                for (int i = 0; i < fontData.length; i++) {
                    fontData[i].setHeight(14);
                }
                dialogBodyFont = new Font(theDisplay, fontData);
            } else {
                Font initialFont = text.getFont();
                FontData[] fontData = initialFont.getFontData();
                for (int i = 0; i < fontData.length; i++) {
                    fontData[i].setHeight(12);
                }
                dialogBodyFont = new Font(theDisplay, fontData);
            }
        }

        text.setFont(dialogBodyFont);
        gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.horizontalSpan = 1;
        gridData.verticalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
        // A width hint of 1 stops the wrapped text from asking for the width of its longest line
        // when the shell is packed; it then fills whatever width the column grabs.
        gridData.widthHint = 1;
        text.setLayoutData(gridData);
        // The widget background colour makes the read-only text look like a label rather than an
        // input field.
        text.setBackground(theDisplay.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        text.setEditable(false);

        // A loading dialog gets a progress bar and no buttons, so only the caller can close it.
        // The indeterminate style suits work of unknown length.
        if (loading) {
            ProgressBar pb = new ProgressBar(prefWindow, indeterminateLoading ? SWT.INDETERMINATE : SWT.NONE);
            GridData gridDataPB = new GridData();
            gridDataPB.grabExcessHorizontalSpace = true;
            gridDataPB.horizontalAlignment = GridData.FILL;
            gridDataPB.horizontalSpan = 2;
            pb.setLayoutData(gridDataPB);
        } else {
            Button b = new Button(prefWindow, SWT.PUSH);
            b.setText("    Ok    ");
            b.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // The dialog is closed before the responder runs, so okPressed never sees it
                    // still open.
                    prefWindow.close();
                    if (dr != null) {
                        dr.okPressed();
                    }
                }
            });
            b.forceFocus();
            GridData gridDataB = new GridData();
            gridDataB.horizontalSpan = 1;
            // With a help button, Ok fills the first column and help sits at the end of the
            // second. Without one, Ok spans both columns and sits at the right.
            if (helpResponder != null) {
                gridDataB.horizontalAlignment = SWT.FILL;
            } else {
                gridDataB.horizontalSpan = 2;
                gridDataB.horizontalAlignment = SWT.RIGHT;
            }

            b.setLayoutData(gridDataB);
            if (helpResponder != null) {
                Button helpButton = new Button(prefWindow, SWT.PUSH);
                helpButton.setText("  More about Activations  ");
                helpButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        // Unlike Ok, the help button leaves the dialog open.
                        helpResponder.okPressed();
                    }
                });
                GridData gridDataH = new GridData();
                gridDataH.horizontalAlignment = SWT.END;
                gridDataH.horizontalSpan = 1;
                helpButton.setLayoutData(gridDataH);

            }
        }

        // pack lays out the children, then the size is overridden. A widthHint of 0 restores the
        // default constraints; otherwise both hints apply, so widthHint 600 with heightHint 0
        // gives setSize(600, 0).
        prefWindow.pack();
        if (widthHint == 0) {
            prefWindow.setSize(clientConstraints.width, clientConstraints.height);
        } else {
            prefWindow.setSize(widthHint, heightHint);
        }
        prefWindow.setLocation(clientConstraints.x, clientConstraints.y);
        // If open throws SWTException, it is printed and the shell is still returned to the
        // caller.
        try {
            prefWindow.open();
        } catch (SWTException swte) {
            System.out.println(swte);
            swte.printStackTrace();
        }
        return prefWindow;
    }

    /**
     * Opens a parentless dialog whose text depends on the software kind; any kind not listed gets
     * the text without a product line.
     */
    public static void about(Display display) {
        switch (Kind.softwareKind) {
            case VOICEMAIL:
                dialogIt("Sample VoiceMail\nCopyright 2015 Sample Media, LLC.\nhttps://tools.example\ninfo@media.example", "About", display, null);
                break;
            case TEXTMESSAGE:
                dialogIt("Sample TextMessage\nCopyright 2015 Sample Media, LLC.\nhttps://tools.example\ninfo@media.example", "About", display, null);
                break;
            case SCAVENGER:
                dialogIt("Sample BackupBrowser\nCopyright 2015 Sample Media, LLC.\nhttps://tools.example\ninfo@media.example", "About", display, null);
                break;
            case ADDRESSBOOK:
                dialogIt("Sample Contact Browser\nCopyright 2015 Sample Media, LLC.\nhttps://tools.example\ninfo@media.example", "About", display, null);
                break;
            case WHATSAPP:
                dialogIt("Sample WhatsApp\nCopyright 2015 Sample Media, LLC.\nhttps://tools.example\ninfo@media.example", "About", display, null);
                break;
            default:
                dialogIt("Copyright 2015 Sample Media, LLC.\nhttps://tools.example\ninfo@media.example", "About", display, null);
                break;
        }
    }

    /**
     * Acts only for TEXTMESSAGE and only when the database file exists. It copies the database to
     * a backup file, writes a marker file, and then runs the cleanup on the given PDB. Any
     * Throwable is swallowed, so loading continues either way.
     */
    public void nastyDBCleanup40Runner(LoadingDialog loadedBackups, PDB pdb) {
        switch (Kind.softwareKind) {
            case TEXTMESSAGE:
                try {
                    File file = new File(PDB.decipherAppDir + File.separator + "cleanup" + "dtm" + ".dat");
                    File dbFile = PDB.dbFile(); // the sqlite database
                    if (dbFile.exists()) {
                        // only do this when we have work to do
                        loadedBackups.appendText("Updating database... this will only happen once.");

                        // make a backup of the db
                        PDB.copyFile(dbFile, new File(PDB.decipherAppDir + File.separator + "db_backup.sqlite"));
                        loadedBackups.appendText("Wrote db backup file.");

                        PrintWriter pw = new PrintWriter(file);
                        Date now = new Date();
                        // The marker holds the current time in milliseconds since the epoch and is
                        // written before the cleanup runs, so it exists even if the cleanup later
                        // throws.
                        pw.println(now.getTime()); // marker file holding the cleanup timestamp
                        pw.close();
                        pdb.nastyDBCleanup40();
                    }
                } catch (Throwable t) {
                    // any failure just skips the cleanup
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns the 16, 32 and 128 pixel icons for the current kind, and BATTERY reuses the REPAIR
     * images. Any other kind throws, and since this is called outside any try in the constructor,
     * that error ends up in main's catch.
     */
    public static Image[] getIcons(Display theDisplay) {
        switch (Kind.softwareKind) {
            case VOICEMAIL:
                return new Image[]{Util.loadImage(theDisplay, "res/vm_icon16.png"), Util.loadImage(theDisplay, "res/vm_icon32.png"), Util.loadImage(theDisplay, "res/vm_icon128.png")};
            case TMATTACH:
            case TEXTMESSAGE:
                return new Image[]{Util.loadImage(theDisplay, "res/icon16.png"), Util.loadImage(theDisplay, "res/icon32.png"), Util.loadImage(theDisplay, "res/icon128.png")};
            case SCAVENGER:
                return new Image[]{Util.loadImage(theDisplay, "res/bb_icon16.png"), Util.loadImage(theDisplay, "res/bb_icon32.png"), Util.loadImage(theDisplay, "res/bb_icon128.png")};
            case ADDRESSBOOK:
                return new Image[]{Util.loadImage(theDisplay, "res/cb_icon16.png"), Util.loadImage(theDisplay, "res/cb_icon32.png"), Util.loadImage(theDisplay, "res/cb_icon128.png")};
	    case WHATSAPP:
                return new Image[]{Util.loadImage(theDisplay, "res/wa_icon16.png"), Util.loadImage(theDisplay, "res/wa_icon32.png"), Util.loadImage(theDisplay, "res/wa_icon128.png")};
            case REPAIR:
                return new Image[]{Util.loadImage(theDisplay, "res/br_icon16.png"), Util.loadImage(theDisplay, "res/br_icon32.png"), Util.loadImage(theDisplay, "res/br_icon128.png")};
            case CLEANER:
                return new Image[]{Util.loadImage(theDisplay, "res/pc_icon16.png"), Util.loadImage(theDisplay, "res/pc_icon32.png"), Util.loadImage(theDisplay, "res/pc_icon128.png")};
            case BATTERY:
                return new Image[]{Util.loadImage(theDisplay, "res/br_icon16.png"), Util.loadImage(theDisplay, "res/br_icon32.png"), Util.loadImage(theDisplay, "res/br_icon128.png")};
            default:
                throw new RuntimeException("No icons for program!");
        }
    }

    /**
     * Callback for the dialog buttons. The Ok button calls it after closing the dialog, and the
     * help button calls it with the dialog left open, both on the display thread.
     */
    public interface DialogResponder {

        public void okPressed();
    }
}
