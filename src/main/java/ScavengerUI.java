/*
 * Builds an SWT window for browsing device backups: a device list, a list of summaries for the
 * chosen backup, a lazily filled file tree and an embedded browser share one SashForm, under a
 * toolbar with a save button and a button that records extra backup folders. Choosing a device
 * opens it through the ScavengerFileFilter on a background thread and then sizes the summary list.
 * Choosing a summary either renders an HTML page into the browser or loads root records into the
 * tree. Slow work runs on new threads that hand results back through Display.asyncExec and close a
 * modal loading dialog. A keybag result that reports cancellation stops the save or open it
 * belongs to. updateWithDeviceInfo has to run before any path that reads the fileFilter it stores.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * myWindow, myBackupsList, res, deviceInfoTable and sortedDevices are not declared here, so they
 * come from Splitter.
 */
public class ScavengerUI extends Splitter {
	
    private static final String loadingSpinner = "http://images.example/spinner.gif";
    /**
     * Virtual table, one row per ScavengerSummary of the selected backup. mapSummaryToTableItem
     * fills each row on demand.
     */
    private Table mySummaryList;
    /**
     * Virtual tree of backup records. The tree's own data holds the list of root (record, name)
     * pairs, and nothingSelected clears it.
     */
    private Tree myFileTree;
    /**
     * Shows generated HTML pages and the welcome page. Link clicks in it are routed by the
     * location listener in setupForm.
     */
    private Browser mySpecialBrowser;
    
    /**
     * Null until updateWithDeviceInfo stores the filter. Nearly every handler calls it, so that
     * call has to come first.
     */
    private ScavengerFileFilter fileFilter;
    
    /**
     * Kept so the pane weights can be switched later between showing the browser and showing the
     * file tree.
     */
    private SashForm theForm;
    
    /**
     * Enabled only when the current selection can be saved: a tree item with a real file or
     * children, or an HTML page for a non-trial device.
     */
    private ToolItem saveButton;
    

