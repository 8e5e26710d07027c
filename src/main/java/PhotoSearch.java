/*
 * Provides a date-based search panel. makeSearchControl builds an optional wrapping warning label
 * and a calendar that starts seven days back, and addSearchControlSelectionListener stores the
 * results browser and attaches a DateChangedListener. Each date change or triggerSearch call runs
 * doSearch. doSearch reads the first selected row of the splitter's backups table as a device id,
 * fetches photo results from MessagesDict for the calendar's date, and hands them to the splitter
 * for display. Searches do nothing until makeSearchControl and addSearchControlSelectionListener
 * have both run, because doSearch returns early while the calendar or the browser is null.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.vafada.swtcalendar.SWTCalendar;

class PhotoSearch implements Splitter.SearchUIDef {

	/**
	 * Exposed only through the SearchUIDef getter and setter; this class sets it to false and
	 * never reads it itself.
	 */
	private boolean imageSearchNeedsRefresh;
	
	final String warningLabel;
	final Splitter splitter;
	
	PhotoSearch(Splitter splitter, String warningLabel) {
		this.splitter = splitter;
		this.warningLabel = warningLabel;
		imageSearchNeedsRefresh = false;
	}
	
	@Override public boolean shouldAddIdeaButton() {
		return false;
	}
	
	@Override public boolean getNeedsRefresh() {
		return imageSearchNeedsRefresh;
	}
	
	@Override public void setNeedsRefresh(boolean needs) {
		imageSearchNeedsRefresh = needs;
	}

	private SWTCalendar calStart;
	@Override
	public Widget makeSearchControl(Shell searchDialog) {
		if( warningLabel != null ) {
			Label label = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
			label.setText(warningLabel);
			GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = GridData.CENTER;
			label.setLayoutData(gridData);
		}
		
		calStart = new SWTCalendar(searchDialog);
		// Calendar.getInstance gives the current moment, and adding -7 days rolls back across
		// month and year boundaries, e.g. March 3 becomes February 24, or February 25 in a leap
		// year.
		Calendar startDate = Calendar.getInstance();
		startDate.add(Calendar.DATE, -7); // show a week earlier by default
		calStart.setCalendar(startDate);
		
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		calStart.setLayoutData(gridData);
		return calStart;
	}

	private Browser resultsBrowser;
	
	@Override public void addSearchControlSelectionListener(Widget control, Browser resultsBr) {
		// The control must be the SWTCalendar returned by makeSearchControl; any other widget
		// fails this cast with a ClassCastException.
		SWTCalendar cal = (SWTCalendar) control;
		this.resultsBrowser = resultsBr;
		
		cal.addSWTCalendarListener(new DateChangedListener(this));
		
	}
	
	@Override
	public void triggerSearch() {
		// Checked exceptions such as IOException are wrapped so that the interface method need not
		// declare them.
		try {
			doSearch();
		} catch( Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	final void doSearch() throws IOException {
		// Only the first selected backup row is used, and its data is cast to a String device id;
		// with nothing selected no search happens.
		TableItem[] dev = splitter.myBackupsList.getSelection();
		if( dev.length > 0 ) {
			String did = (String)dev[0].getData();
			// Each missing input ends the search quietly, showing nothing, instead of raising an
			// error.
			if( did == null ) return;
			if( calStart == null ) return;
			if( resultsBrowser == null ) return;
			
			Calendar startDate = calStart.getCalendar();
			
			if( startDate == null ) return;
			ArrayList<MessagesDict.SearchResult> searchResults = MessagesDict.getPhotoSearch(did, startDate);
			splitter.populateSearchResultsWithTextMessages( searchResults, this, resultsBrowser);
		}
	}
}
