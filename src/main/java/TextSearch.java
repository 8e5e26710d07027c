/*
 * Provides a free-text search panel. makeSearchControl builds an optional warning label and a
 * search field, and adds a clear button when the platform's field lacks its own cancel icon.
 * Pressing enter, through TextEnterListener, or calling triggerSearch runs doSearch. doSearch
 * passes the field's text to the splitter's pdb search, optionally keeps only results from the
 * device in the first selected backup row, and hands them to the splitter for display. Searches do
 * nothing until makeSearchControl and addSearchControlSelectionListener have both run.
 */
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

class TextSearch implements Splitter.SearchUIDef {

	private boolean textSearchNeedsRefresh;
	
	final String warningLabel;
	final Display parent;
	final String initialSearch;
	final boolean filterByThisDevice;
	final Splitter splitter;
	
	TextSearch(Splitter splitter, String warningLabel, Display parent, String initialSearch, boolean filterByThisDevice) {
		this.splitter = splitter;
		this.warningLabel = warningLabel;
		this.parent = parent;
		this.initialSearch = initialSearch;
		this.filterByThisDevice = filterByThisDevice;
		textSearchNeedsRefresh = false;
	}
	
	@Override public boolean shouldAddIdeaButton() {
		// The idea button is offered exactly when a warning label is shown.
		return warningLabel != null;
	}
	
	@Override public boolean getNeedsRefresh() {
		return textSearchNeedsRefresh;
	}
	
	@Override public void setNeedsRefresh(boolean needs) {
		textSearchNeedsRefresh = needs;
	}

	/**
	 * Package-private so that TextClearListener can clear it; it stays null until
	 * makeSearchControl runs.
	 */
	Text text;

	@Override
	public Widget makeSearchControl(Shell searchDialog) {
		if( warningLabel != null ) {
			Label label = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
			label.setText(warningLabel);
			GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = GridData.FILL;
			label.setLayoutData(gridData);
		}

		// SWT.CANCEL is only a hint: platforms without a native cancel icon drop it from the
		// style, which the check below detects.
		text = new Text (searchDialog, SWT.SEARCH | SWT.CANCEL);
		// show a little x to clear the text field if we don't have os "cancel" button
		if( (text.getStyle() & SWT.CANCEL) == 0 ) {
			Image image = parent.getSystemImage(SWT.ICON_ERROR);
			ToolBar toolBar = new ToolBar (searchDialog, SWT.FLAT);
			ToolItem item = new ToolItem (toolBar, SWT.PUSH);
			item.setImage(image);
	        item.addSelectionListener(new TextClearListener(this));
		}
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// With no initial search the field holds a prompt as real text, so pressing enter without
		// editing searches for that prompt.
		if( initialSearch == null ) {
			text.setText("Type your search text and press enter");
		} else {
			text.setText(initialSearch);
		}
		
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		text.setLayoutData(gridData);
		return text;
	}

	private Browser resultsBrowser;
	
	@Override public void addSearchControlSelectionListener(Widget control, Browser resultsBr) {
		// The control must be the Text from makeSearchControl; this local shadows the field of the
		// same name.
		Text text = (Text) control;
		this.resultsBrowser = resultsBr;
		text.addSelectionListener(new TextEnterListener(this));
		
	}
	
	@Override
	public void triggerSearch() {
		try {
			doSearch();
		} catch( Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	final void doSearch() throws IOException {
		if( text == null ) return;
		if( resultsBrowser == null ) return;
		String searchText = text.getText();
		if( searchText == null ) return;
		// All messages are searched first, and the device filter is applied to the results
		// afterwards.
		ArrayList<MessagesDict.SearchResult> searchResults = splitter.pdb.Search(searchText);
		if (filterByThisDevice) {
			TableItem[] dev = splitter.myBackupsList.getSelection();
			// With no row selected the filter is skipped and every result is kept.
			if( dev.length > 0 ) {
				String thisDevice = (String)dev[0].getData();
	            ArrayList<MessagesDict.SearchResult> filteredResults = new ArrayList<MessagesDict.SearchResult>();
	            for (MessagesDict.SearchResult r : searchResults) {
                    // Results with a null device are dropped; the rest must match the selected
                    // row's data by exact string equality.
                    if (r.m.device != null && r.m.device.equals(thisDevice)) {
                            filteredResults.add(r);
                    }
	            }
	            searchResults = filteredResults;
			}
        }

		splitter.populateSearchResultsWithTextMessages(searchResults, this, resultsBrowser);
	}
}