    /**
     * Installs a process-wide uncaught-exception handler. The worker threads below wrap their
     * failures in RuntimeException, which ends up in this handler and opens the crash reporter.
     */
    public ScavengerUI(Display window) {
    	super(window);
    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				System.out.println("uncaught handler");
				Main.runCrashReporter(myWindow.getDisplay(), e, true);
			}
    	});
    }

	/**
	 * Queues task for the UI thread. When it runs, the task is skipped if any control in the list
	 * is null or already disposed, for example after the window closed while a worker was busy. An
	 * empty array never blocks the task.
	 */
	private void inMainThreadAsync(final Runnable task, final Composite[] controls) {
		myWindow.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The check runs on the UI thread at execution time, not when the task is queued,
				// so disposal that happens in between is still caught.
				for (int i = 0; i < controls.length; i++) {
					if (controls[i] == null || controls[i].isDisposed()) {
						return;
					}
				}
				task.run();
    			
    		}
    	});
	}

      /**
       * Kept as a field so the browser's "export" link can call it directly. It never reads its
       * Event argument, so handleEvent(null) works.
       */
      Listener saveIt;

     /**
      * Builds the toolbar items in order: the save button, a spacer, the inherited help and update
      * buttons, and the custom backup location button.
      */
     protected void setupToolbar(final Shell win, ToolBar bar) {
    
	    
	    
		saveIt = new Listener() {
		    public void handleEvent(Event e) {
		    	
	    		// getSelectedUDID returns -1 and shows its own dialog when no backup row is
	    		// selected.
	    		Long thedid = getSelectedUDID();
	    		
	    		// Saving goes ahead only for a selected, non-trial device. Otherwise the trial
	    		// message below is shown and the save button is disabled.
	    		if (thedid >= 0 && !Registration.isTrialForUDID(getUDID(thedid))) {

			    	// There are two save modes. When the browser shows a file generated for an
			    	// HTML summary, that page is exported; otherwise the selected tree items are
			    	// saved.
			    	TableItem[] summaryList = mySummaryList.getSelection();
			        
			    	if (browserFile != null && summaryList.length > 0
			        									   && summaryList[0].getData() instanceof ScavengerHTMLSummary) {
			    		// The summary is read from the selected summary row, not from browserFile,
			    		// so its custom save can write its own format.
			    		final ScavengerHTMLSummary summary = (ScavengerHTMLSummary) summaryList[0].getData();
			    		final Long did = getSelectedUDID();
			    		if (did == null || did < 0) { return; }
			    		
			    		
			    		// Asks for the target on the UI thread before any background work.
			    		// Cancelling the dialog returns null and ends the save with nothing
			    		// started.
			    		String newLocation = getSavePath(summary.getDefaultSaveName());
			    		if (newLocation == null) { return; }

		    		    // Modal loading dialog. The finally block of the worker below always
		    		    // closes and disposes it on the UI thread.
		    		    final Shell loading = Main.dialogIt(summary.getLoadingMessage(), summary.getLoadingTitle(), null, null, myWindow, true, true);

			    		
			    		// These values are gathered here, on the UI thread, and then captured by
			    		// the worker.
			    		final File backupFolder = new File(fileFilter.getBackupPath(did));
			    		final String actualUDID = getUDID(did);
			    		final boolean isTrial = Registration.isTrialForUDID(actualUDID);

			    		// Keybag parsing and writing can take time, so they run off the UI thread.
			    		// The UI is only touched again through asyncExec.
			    		Thread t = new Thread(new Runnable() {
		    				public void run() {
					    		// now go deal with the keybag
					    		try {
					    			// A disabled summary does nothing here except close the
					    			// loading dialog.
					    			if (!summary.isEnabled) {
					    				System.out.println("Disabled");
					    			} else {
					    				System.out.println("parsing keybag");
									    // Returns a (keybag, flag) pair. A true flag with a null
									    // keybag is treated as a user cancel. A null pair gets
									    // only a logged stack trace.
									    ImmutablePair<Keybag, Boolean> keybagPair = fileFilter.parseKeybag(did, true);
									    final Keybag maybeKeybag = (keybagPair == null) ? null : keybagPair.left;
									    if (keybagPair == null) {
							    			new Exception("aah").printStackTrace();
									    } else if (keybagPair.right && maybeKeybag == null) {
							    			System.out.println("Canceled");
									    } else {
									    	try {
										    	// The summary may write the file itself. When it
										    	// returns false, the generated HTML page in
										    	// browserFile is copied to the chosen path instead.
										    	boolean didCustomSave = summary.doCustomSave(newLocation, maybeKeybag, isTrial, backupFolder, actualUDID);
										    	if (!didCustomSave) {
										    		PDB.copyFile(browserFile.getAbsolutePath(), newLocation);
										    	}
									    	} catch (IOException ioe) {
									    		System.out.println("ioe exception" + ioe);
									    		// Wrapped so the failure reaches the default
									    		// uncaught handler. The finally block still closes
									    		// the loading dialog.
									    		throw new RuntimeException(ioe);
									    	}
									    	
									    	myWindow.getDisplay().asyncExec(new Runnable() {
									    		public void run() {
									    			try {
														// After the success dialog, the saved file (or the
														// location the summary reports for it) is opened. A
														// .vcf file is opened this way only on Mac.
														Main.dialogIt(summary.getCustomSaveMessage(newLocation), "Success!", myWindow.getDisplay(), myWindow);
										
														// and open the file!
														if (!newLocation.endsWith(".vcf") || Util.isMac()) {
															// on windows we cannot just open vcf files
															String whereSave = summary.getCustomSaveOpenLocation(newLocation);

															Util.openFile(whereSave);
														}
									    			} catch (Exception e) {
									    				throw new RuntimeException(e);
									    			}
									    		}
									    	});
									    }
					    			}
					    		} catch (Exception e) {
					    			throw new RuntimeException(e);
					    		} finally {
					    		    // Runs on success, cancel and failure alike, so the modal
					    		    // dialog never stays open.
					    		    myWindow.getDisplay().asyncExec(new Runnable() {
					    		    	public void run() {
					    		    		try {
												loading.close();
												loading.dispose();
											} catch (Exception e) {
												throw new RuntimeException(e);
											}
					    		    	}
					    		    });
					    		}
		    				}
			    		});  
			    		t.start();
			    		
			    	} else {
			    	
			    		// Tree mode saves the tree items selected under the single selected
			    		// backup.
			    		TableItem[] backup = myBackupsList.getSelection();

			    		// With no backup, or more than one backup, selected there is nothing to
			    		// save.
			    		if (backup.length != 1) { return ; }
			    		
			    		final Long did = (Long) backup[0].getData();

			    		// Set to true if any selected record has an encryption key. Only then is
			    		// the keybag parsed.
			    		boolean needsEncryptionPassword = false;
			    		TreeItem[] items = myFileTree.getSelection();
			    		final Object[] itemPairs = new Object[items.length];
			    		// One save dialog per selected item, shown one after another on the UI
			    		// thread. Each chosen path is paired with its record for the worker. With
			    		// three items selected, the user answers three dialogs before copying
			    		// starts.
			    		for (int itemC = 0; itemC < items.length; itemC++) {
			    			MBDB.Record record = (MBDB.Record) items[itemC].getData();
			    			
			    			if (record.hasEncryptionKey()) { needsEncryptionPassword = true; }

			    			// Null when that item's dialog was cancelled. The worker skips such
			    			// pairs.
			    			String newLocation = getSavePath(items[itemC].getText());
			    			
				    		itemPairs[itemC] = new ImmutablePair<MBDB.Record, String>(record, newLocation);
			    		}

			    		// Copied into a final local so the anonymous Runnable can capture it.
			    		final boolean needsKeybag = needsEncryptionPassword;
			    	    // now go deal with the keybag
			    		Thread saveThread = new Thread(new Runnable() {
			    			public void run() {
								ImmutablePair<Keybag, Boolean> keybagPair;
								final Keybag maybeKeybag;

								// Without encrypted records, a (null, false) pair stands in so the
								// cancel test below is false and saving goes on with no keybag.
								if (needsKeybag) {
				    		
				    				keybagPair = fileFilter.parseKeybag(did, true);
							    
				    				if (keybagPair == null) {
				    					// A null pair here aborts the thread through the uncaught
				    					// handler, and no completion dialog appears.
				    					throw new RuntimeException("Null keybag pair");
				    				}
					    		    maybeKeybag = keybagPair.left;

								} else {
									keybagPair = new ImmutablePair<Keybag, Boolean>(null, false);
									maybeKeybag = null;
								}
							    
							    // The user cancelled the password prompt. Nothing is copied.
							    if (keybagPair.right && maybeKeybag == null) {
					    			System.out.println("Canceled");
					    			inMainThreadAsync(new Runnable() {
						    			public void run() {
						    				Main.dialogIt("Canceled copying files.", "No Backup Password Provided",
						    						myWindow.getDisplay(), myWindow);
						    			}
						    		}, new Composite[0]);
					    			
							    } else {
							    	// Sums what saveFile returns for each record that has a target
							    	// path. That sum is reported as the number of files and
							    	// folders.
							    	long numFilesCopied = 0;
							        for (int itemC = 0; itemC < itemPairs.length; itemC++) {
							        	@SuppressWarnings("unchecked")
										ImmutablePair<MBDB.Record, String> item = (ImmutablePair<MBDB.Record, String>) itemPairs[itemC];
							        	MBDB.Record record = item.left;
							        	final String newLocation = item.right;
							        	
							        	if (newLocation != null) {
							        		long success = fileFilter.saveFile(record, newLocation, did, maybeKeybag);
							        		numFilesCopied += success;
							        	}
							        	
								   }

							       // Copied into a final local so the UI Runnable can capture the
							       // total.
							       final long total = numFilesCopied;
							        inMainThreadAsync(new Runnable() {
						    			public void run() {
						    				Main.dialogIt("Completing copying " + total
						    						+ " files and folders.", "File Save Complete", myWindow.getDisplay(), myWindow);
						    			}
						    		}, new Composite[0]);
							    	
							    }
							}
			    		});
			    		// No loading dialog is shown for tree saves. Only the completion or cancel
			    		// dialog appears at the end.
			    		saveThread.start();
				    }
	    		} else {
	    			// Shown for trial devices, and also when no backup is selected, since
	    			// getSelectedUDID then returns -1.
	    			Main.dialogIt("You cannot save files in the trial. Please upgrade to the full version of "
		    				+ Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
	    			// Disabling the button keeps the same refusal from being offered again for
	    			// this selection.
	    			saveButton.setEnabled(false);
	    		}
		    }
		};

		// Starts disabled. Selection handlers and page loads enable it when there is something to
		// save.
		saveButton = new ToolItem(bar, SWT.PUSH);
		saveButton.setText("Save...");
    	// The icon file name is read from the resource bundle under TOOLBAR_SAVE_IMAGE.
    	saveButton.setImage(Util.loadImage(bar.getDisplay(), "res/" + res.getString("TOOLBAR_SAVE_IMAGE")));
		saveButton.addListener(SWT.Selection, saveIt);
		saveButton.setEnabled(false);
			
		addToolbarSpace(bar, 5);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);	
		
		addToolbarUpdateButton(bar, res);
		
		
		// Adds a user-chosen folder to the cbLocations preference list. Nothing here reloads the
		// device list.
		Listener addCustomBackupLoc = new Listener() {
		    public void handleEvent(Event e) {
		    	// The dialog opens in the last directory chosen, or in the user's home directory
		    	// the first time.
		    	String filterPath = (String) Preferences.getPreferenceItem("cbchoicestart", System.getProperty("user.home"));
			    	
		    	// filter path should be the path
		        DirectoryDialog dialog = new DirectoryDialog (myWindow);
		        dialog.setFilterPath(filterPath);
		        dialog.setMessage(res.getString("CHOOSE_BACKUP_LOCATION"));
		        String path = dialog.open();
		        
		        if (path == null) { return; }

		        // Remembered even if no device is found there, so the next dialog starts in the
		        // same place.
		        Preferences.setPreferenceItem("cbchoicestart", dialog.getFilterPath());
			    
			    @SuppressWarnings("unchecked")
				ArrayList<String> additionalLocs = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());
			    additionalLocs.add(path);
			    Preferences.setPreferenceItem("cbLocations", additionalLocs);
			    
	    		Main.dialogIt(res.getString("BACKUP_LOCATION_CHOSEN"), res.getString("BACKUP_LOCATION_CHOSEN_TITLE")
			    		, myWindow.getDisplay(), myWindow);

		    }
		};
		
		// Always enabled, unlike the save button.
		ToolItem prefButton = new ToolItem(bar, SWT.PUSH);
		prefButton.setText("Custom Backup Location");
		prefButton.setImage(Util.loadImage(bar.getDisplay(), "res/" + res.getString("TOOLBAR_PREFERENCES_IMAGE")));
		prefButton.addListener(SWT.Selection, addCustomBackupLoc);
		prefButton.setEnabled(true);
	
      

    }

    /**
     * Deferred through asyncExec so it runs after the current UI event has been handled.
     */
    protected void showStartScreen() {	
    	
    	myWindow.getDisplay().asyncExec(new Runnable() {
    		public void run() {
    			// The welcome URL depends on how many devices are in the info table.
    			mySpecialBrowser.setUrl(Util.getWelcomeURL(deviceInfoTable.size()));
    		}
    	});
}
	

	/**
	 * Creates the four panes in order: backups, summaries, file tree and browser. The weight
	 * arrays below index them in that same order.
	 */
	protected void setupForm(final SashForm form) {
		
		// The backups list is virtual. Each row is filled when it first becomes visible, by its
		// index into the inherited device data.
		myBackupsList = addColumn(form, res.getString("DEVICE_COLUMN_HEADER"),
			new Listener () {
				public void handleEvent(Event event) {
					TableItem item = (TableItem) event.item;
					int index = myBackupsList.indexOf(item);
					mapBackupToTableItem(item, index);
				}
			}, false);
		
		myBackupsList.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					if (event.item != null) {
						// Row data is the backup's Long id. A null item clears the summary list
						// and the views.
						updateWithChosenDevice((Long) event.item.getData());
					} else {
						updateWithChosenDevice((Long) null);
					}
				}
			}
		);
		version7BackupsList();
		
		// Rows are requested only after updateWithChosenDevice has set a count for a selected
		// backup, so a backup selection exists when this runs.
		mySummaryList = addColumn(form, null, new Listener () {
			public void handleEvent(Event event) {
				TableItem[] backup = myBackupsList.getSelection();
				
				TableItem item = (TableItem) event.item;
				int index = mySummaryList.indexOf(item);
				if (index < 0) return; // a row asked for while the list is cleared
				// The backup id is passed through so the row is built from that backup's summary
				// list.
				mapSummaryToTableItem(item, index, (Long)backup[0].getData());
			}
		}, false);
		
		// Selecting a summary decides whether the tree or the browser is shown.
		mySummaryList.addSelectionListener(new SummaryListener());

		myFileTree = addTree(form);
		
		
		// JavaScript is needed for the jQuery page scripts and for the bbGenerateThumbnail
		// function registered below.
		mySpecialBrowser = getBrowser(form);		
		mySpecialBrowser.setJavascriptEnabled(true);
		// Intercepts navigation. Custom schemes written into the generated pages become
		// application actions and never load. For http links, only a few prefixes load inside the
		// browser.
		mySpecialBrowser.addLocationListener(new LocationAdapter() {
		      public void changing(LocationEvent event) {
		    	  System.out.println(event);
		    	  if (event.location.startsWith("upgrade")) {
		    		  event.doit = false;
		    		  if (Registration.isPerDeviceTrial()) {
		    			  Registration.dialogForLicenseCode(mySpecialBrowser.getShell(), true, ScavengerUI.this);
		    		  } else {
		    			  String udid = event.location.substring(event.location.lastIndexOf("/") + 1);
		    		  
		    			  System.out.println("udid is: " + udid);

		    			  // The registration label is the device name plus its type. With no name
		    			  // and type "X", the label is "No Device Name X".
		    			  HashMap devInfo = getInfoByUDID(udid);
		    			  String name = (String)devInfo.get("name");
		    			  if (name == null) {  name = "No Device Name"; }
		    			  name = name + " " + devInfo.get("type");
		    		  
		    			  // After a successful registration the view reloads, so trial limits are
		    			  // dropped from the current page.
		    			  if (Registration.registerUDID(udid, name, mySpecialBrowser.getShell(), ScavengerUI.this)) {
		    				  reload();
		    			  }
		    		  }
		    	  } else if (event.location.startsWith("export")) {
		    		  event.doit = false;
		    		  saveIt.handleEvent(null);
		    	  } else if (event.location.startsWith("vmemo") || event.location.startsWith("galry")) {
		    		  event.doit = false;
		    		  try {
			    		  TableItem[] backup = myBackupsList.getSelection();
			    		  if (backup.length == 1) {
			    			  Long did =  (Long) backup[0].getData();
			    			  
				    		  String info = event.location.substring("vmemo://".length());
				    		  int slash = info.indexOf("/");
				    		  if (slash >= 0 && info.length() != slash) {
				    			  String domain = URLDecoder.decode(info.substring(0, slash));
				    			  String path = URLDecoder.decode(info.substring(slash + 1));
				    			  
				    			  // The record is looked up in the selected backup. If it is
				    			  // found, it is opened on a new thread, since keybag parsing may
				    			  // prompt or take time.
				    			  final MBDB.Record record = fileFilter.findRecordInBackup(did, domain, path);

				    			  if (record != null) {
				    				  Thread t = new Thread(new Runnable() {
				    					  public void run() {
				    						  getKeybagAndInterpretFile(did, record);
				    					  }
				    				  });
				    				  t.start();
				    			  }
				    		  } else if (Registration.isPerDeviceTrial()) {
				    			  Main.dialogIt("You cannot open files in the trial. Please upgrade to the full version of "
				    					  + Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
				    		  } else if (Registration.isTrialForUDID(getUDID(did))) {
				    			  Main.dialogIt("You cannot open files for non-activated devices. Please right-click and activate "
				    					  + fileFilter.getDeviceName((Long) backup[0].getData()) + " from the left column!",
				    					  "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
				    		  }
			    		  } 
		    		  } catch (Exception e) {
		    			  throw new RuntimeException(e);
		    		  }
		    	  } else if (event.location.startsWith("display")) {
		    		  event.doit = false;
		    		  event.location = event.location.replaceFirst("display", "file");
		    		  System.out.println("open " + event.location);

		    		  try {
		    			  if (Util.isMac()) {
		    				  Runtime.getRuntime().exec(new String[] { "open", event.location });
		    			  } else {
		    				  Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", event.location });
		    			  }
		    		  } catch (IOException ioe) {
		    			  throw new RuntimeException(ioe);
		    		  }
		    		  
		    	  } else if (event.location.startsWith("http")) {
		    		  if (event.location.startsWith(Util.getWelcomeURLPrefix()) ||
		    		    event.location.startsWith("http://platform.twitter.com/widgets/tweet_button")) {
		    			  event.doit = true;
		    		  } else if (event.location.contains("doubleclick")) {
		    			  event.doit = false;
		    		  } else if (event.location.endsWith("dbb_filetree_error.html")) {
		    			  event.doit = true;
		    		  } else {
		    			  event.doit = false;
		    			  Util.openURLInBrowser(event.location, true);
		    		  }
		    	  }
		      }
		});
		
		// The footer is styled display:none, and is shown only once the page has finished loading.
		mySpecialBrowser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				System.out.println("showing");
				showFloatingFooter();
			}
		});
   
		// Exposes bbGenerateThumbnail to page scripts. The function is bound to this browser when
		// it is constructed.
		new CustomFunction(mySpecialBrowser, "bbGenerateThumbnail");
		
		// The tree pane starts at zero weight, so the browser is visible first.
		form.setWeights(new int [] { 30, 30, 0, 40});
        theForm = form;
	}

	
	/**
	 * The tree is virtual, with a left-aligned name column and a right-aligned size column.
	 * FileTreeListener supplies item contents on SetData and reacts to selection.
	 */
	private Tree addTree(Composite form) {
		Tree tree = new Tree(form, SWT.VIRTUAL | SWT.BORDER | SWT.MULTI);
		
		
        TreeColumn column1 = new TreeColumn(tree, SWT.LEFT);
        TreeColumn column2 = new TreeColumn(tree, SWT.RIGHT);
        
        FileTreeListener ftl = new FileTreeListener();
        tree.addListener(SWT.SetData, ftl);
        tree.addSelectionListener(ftl);
        // Starts empty. fileTreeSelectedWithRoot sets the root count once a tree summary loads.
        tree.setItemCount(0);
        column1.pack();
        column2.pack();

		return tree;
	}

	/**
	 * Resizes the virtual device list to the current device count. Rows are then filled through
	 * the SetData listener.
	 */
	public void refreshAllFromPDB() {
		myBackupsList.setItemCount(sortedDevices.size());
	}

		/**
		 * Runs on the UI thread whenever the device selection changes. The old summaries, tree and
		 * browser page are cleared first.
		 */
		private void updateWithChosenDevice(Long did) {

			mySummaryList.setItemCount(0);
			nothingSelected();
	
			if (did != null) {

			    // Modal dialog that stays open until the background open finishes and the summary
			    // count is set.
			    final Shell loading = Main.dialogIt("Reading and formatting backup contents...", "Loading Backup", null, null, myWindow, true, true);

			    // finally, have the backup filter do whatever it needs to do!
			    Thread background = new Thread(new Runnable() {
					public void run() {
						// Opening a backup runs off the UI thread. Its summary list is available
						// afterwards through getSummaryItemsForDid.
						fileFilter.openBackupDID(did);

						// Skipped if the summary list or the loading dialog was disposed in the
						// meantime.
						inMainThreadAsync(new Runnable() {
			    			public void run() {
							
					    		// Setting the count makes the virtual table request each row
					    		// through mapSummaryToTableItem.
					    		int items = fileFilter.getSummaryItemsForDid(did).size();
					    	
					    		mySummaryList.setItemCount(items);
					    		
			    		    	loading.close();
			    		    	loading.dispose();
			    			}
			    		}, new Composite[] { mySummaryList, loading });
					}
			    });
		    	
			    background.start();		    	
			    
			} else {
				// With no device chosen, the filter is told to open nothing.
				fileFilter.openBackupDID(null);
			}
		}
		
		/**
		 * Fills the virtual file tree on demand and opens or enables saving for the items the user
		 * picks.
		 */
		private class FileTreeListener implements Listener, TreeListener, SelectionListener {
	        public FileTreeListener() {
				super();
			}

			/**
			 * SetData handler. It works out which record an item shows from its position: roots
			 * come from the tree's data list, and children from the parent record's computed
			 * children.
			 */
			public void handleEvent(Event event) {
	            TreeItem item = (TreeItem) event.item;
	            
	            TreeItem parentItem = item.getParentItem();
	            TableItem[] backup = myBackupsList.getSelection();
	    		Long did = (Long) backup[0].getData();
	    		
	    		int index;
	    		ArrayList<Pair<MBDB.Record, String>> children;
	            
	            if (parentItem == null) {
		            index = item.getParent().indexOf(item);

		            // The root list was stored by fileTreeSelectedWithRoot and is indexed by the
		            // item's position.
		            children = (ArrayList<Pair<MBDB.Record, String>>) myFileTree.getData();
	            } else {

	            	
	            	index = parentItem.indexOf(item);
	            	
		            // Children are recomputed from the parent record on each request, and are not
		            // cached here.
		            children = fileFilter.computeChildrenFor((MBDB.Record) parentItem.getData(), did);
	            }
	    			            
	            MBDB.Record record = children.get(index).getFirst();
	            String fileName = children.get(index).getSecond();
	            item.setText(0, fileName);	            
	            item.setData(record);
	            
	            // The child count is set now so folders show an expand arrow before their children
	            // are built.
	            ArrayList<Pair<MBDB.Record, String>> childChildren = fileFilter.computeChildrenFor((MBDB.Record) item.getData(), did);
	            int itemCount = childChildren.size();
	            item.setItemCount(itemCount);
	            
	            // Null when the record has no file on disk. Then the size column and the icon are
	            // left unset.
	            File backupFile = fileFilter.getRealFile(did, record);

	            // Only leaves get a size. For a 2048-byte file the text is whatever
	            // Util.formatAsSize returns for 2048.
	            if (itemCount == 0 && backupFile != null) {
		            String sizeString = Util.formatAsSize(backupFile.length());
		            
		            if (Util.isMac()) {
		            	// on Mac the size text is prefixed with a tab
		            	item.setText(1, "\t" + sizeString);		            	
		            } else {
		            	item.setText(1, sizeString);
		            }
	            }
	            
	            // Icon rules are tried in order and the first match wins. Named entries come
	            // first, then domain/path pairs, folders, missing files, extensions and images,
	            // with a generic file icon last.
	            if (backupFile != null) {
	            
		            // The lowercased copy makes extension checks case-insensitive, so
		            // "Data.SQLITE" gets the database icon.
		            String pathI = fileName.toLowerCase(Locale.US);
		            
		            if (fileName.indexOf("Decipher TextMessage") >= 0) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/icon16.png"));

		            } else if (fileName.indexOf("Decipher VoiceMail") >= 0) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/vm_icon16.png"));

		            } else if (record.domain.equals("HomeDomain") && record.path.equals("Library/Notes")) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/notes16.png"));

		            } else if (record.domain.equals("MediaDomain") && record.path.equals("Recordings")) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/mic16.png"));
		            	

		            } else if (childChildren.size() > 0) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/appdata16.png"));
		            } else if (backupFile != null && !backupFile.exists()) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/filemissing16.png"));
		            	item.setText(1, "");
		            } else if (pathI.endsWith(".plist")) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/plist16.png"));
		            } else if (pathI.endsWith(".sqlite") || pathI.endsWith(".db") || pathI.endsWith(".sqlitedb")) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/db16.png"));
		            } else if (Util.isImage(pathI)) {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/img16.png"));
		            } else {
		            	item.setImage(Util.loadImage(myWindow.getDisplay(), "res/file16.png"));
		            }	            
	            }

	            // Columns are repacked later, after this item's text is in place, so the widths
	            // fit the new content.
	            final TreeItem treeItem = (TreeItem) event.item;

	            myWindow.getDisplay().asyncExec(new Runnable() {
	            	public void run() {
	            		for (TreeColumn tc : treeItem.getParent().getColumns()) {	
	            			tc.pack();
	            		}
	            	}
	            });
	        }

	        /**
	         * Only logs. Collapsing changes nothing else.
	         */
	        public void treeCollapsed(TreeEvent e) {
		        System.out.println("Tree collapse");
	        }

	        /**
	         * Repacks columns after expansion so widths fit the newly shown rows.
	         */
	        public void treeExpanded(TreeEvent e) {
		        System.out.println("Tree expand");
	            final TreeItem treeItem = (TreeItem) e.item;
	            myWindow.getDisplay().asyncExec(new Runnable() {
	            	public void run() {
	            		for (TreeColumn tc : treeItem.getParent().getColumns()) {		
	            			tc.pack();
	            		}
	            	}
	            });
	        }
	        
	        /**
	         * Default selection (such as a double-click) opens the item's file, subject to the
	         * trial checks below.
	         */
	        public void widgetDefaultSelected(SelectionEvent event) {
		        System.out.println("widget default selected");
	        	if (event.item != null) {
	        		if (!(event.item instanceof Item)) {
	        			return;
	        		}
	        		
	        		String name = ((Item)event.item).getText();
	        		String realPath = null;
	        		MBDB.Record nonFinalRecord = null;
	        		
		    		TableItem[] backup = myBackupsList.getSelection();
		    		if (backup.length <= 0) { return; }

	        		Long did = (Long)backup[0].getData();
	        		
	                
	        		// These two names open a fixed URL through the static interpretFile. No record
	        		// is involved.
	        		if (name != null && (name.equals("Decipher TextMessage") || name.equals("Decipher VoiceMail"))) {
	        			// the record is not important
	        			realPath = "http://vendor.example";
	        		} else {
		        		// Records that are not backed-up files, or that have no real file, are
		        		// ignored without a message.
		        		nonFinalRecord = (MBDB.Record) event.item.getData();
		        		if (!nonFinalRecord.isBackedUpFile()) {
		                	return;
		                } else {
		                	File backupFile = fileFilter.getRealFile((Long)backup[0].getData(), nonFinalRecord);
				            if (backupFile == null) {
				            	return;
				            }
		                }
	        		}
	        		
	        		// Trials are refused twice: first the whole-application trial, then per-device
	        		// activation.
	        		if (Registration.isPerDeviceTrial()) {
		    			  Main.dialogIt("You cannot open files in the trial. Please upgrade to the full version of "
		    					  + Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
		    		  } else if (Registration.isTrialForUDID(getUDID(did))) {
		    			  Main.dialogIt("You cannot open files for non-activated devices. Please right-click and activate "
		    					  + fileFilter.getDeviceName((Long) backup[0].getData()) + "!",
		    					  "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
		    		  } else {
		        		  // Records are opened on a new thread, because the keybag prompt and file
		        		  // interpretation must not block the UI.
		        		  if (nonFinalRecord != null) {
		        			  final MBDB.Record record = nonFinalRecord;
		        			  Thread t = new Thread(new Runnable() {
			    					public void run() {
			    						 getKeybagAndInterpretFile(did, record);
			    					}
		    				  });
		    				  t.start();
		        		  } else if (realPath != null) {
		        			  ScavengerFileFilter.interpretFile(name, realPath, myWindow);
		        		  }
		    		  }

				}
	        }

	        /**
	         * Keeps the save button in step with the tree selection. Folders can always be saved,
	         * and a leaf only when its backup file exists.
	         */
	        public void widgetSelected(SelectionEvent event) {
	    		TableItem[] backup = myBackupsList.getSelection();
	    		if (backup == null || backup.length > 0) {
	    		
		    		if (event.item != null && event.item.getData() != null) {
		    			// folder, deal with this
		    			if (((TreeItem)event.item).getItemCount() > 0) {
		    				// An item with children is treated as a folder.
		    				saveButton.setEnabled(true);
		    			} else {
		    				Long did = (Long)backup[0].getData();
		    				MBDB.Record record = (MBDB.Record)event.item.getData();
		    				File realFile = fileFilter.getRealFile(did, record);
		    				if (realFile != null) {
		    					saveButton.setEnabled(realFile.exists());
		    				} else {
		    					saveButton.setEnabled(false);
		    				}
		    			}
		    			
		    		} else {
		    			saveButton.setEnabled(false);
		    		}
	    		} else {
	    			saveButton.setEnabled(false);
	    		}
	        }
	    }

		/**
		 * Called on worker threads. It opens one record and reports failures through dialogs
		 * queued on the UI thread.
		 */
		public void getKeybagAndInterpretFile(Long did, MBDB.Record record) {
			System.out.println("parsing keybag");
			final Keybag maybeKeybag;
			// Only encrypted records need the keybag. A null pair aborts the thread, and a
			// cancelled password prompt just returns.
			if (record.hasEncryptionKey()) {
				ImmutablePair<Keybag, Boolean> keybagPair = fileFilter.parseKeybag(did, true);
				if (keybagPair == null) { throw new RuntimeException("null keybag"); }
				
				maybeKeybag = keybagPair.left;
				
				if (keybagPair.right && maybeKeybag == null) {
					System.out.println("Canceled");
					return;
				}
			} else {
				maybeKeybag = null;
			}

			// Result codes: 0 opens quietly, and -500 means the backup has no file. Any other
			// positive value means the launch failed, and any other negative value means the file
			// was shown as text.
			final int result = fileFilter.interpretFile(record, did, maybeKeybag, myWindow);
			if (result != 0) {
				inMainThreadAsync(new Runnable() {
					public void run() {
						Shell s = myWindow;
						// -500 is tested before the general negative case, so it gets its own
						// message.
						if (result == -500) {
							Main.dialogIt("There is no actual file in the backup!", "Oh no!", s.getDisplay(), s);
						} else if (result > 0) {
							Main.dialogIt("Unable to open the file. Try using Save to save "
									+ "the file and then open it manually.",
									"Unable to launch file", s.getDisplay(), s);
						} else if (result < 0) {
							Main.dialogIt(Util.getProductName() + " could not find a program to open this file."
									+ " You can Save it to use the program of your choice.\n",
									"Opened as Text File", s.getDisplay(), s);
						}
					}

				}, new Composite [] { myWindow });
			}
		}

        
    	/**
    	 * Stores the device map, the sorted device list and the filter, then shows the welcome
    	 * page. Any other kind of filter is refused with an exception.
    	 */
    	public void updateWithDeviceInfo(BackupFileFilter filterInfo) {
			if (filterInfo instanceof ScavengerFileFilter) {
				ScavengerFileFilter filter = (ScavengerFileFilter)filterInfo;
				deviceInfoTable = filter.getDeviceInfoMap();
				sortedDevices = filter.getDevices();
				fileFilter = filter;
    			showStartScreen();
    			
			} else {
				throw new RuntimeException("Scavenger run without file filter");
			}
    	}

		/**
		 * Builds one summary row from the backup's summary list at the given index.
		 */
		private void mapSummaryToTableItem(TableItem item, int index, Long did) {
            ArrayList<ScavengerSummary> summaries = fileFilter.getSummaryItemsForDid(did);
			ScavengerSummary summary = summaries.get(index);
			item.setText(summary.getTitle());
			item.setData(summary);
			
			Image img;
			String altIcon = summary.getNonResourceImage();
			
			// The icon comes from the res folder unless the summary names an image file on disk.
			if (altIcon == null) {
				img = Util.loadImage(item.getDisplay(), "res/" + summary.getImageName());
			} else {
				img = Util.loadImageFromFile(item.getDisplay(), altIcon);
			}
			
			item.setImage(img);
			// Disabled summaries keep their row but show a "Disabled " prefix. SummaryListener
			// refuses to select them.
			if (!summary.isEnabled) {
				item.setText("Disabled " + summary.getTitle());				
			}
		}

		/**
		 * Entry point for callers outside this class. It resets the same state that
		 * nothingSelected resets.
		 */
		protected void unselectEverything() {
			nothingSelected();
		}

		/**
		 * Blanks the browser, drops the tree's root list and items, and disables save. The root
		 * data and the item count are cleared together, so the virtual tree asks for no row the
		 * list no longer has.
		 */
		private void nothingSelected() {
		    mySpecialBrowser.setUrl("about:blank");
			myFileTree.setData(null);
			myFileTree.deselectAll();
			myFileTree.setItemCount(0);
			saveButton.setEnabled(false);
		}

		/**
		 * Returns the id stored on the first selected backup row.
		 */
		private Long getSelectedUDID() {
			TableItem[] backup = myBackupsList.getSelection();

			// With nothing selected, it shows a dialog and returns -1 instead of null. Callers
			// test for a negative value.
			if (backup.length <= 0) {
				Main.dialogIt("No Backup Selected!", "Please ensure that you have a backup selected in the left-hand column.",
							myBackupsList.getDisplay(), null);
				
				return new Long(-1);
			}
			
			Long udid = (Long) backup[0].getData();
			
			return udid;
		}

		

		/**
		 * Reacts to summary selection by loading that summary into the tree or the browser.
		 */
		private class SummaryListener extends SelectionAdapter {
		    public void widgetSelected(SelectionEvent event) {
		    	try {
		    		if (event.item == null) {
		    			return;
		    		}
		    		
					ScavengerSummary summarySelected = (ScavengerSummary)event.item.getData();
					
					System.out.println("Selected summary" + summarySelected);
					
					// A null row clears the views. An enabled summary clears them and loads. A
					// disabled one has its selection refused through doit.
					if (summarySelected == null) {
						nothingSelected();
					} else if (summarySelected.isEnabled()) {
						nothingSelected();
						fileTreeSelectedWithRoot(summarySelected);
					} else {
					    // make sure we don't actually select the disabled item
						event.doit = false;
					}
					
				} catch (Exception t) {
					// Errors here go to the crash reporter instead of being rethrown.
					System.out.println("Caught at widget selected");
					Main.runCrashReporter(myWindow.getDisplay(), t, false);					
				}
		    }

			/**
			 * Remembers the file as browserFile so that Save can copy it later, then loads its
			 * file URL into the browser.
			 */
			private void displayFileInBrowser(File f) throws MalformedURLException {
				if (f == null) { return; }
				

				URI uri = f.toURI();
				URL url = uri.toURL();
				String urlString = url.toString();
				
				browserFile = f;
				displayUrlInBrowser(urlString, true);
			}
			
			/**
			 * Restores the browser-visible weights, hiding the tree, and sets save to the state
			 * the caller gives.
			 */
			private void displayUrlInBrowser(String urlString, boolean saveEnabled) {
				mySpecialBrowser.setUrl(urlString);
				
				// Same weights as setupForm: tree at zero and browser at 40.
				theForm.setWeights(new int [] { 30, 30, 0, 40});
				saveButton.setEnabled(saveEnabled);
			}

			private void displayLoadingInBrowser() throws MalformedURLException {
				mySpecialBrowser.setUrl("about:blank");
			}
		
			/**
			 * Loads a summary in one of two ways: HTML summaries render a page into the browser,
			 * and tree summaries fill myFileTree. Both run on worker threads behind a loading
			 * dialog.
			 */
			private void fileTreeSelectedWithRoot(ScavengerSummary theSummary) {
		    	nothingSelected();
		    	
		    	final Long did = getSelectedUDID();
		    	
		    	// getSelectedUDID has already shown the "no backup" dialog when it returns -1.
		    	if (did == null || did < 0) { return; }
		    	
		    	try {
			    	displayLoadingInBrowser();
	
					final String actualUDID = getUDID(did);
					
					final boolean isTrial = Registration.isTrialForUDID(actualUDID);
		    		
		    		// Summaries of any other type are ignored, leaving the cleared views.
		    		if (theSummary instanceof ScavengerHTMLSummary) {
		    			final ScavengerHTMLSummary summary = (ScavengerHTMLSummary) theSummary;
		    	
		    		    final Shell loading = Main.dialogIt(summary.getLoadingMessage(), summary.getLoadingTitle(), null, null, myWindow, true, true);

		    			Thread t = new Thread(new Runnable() {
		    				public void run() {
		    					try {
									// The backup folder is passed to the summary so it can find
									// files when building the page.
									final File backupFolder = new File(fileFilter.getBackupPath(did));

						    		if (!summary.isEnabled) {
						    			System.out.println("Disabled");
						    		} else {
										System.out.println("parsing keybag");
										// HTML summaries always parse the keybag. The null and
										// cancel cases behave as in the save action, with no page
										// shown.
										ImmutablePair<Keybag, Boolean> keybagPair = fileFilter.parseKeybag(did, true);
									    final Keybag maybeKeybag = (keybagPair == null) ? null : keybagPair.left;
									    
									    if (keybagPair == null) {
							    			new Exception("aah").printStackTrace();
									    } else if (keybagPair.right && maybeKeybag == null) {
							    			System.out.println("Canceled");
									    } else {
		
											// Writes a temporary HTML file that is shown next on
											// the UI thread.
											final File htmlTempFile = summary.getHTMLForSummary(maybeKeybag, isTrial, backupFolder, actualUDID);
		
									    	// Saving is enabled only for activated devices.
									    	myWindow.getDisplay().asyncExec(new Runnable() {
									    		public void run() {
									    			try {
														displayFileInBrowser(htmlTempFile);
														
														saveButton.setEnabled(!isTrial);
									    			} catch (Exception e) {
									    				throw new RuntimeException(e);
									    			}
									    		}
									    	});
									    }
						    		}
		
		    					} catch (Exception e) {
		    						throw new RuntimeException(e);
		    					} finally {
						    		// In a finally block, so the loading dialog closes even when
						    		// building the page fails.
						    		myWindow.getDisplay().asyncExec(new Runnable() {
						    			public void run() {
						    				try {
												loading.close();
												loading.dispose();
											} catch (Exception e) {
												throw new RuntimeException(e);
											}
						    			}
						    		});
		    					}
		    				}
		    			}); 
		    			
		    			t.start();
		    			
		    		} else if (theSummary instanceof ScavengerFileTreeSummary) {
		    			// A tree summary supplies a root record. Its children become the top-level
		    			// tree items.
		    			final ScavengerFileTreeSummary treeSummary = (ScavengerFileTreeSummary)theSummary;
		    			
			    	
		    		    final Shell loading = Main.dialogIt(treeSummary.getLoadingMessage(), treeSummary.getLoadingTitle(), null, null, myWindow, true, true);

		    			Thread t = new Thread(new Runnable() {
		    				public void run() {
		    					try {
				    				// Computing the children may be slow, so it runs here on the
				    				// worker thread.
				    				final ArrayList<Pair<MBDB.Record, String>> roots = fileFilter.computeChildrenFor(treeSummary.getRoot(), did);

							    	myWindow.getDisplay().asyncExec(new Runnable() {
							    		public void run() {
							    			try {
											    // With roots present, the tree takes over the
											    // browser's weight through {30, 30, 40, 0}. Null
											    // roots show the error page in the browser instead.
											    if (roots != null) {
											    	myFileTree.setData(roots);
											    	myFileTree.setItemCount(roots.size());
											    	myFileTree.layout(true);
													theForm.layout(true);
													theForm.setWeights(new int[] {30, 30, 40, 0});
											    	// Cleared so that Save goes down the tree-selection
											    	// path and not the page-export path.
											    	browserFile = null;
											    	
											    	saveButton.setEnabled(!isTrial);
											    } else {
											    	displayUrlInBrowser("http://vendor.example/dbb_filetree_error.html", false);
											    }
											    
							    				loading.close();
							    				loading.dispose();
							    			} catch (Exception e) {
							    				throw new RuntimeException(e);
							    			}
							    		}
							    	});
		    					} catch (Exception e) {
		    						throw new RuntimeException(e);
		    					}
		    				}
		    			}); 
		    			
		    			t.start();
		    		}

				} catch (Exception e) {
					System.out.println("Caught at file tree selected");
					throw new RuntimeException(e);
				}
		    }

			}

		    /**
		     * Shows a save dialog that starts in the last used folder and suggests initialName.
		     * Returns null on cancel.
		     */
		    protected String getSavePath(String initialName) {

			    String filterPath = (String) Preferences.getPreferenceItem("saveLocation", System.getProperty("user.home"));
			    
			    FileDialog dialog = new FileDialog(myWindow, SWT.SAVE);
                // Overwrite confirmation is left to the dialog.
                dialog.setOverwrite(true);
                dialog.setFilterPath(filterPath);
                dialog.setFileName(initialName);

                String path = dialog.open();

                // The folder is stored even after a cancel, so the next dialog opens wherever the
                // user browsed to.
                Preferences.setPreferenceItem("saveLocation", dialog.getFilterPath());
                
                return path;
		    }
		    
		    /**
		     * Root paths written as the domain, a slash, and then the path inside that domain.
		     */
		    public static final String ADDRESS_BOOK_ROOT = "HomeDomain/Library/AddressBook/AddressBook.sqlitedb";
			public static final String CALL_HISTORY_ROOT = "WirelessDomain/Library/CallHistory/call_history.db";
			public static final String SNAPCHAT_USER_ROOT = "AppDomain-com.toyopagroup.picaboo/Documents/user.plist";
			public static final String NOTES_ROOT = "Home/Library/Notes";

		    
			public static final String CAMERA_ROLL_ROOT = "CameraRollDomain/Media/DCIM";
			public static final String CAMERA_FILES_ROOT = "CameraRollDomain/";
			/**
			 * The generated page now in the browser. Set by displayFileInBrowser and cleared when
			 * a tree summary loads. The save action exports it only while it is non-null.
			 */
			private File browserFile = null;

			
			/**
			 * Writes everything up to and including the open page and content divs. The caller
			 * must close them with "</div></div></body></html>", as getTrialOnly does.
			 */
			private void writeHTMLHeaders(BufferedWriter htmlWriter, boolean jqm) throws Exception {
				writeHTMLDocHeader(htmlWriter);
				
				// The jqm flag adds the jQuery Mobile stylesheet and script. Plain jQuery is
				// always included.
				if (jqm) {
					htmlWriter.write("<link rel=\"stylesheet\" href=\"https://ajax.aspnetcdn.com/ajax/jquery.mobile/1.1.0/jquery.mobile-1.1.0.min.css\" />");
				}
				
				htmlWriter.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7.1/jquery.min.js\"></script>\n");
				if (jqm) {
					htmlWriter.write("<script src=\"https://ajax.aspnetcdn.com/ajax/jquery.mobile/1.1.0/jquery.mobile-1.1.0.min.js\"></script>");
				}

				writeFloatingFooterHeader(htmlWriter);
		
				// load delayed images once the page is ready
			    htmlWriter.write("<script>$(document).ready(function() { $('img[delayedsrc]').each(function(){$(this).attr('src', $(this).attr('delayedsrc')); }); })</script>");

				// style links
				htmlWriter.write("<style type=\"text/css\">  <!-- /* Credits: BitRepository.com */ "
						+"  /* Pagination DIV */"
						+" #pg { margin:0;  background-color: #FFFFFF;  text-align: center; font-size: 10px; "
						+" margin-bottom: 5px; border-radius:0; -webkit-border-radius:0; -moz-border-radius:0; padding: 10px; } "
						+" /* Pagination Link */  #pg a { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #dddddd;"
						+" padding: 3px; -webkit-border-radius: 3px; display:inline;  width:auto;  }  #pg a:hover { font-size: 10px;"
						+" text-decoration: none; color: #000000; border: 1px solid #A7A7A7; background-color: white; padding: 3px;"
						+" -webkit-border-radius: 3px; }  /* Pagination Current Page */  #pg a.current { font-size: 10px; text-decoration: none;"
						+" color: #000000; border: 1px solid #336699; background-color: #F5F7FA; padding: 3px; -webkit-border-radius: 3px; }"
						+"  /* Pagination Disabled Page */  #pg span.disabled { font-size: 10px; text-decoration: none; color: #C6C7C7;"
						+" border: 1px solid #C6C7C7; background-color: white; padding: 3px; -webkit-border-radius: 3px; // Rounds"
						+" the corners; Works for Mozilla only } --> </style>");

				// style everythiing
				htmlWriter.write("<style type=\"text/css\"> body {font-family:arial, sans-serif;} </style>");
				
				// end head
				htmlWriter.write("</head><body>");

				// The data-role attributes mark these divs as a jQuery Mobile page and content
				// area.
				htmlWriter.write("<div data-role=\"page\" data-theme=\"d\" data-ajax=\"false\"><div data-role=\"content\" class=\"ui-content\" role=\"main\">");
			}
			/**
			 * Opens the document and its head, and declares UTF-8 to match the writer that
			 * getTrialOnly creates.
			 */
			private void writeHTMLDocHeader(BufferedWriter htmlWriter)
				throws IOException {
			    // start head
			    htmlWriter.write("<!DOCTYPE html><head>");
			    htmlWriter.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
	
			}

			/**
			 * The footer is fixed to the bottom of the window but starts hidden.
			 * showFloatingFooter reveals it once the page load completes.
			 */
			private void writeFloatingFooterHeader(BufferedWriter htmlWriter)
					throws IOException {
				// FIXED FOOTER
				htmlWriter.write("<style type=\"text/css\">#footer {"
				+" position:fixed;"
				+"left:0px;"
				+"bottom:0px;"
				+"width:100%;"
				+"background:#ededed;"
				+"border-top-style: solid;"
				+"border-top-color: darkgray;"
				+"border-top-width: 1px;"
				+"font-size: small;"
				+" display:none;"
				+"}"
				+"/* IE 6 */"
				+"* html #footer {"
				+"position:absolute;"
				// expression for IE 6
			    +"top:expression((0-(footer.offsetHeight)+"
			    +"(document.documentElement.clientHeight ? document.documentElement.clientHeight : document.body.clientHeight)+"
			    +"(ignoreMe = document.documentElement.scrollTop ? document.documentElement.scrollTop : document.body.scrollTop))+'px');"
				+"}"
				+"</style>");

			}
			
			/**
			 * Runs jQuery in the current page. It has an effect only on pages that include jQuery
			 * and a footer element.
			 */
			private void showFloatingFooter() {
				mySpecialBrowser.execute("$('#footer').show();");
			}
			
			/**
			 * Cached path of the export button image, so the resource is copied to a temp file at
			 * most once per run.
			 */
			String exportButtonLoc = null;
			private void writeFloatingFooter(BufferedWriter htmlWriter, String title,  String limit, int actual, 
					String actualUDID, String deviceName) throws IOException {
				
				// The image is copied out of the classpath to a temp file, deleted when the
				// program exits, so the page can reference it by file path.
				if (exportButtonLoc == null) {
					InputStream inStream = Util.class.getResourceAsStream("res/exportButton.png");
					File outFile = File.createTempFile("export", ".png");
					outFile.deleteOnExit();
					FileOutputStream outStream = new FileOutputStream(outFile);
			
					PDB.copyFileStreams(inStream, outStream);

					inStream.close();
					outStream.close();
					
					exportButtonLoc = outFile.getAbsolutePath();
				}
			
				htmlWriter.write("<div id=\"footer\"> <div style=\"margin:15px;\"><table style=\"border:0px; font-weight:bold; \"><tr><td>");
			
				boolean isTrial = false;
			
				if (Registration.isPerDeviceTrial()) {
					htmlWriter.write("This free trial enables you to see only your first "+limit+" "+title+". Please upgrade to the full version "
							+ "to view and export all " + actual + " of your "+title+".");
					isTrial = true;
				} else if (Registration.isTrialForUDID(actualUDID)) {
					// The device id becomes the tail of the link, which the upgrade handler reads
					// back after the last slash.
					htmlWriter.write("<a href=\"upgrade://");
					htmlWriter.write(actualUDID);
					htmlWriter.write("\">");
		
					htmlWriter.write("This free trial enables you to see only your first "+limit+" "+title+". Click here to activate "+deviceName+" "
								+"to view and export all " + actual + " of your " + title + ".");
		
					htmlWriter.write("</a>");
					isTrial = true;
				} else {
					htmlWriter.write("Press export to save your " + actual + " " + title + " to your computer.");
				}
					
				htmlWriter.write("</td><td style=\"vertical-align:middle; align:right;\">");
				
				
				if (isTrial) {
					htmlWriter.write("<img style=\"margin-left:50px; opacity:0.4; filter:alpha(opacity=40);\" src=\"");
					htmlWriter.write(Util.imgSrcUrl(exportButtonLoc));
					htmlWriter.write("\"/>");
				} else {
					htmlWriter.write("<a href=\"export://footer\">");
					htmlWriter.write("<img style=\"margin-left:50px;\" src=\"");
					htmlWriter.write(Util.imgSrcUrl(exportButtonLoc));
					htmlWriter.write("\"/></a>");
				}
		
				htmlWriter.write("</td></tr></table></div></div>");
				
				// Blank space at the end of the page lets the last content scroll clear of the
				// fixed footer.
				htmlWriter.write("<div style=\"height:100px\">&nbsp;</div>");
			}
			
			/**
			 * Builds a standalone trial notice page as a UTF-8 temp file, deleted when the program
			 * exits.
			 */
			private File getTrialOnly() throws Exception {
				File htmlTempFile = File.createTempFile("trial", ".html");
				htmlTempFile.deleteOnExit();
				BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlTempFile),
				    						Charset.forName("UTF-8")));
		
				writeHTMLHeaders(htmlWriter, true);
				htmlWriter.write("This feature is available in the full version of Example " +
						"PhoneExplorer only. Please register by pressing Register the button above!");
				htmlWriter.write("</div></div></body></html>");
				htmlWriter.close();
				
				return htmlTempFile;
			}
			
			/**
			 * Keeps the last six digits of a phone number, skipping other characters. A "%" is put
			 * in front only when characters remain after those six. For "(555) 123-4567" the
			 * result is "%234567", but "123456" stays "123456". Strings with '@' come back
			 * unchanged.
			 */
			public static String getPhoneSuffix(String phone) {
				   // right now, always use the last 6 digits
				
				if (phone == null) {
					return "";
				}
				
				if (phone.indexOf('@') >= 0) {
					// this is an e-mail address
					return phone;
				}
			
				String retVal = "";
				// Walks from the end, prepending digits. The length check runs before each
				// character, so the prefix is added on the pass after the sixth digit.
				for (int i = phone.length() - 1; i >= 0; i--) {
			    		if (retVal.length() == 6) {
			    			retVal = "%" + retVal;
			    			break;
					}
					char c = phone.charAt(i);
					if (Character.isDigit(c)) {
						retVal  = c + retVal;
					}
				}
				return retVal;
			}
			
			/**
			 * Only null and the empty string are rejected. A string of spaces counts as useful.
			 */
			public static boolean isUsefulString(String toTest) {				
				return (toTest != null && toTest.length() > 0);
			}
			
			/**
			 * Joins whichever of first name, last name and organisation are present. For example,
			 * "Ann" with organisation "Org" gives "Ann (Org)", and organisation alone gives "Org".
			 * With none present, the address is returned.
			 */
			private String formatDisplayName(String first, String last, String org,
					String address) {
				
				String retVal = "";
				
				boolean modified = false;
				
				if (isUsefulString(first)) {
					retVal = first;
					modified = true;					
				}
			
				if (isUsefulString(last)) {
					retVal = retVal + (modified ? " " : "") + last; 
					modified = true;
				}
				
				if (isUsefulString(org)) {
					retVal = retVal + ((modified ? " (" : "")) + org + (modified ? ")" : ""); 
					modified = true;
				}
			
				// The address is returned only when no name part was found.
				return modified ? retVal : address;
			}

		
			/**
			 * JavaScript-callable function: bbGenerateThumbnail(domain, path) returns the filter's
			 * thumbnail for that file in the selected backup.
			 */
			class CustomFunction extends BrowserFunction {
				  CustomFunction(Browser browser, String name) {
				    super(browser, name);
				  }
				  /**
				   * Both arguments are cast to String. With no backup selected, -1 is passed as
				   * the id after the "no backup" dialog.
				   */
				  public Object function(Object[] arguments) {
					  String domain = (String)arguments[0];
					  String path = (String)arguments[1];
					  Long did = getSelectedUDID();
					  return fileFilter.getThumbnailImage(did, domain, path);
				  }
			}
}
