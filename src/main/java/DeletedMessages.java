/*
 * Builds a resizable window that lists recovered deleted text messages and message fragments in
 * two checkable tables, and also renders the same data to a temporary HTML file. The constructor
 * lays out a five-column grid of banner images, explanatory text and the two tables. Each table is
 * built by createMessageTable, which sorts, fills and sizes it and adds its Select All,
 * copy-to-clipboard and FAQ buttons. Column headers get listeners from getSorter that reorder rows
 * in place and flip their own direction flag. nameLookup is shared by the table rows and
 * getHTMLForRecovery, and trial status for the given udid decides whether message text is cut
 * short.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DeletedMessages {
	public final static String NO_CONTACT = "Deleted Contact";
	private Shell myWindow;
	private ResourceBundle res; //The resource bundle

	PDB myPDB;
	Table confidentTable, fragmentTable;
	/**
	 * Light gray used as the foreground of rows whose message is flagged inMainLog; it is an OS
	 * resource created per window and released by the dispose listener in the constructor.
	 */
	Color grayColor;

	/**
	 * Grid column count; every banner, text block and table spans all of them so each sits on its
	 * own row, while the buttons under a table take single cells.
	 */
	private static final int NUM_COLUMNS = 5; //The number of columns to display
	
	/**
	 * Builds and opens the window; msgs is sorted in place newest first by createMessageTable
	 * while fragments keep the caller's order, did is used for contact name lookup and udid
	 * decides trial truncation.
	 */
	public DeletedMessages(Shell parentShell, ArrayList<PDB.RecoveredMessage> msgs, ArrayList<PDB.RecoveredMessage> fragments, PDB pdb, String did, String udid) {
		myPDB = pdb;
		grayColor = new Color(parentShell.getDisplay(), 200, 200, 200);

		Display parent = parentShell.getDisplay();
		myWindow = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		// Ties the gray Color's lifetime to the window, since SWT colors must be disposed
		// explicitly.
		myWindow.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				grayColor.dispose();
			}
		});

		res = Resources.getLocalizedStringsBundle();
		
		myWindow.setText(res.getString("RECOVER_DELETED_TITLE"));
		myWindow.setImages(Main.icons);
		Rectangle clientConstraints = Util.calculateWindowLocation(parentShell, parent, 725, 715);
		myWindow.setSize (clientConstraints.width, clientConstraints.height);
		myWindow.setLocation(clientConstraints.x, clientConstraints.y);
		
		//Add the layout data.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = NUM_COLUMNS;
		myWindow.setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		
		//Header banner
		data.grabExcessVerticalSpace = false;
		data.horizontalAlignment = SWT.BEGINNING;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = NUM_COLUMNS;
		Label headerLabel = new Label(myWindow, SWT.LEFT);
		headerLabel.setImage(Util.loadImage(myWindow.getDisplay(), "res/recoverimage.png"));
		headerLabel.setLayoutData(data);
		
		//Recovered message heading
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.horizontalSpan = NUM_COLUMNS;
		data.horizontalAlignment = SWT.BEGINNING;
		Label recoveredLabel = new Label(myWindow, SWT.LEFT | SWT.WRAP);
		recoveredLabel.setImage(Util.loadImage(myWindow.getDisplay(), "res/recovered.png"));
		recoveredLabel.setLayoutData(data);
		
		//Informative text div
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.grabExcessVerticalSpace = false;
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = NUM_COLUMNS;
		Text textArea = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY);
		textArea.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		textArea.append("The box below contains recovered iPhone text messages. With iOS6, the contact name is often unavailable while the while the messages and dates are fairly accurate. We recommend that you scroll to the bottom of the list since some messages may have incorrect dates. Also, check the Recovered Fragments section below. If you don't see your deleted messages we recommend that your \"force\" a new backup and try running recover again. See our F.A.Q. for how to \"force\" a backup.");
		textArea.setLayoutData(data);
		
		//Message table
		confidentTable = createMessageTable(msgs, did, true, false, udid);
		
		//Fragments header
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.horizontalSpan = NUM_COLUMNS;
		data.horizontalAlignment = SWT.BEGINNING;
		Label fragmentsLabel = new Label(myWindow, SWT.LEFT | SWT.WRAP);
		fragmentsLabel.setImage(Util.loadImage(myWindow.getDisplay(), "res/fragments.png"));
		fragmentsLabel.setLayoutData(data);

		//Inst text
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.grabExcessVerticalSpace = false;
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = NUM_COLUMNS;
		textArea = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY);
		textArea.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		textArea.append("This box contains recovered fragments of deleted iPhone text messages. When complete messages are unable to be recovered, there are often still fragments of the deleted messages remaining and that is what you see below.");
		textArea.setLayoutData(data);
		
		//Fragments table
		fragmentTable = createMessageTable(fragments, did, false, true, udid);
		// createMessageTable always sets a GridData on the table, so this cast holds; the fragment
		// table's minimum height drops from the 200 set there to 150.
		GridData fragData = (GridData)fragmentTable.getLayoutData();
		fragData.minimumHeight = 150;

		//Final layout, display everything
		myWindow.layout();
		myWindow.open();
		
		//Run the event loop until the window is closed
		parent.asyncExec(new Runnable() {
			public void run() {
				while (myWindow.isDisposed() == false) {
					if (parent.readAndDispatch() == false) {
						parent.sleep();
					}
				}
			}
		});
	}
	
	/**
	 * Adds one table to the window plus a row of buttons below it and returns the table; fragments
	 * switches between a one-column table in caller order and a four-column table (contact,
	 * sent/received, date, message) sorted newest first.
	 */
	private Table createMessageTable(ArrayList<PDB.RecoveredMessage> msgs, String did, boolean grab, boolean fragments, String udid) {
		//Sort the messages newest first (fragments keep their order)
		if (!fragments)
			Collections.sort(msgs, new Comparator<PDB.RecoveredMessage>() {

				// Negating compareTo yields descending dates, so a March message sorts ahead of a
				// January one; Collections.sort reorders the caller's list itself.
				public int compare(PDB.RecoveredMessage m1, PDB.RecoveredMessage m2) {
					return -1 * m1.date.compareTo(m2.date);
				}

				@Override
				public boolean equals(Object other) {
					return other == this;
				}
			});
		
		//Set up the layout data
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = NUM_COLUMNS;
		data.minimumHeight = 200;

		//Create the table
		Table tmpTable = new Table(myWindow, SWT.CHECK | SWT.MULTI | SWT.BORDER);
		tmpTable.setLinesVisible(true);
		tmpTable.setHeaderVisible(true);
		tmpTable.setLayoutData(data);

		//Add the columns
		String[] titles;
		if (fragments) {
			titles = new String[]{res.getString("RECOVER_DELETED_MSG")};
		} else {
			titles = new String[]{
					res.getString("RECOVER_DELETED_CONTACT"), 
					res.getString("RECOVER_DELETED_SR"), 
					res.getString("RECOVER_DELETED_DATE"), 
					res.getString("RECOVER_DELETED_MSG")};
		}
		
		for (int i = 0; i < titles.length; i++) {
			final TableColumn column = new TableColumn(tmpTable, SWT.NONE);
			column.setText(titles[i]);
			
			//Attach a sort listener
			if (i == 2) {
				column.addListener(SWT.Selection, getSorter(i, tmpTable, true));
				if (!fragments) {
					// The sorter was the first Selection listener added to this new column, so
					// index 0 retrieves it, and the cast holds because getSorter returns a
					// SortListener.
					SortListener s = (SortListener)column.getListeners(SWT.Selection)[0];
					s.asc = false;
					tmpTable.setSortColumn(column);
					tmpTable.setSortDirection(SWT.DOWN);
				}
			} else {
				column.addListener(SWT.Selection, getSorter(i, tmpTable, false));
			}
		}

		//Add the rows
		int count = msgs.size();
		final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
				DateFormat.SHORT);
		String tmpName = null;
		for (int i = 0; i < count; i++) {
			TableItem item = new TableItem(tmpTable, SWT.NONE);
			PDB.RecoveredMessage m = msgs.get(i);
			
			// Messages already present in the main log are drawn gray and are never checked by
			// Select All.
			if (m.inMainLog) {
				item.setForeground(grayColor);
			}
			
			int msgIdx = 0;
			if (!fragments) {
				// nameLookup passes the name "Deleted" through unchanged and otherwise resolves
				// the number against the contacts for did.
				tmpName = nameLookup(did, m.name);
				item.setText(0, tmpName);
				item.setText(1, m.incoming ? res.getString("RECOVER_DELETED_RECV") : res.getString("RECOVER_DELETED_SENT")); 
				// Dates PDB judges implausible show as "???" instead of a formatted time; msgIdx
				// then points at the fourth column for the message.
				item.setText(2, PDB.isAbsurdDate(m.date) ? "???" : formatter.format(m.date));
				msgIdx = 3;
			} else {
				msgIdx = 0;
			}
			if (Registration.isTrialForUDID(udid)) {
				// Trial mode keeps at most the first five characters, so "Hello world" becomes
				// "Hello" followed by the upgrade notice; Math.min keeps substring in range for
				// messages shorter than five.
				String sub = m.message.substring(0, Math.min(m.message.length(), 5));
				item.setText(msgIdx, sub + " ... To see the rest of this message, upgrade to the full version of Sample Messenger.");
			} else {
				item.setText(msgIdx, m.message);
			}			
			// The row keeps its RecoveredMessage so Select All can read inMainLog and the date
			// sorter can compare real dates.
			item.setData(m);
		}

		// Columns are packed to their content, then every column but the last is capped at 200
		// pixels, leaving the message column its full width.
		for (int i = 0; i < titles.length; i++) {
			TableColumn tc = tmpTable.getColumn(i);
			tc.pack();
			if ((i != titles.length - 1) && tc.getWidth() > 200) tc.setWidth(200);
		}
		tmpTable.layout();

		//Add the "select all" button
		final Button selectAll = new Button(myWindow, SWT.PUSH);
		selectAll.setText("Select All");
		selectAll.addSelectionListener(new SelectionAdapter() {
			// Toggle state: true means the next click checks rows; it flips after each click along
			// with the button label.
			boolean all = true;
			@Override
			public void widgetSelected(SelectionEvent e) {
				int itemCount = tmpTable.getItemCount();
				for (int i = 0; i < itemCount; i++) {
					TableItem item = tmpTable.getItem(i);
					PDB.RecoveredMessage m = (PDB.RecoveredMessage)item.getData();

					// Main-log rows are forced unchecked on both select and deselect, so Select
					// All only ever checks messages not already in the main log.
					if (m.inMainLog) {
						item.setChecked(false);
					} else {
						item.setChecked(all);
					}
				}
				all = !all;
				selectAll.setText(all ? "Select All" : "Deselect");
			}
		});
		// With no rows the button stays disabled.
		selectAll.setEnabled(count > 0);		

		//Add the "copy" button - copy checked to clipboard - and the spacer label
		final Button add = new Button(myWindow, SWT.PUSH);
		GridData addData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		add.setLayoutData(addData);
		add.setText("Copy Checked to Clipboard");
		// Empty label fills one grid cell between the copy and FAQ buttons.
		new Label(myWindow, SWT.NONE).setText("");
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Builds CSV with a header line and one line per checked row, taken from the cell
				// text as displayed, so trial-shortened messages and "???" dates are copied as
				// shown; each field goes through Util.escapeCSV.
				TableItem[] items = tmpTable.getItems();
				StringBuilder sb = new StringBuilder();
				if (fragments)
					sb.append("Message\n");
				else
					sb.append("Contact,Sent/Recieved,Date,Message\n");
				for (int i = 0; i < items.length; i++) {
					if(items[i].getChecked()){
						sb.append(Util.escapeCSV(items[i].getText(0)));
						if (!fragments) {
							sb.append(",");
							sb.append(Util.escapeCSV(items[i].getText(1)));
							sb.append(",");
							sb.append(Util.escapeCSV(items[i].getText(2)));
							sb.append(",");
							sb.append(Util.escapeCSV(items[i].getText(3)));
						}
						sb.append("\n");
					}
				}
				// A Clipboard is an OS resource, so it is disposed once the text has been handed
				// over.
				Clipboard clipboard = new Clipboard(myWindow.getDisplay());
				TextTransfer textTransfer = TextTransfer.getInstance();
				Transfer[] transfers = new Transfer[]{textTransfer};
				Object[] data = new Object[]{sb.toString()};
				clipboard.setContents(data, transfers);
				clipboard.dispose();

				Main.dialogIt("Your recovered messages have now been copied, you can paste them into any text editor like Word or Notepad.", "Recovered Messages Copied", myWindow.getDisplay(), myWindow);
			}
		});
		
		//Create the FAQ button
		final Button faq = new Button(myWindow, SWT.PUSH);
		faq.setText("See our FAQ");
		faq.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Opens the FAQ page with the macOS open command or, elsewhere, the Windows URL
				// handler; a launch failure is rethrown unchecked.
				try {
					if (Util.isMac()) {
						Runtime.getRuntime().exec("open " + "http://faq.vendor.example/solution/categories/10098/folders/16503"); //$NON-NLS-1$
					} else {
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + "http://faq.vendor.example/solution/categories/10098/folders/16503"); //$NON-NLS-1$
					}
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}
		});
		
		return tmpTable;
	}
	
	/**
	 * Carries the asc flag so createMessageTable can preset a column's direction; its own
	 * handleEvent only throws, and the working handler is the override returned by getSorter.
	 */
	public class SortListener implements Listener {
		public boolean asc = true;
		@Override
		public void handleEvent(Event e) {
			throw new UnsupportedOperationException(e.toString());
		}
	};
	
	/**
	 * Returns a header listener that reorders rows by moving items: for each row i from the second
	 * on, it finds the first earlier row j it should precede and recreates it at j with the same
	 * text, data, color and check state, disposing the old item. With asc false on dates Mar, Jan,
	 * Feb, Jan moves before Mar giving Jan, Mar, Feb, then Feb moves before Mar giving Jan, Feb,
	 * Mar.
	 */
	private Listener getSorter(final int index, final Table tmpTable, final boolean doDate) {
		return new SortListener() {
			public void handleEvent(Event e) {
				TableItem[] items = tmpTable.getItems();
				// Text columns compare with a Collator for the default locale; the date column
				// compares the Date stored in each row's data.
				final Collator collator = doDate ? null : Collator.getInstance(Locale.getDefault());
				TableColumn column = (TableColumn)e.widget;
				for (int i = 1; i < items.length; i++) {
					String value1 = doDate ? null : items[i].getText(index);
					Comparable data1 = doDate ? ((PDB.RecoveredMessage)items[i].getData()).date : null;
					for (int j = 0; j < i; j++) {
						String value2 = doDate ? null : items[j].getText(index);
						Comparable data2 = doDate ? ((PDB.RecoveredMessage)items[j].getData()).date : null;
						int comp = doDate ? data1.compareTo(data2) : collator.compare(value1, value2);
						// asc true moves a row ahead of any smaller one, giving descending order,
						// while asc false gives ascending.
						if (!asc && comp < 0 || asc && comp > 0) {
							// Only the first four cell texts are copied into the recreated row.
							String[] values = {items[i].getText(0), items[i].getText(1), items[i].getText(2), items[i].getText(3)};
							TableItem item = new TableItem(tmpTable, SWT.NONE, j);
							item.setText(values);
							item.setData(items[i].getData());
							item.setForeground(items[i].getForeground());
							item.setChecked(items[i].getChecked());
							items[i].dispose();
							// Items are re-read after each move because inserting and disposing
							// shift the indices.
							items = tmpTable.getItems();
							break;
						}
					}
				}
				tmpTable.setSortColumn(column);
				// The arrow reflects the order just produced, then asc flips so the next click
				// reverses it.
				tmpTable.setSortDirection(asc ? SWT.DOWN : SWT.UP);
				asc = !asc;
			}
		};
	}

	private static String nameLookup(String did, String number) {
		if (number == null || number.equals("Deleted"))
			return number;
		return MessagesDict.lookupNameForContact(did, number, true);
	}

	/**
	 * Writes recovered messages and then fragments to a UTF-16 temporary HTML file that is deleted
	 * when the JVM exits, and returns it, or null when writing fails. Page start, entries and
	 * section endings come from DeletedMessagePage in this fixed order, and isFirst is true only
	 * for the first entry of each section.
	 */
	public static File getHTMLForRecovery(ArrayList<PDB.RecoveredMessage> msgs, ArrayList<PDB.RecoveredMessage> fragments, String did, String udid) {
		try {
			File retVal = File.createTempFile("recover", ".html");
			retVal.deleteOnExit();
			// isTrial reflects per-device trial mode in general, while deviceTrial is this udid's
			// trial status and is passed negated to the page writer.
			boolean isTrial = Registration.isPerDeviceTrial();
			boolean deviceTrial = Registration.isTrialForUDID(udid);
			BufferedWriter htmlWriter = 
					new BufferedWriter(new OutputStreamWriter(new FileOutputStream(retVal), Charset.forName("UTF-16")));
			try {
				DeletedMessagePage.writePageStart(htmlWriter, isTrial, !deviceTrial);
				ResourceBundle res = Resources.getLocalizedStringsBundle();
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				// A Date at the epoch, passed unchanged to every message entry.
				Date fakeDate = new Date(0);
				boolean isFirst = true;
				for (PDB.RecoveredMessage m : msgs) {
					DeletedMessagePage.writeMessageEntry(htmlWriter, 
							m, formatter, res, fakeDate, isFirst, 
							DeletedMessages.nameLookup(did, m.name), isTrial, !deviceTrial);
					isFirst = false;
				}
				DeletedMessagePage.writeAfterMessages(htmlWriter);
				isFirst = true;
				for (PDB.RecoveredMessage f : fragments) {
					DeletedMessagePage.writeFragment(htmlWriter, f, isFirst);
					isFirst = false;
				}
				DeletedMessagePage.writeAfterFragments(htmlWriter);
			} finally {
				htmlWriter.close();
			}
			return retVal;
		} catch(IOException ioe) {
			return null;
		}
	}
}
