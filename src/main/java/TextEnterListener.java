import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

// runs the search on "default selected" (pressing enter), but not when the cancel icon was hit
class TextEnterListener extends SelectionAdapter {
	final TextSearch owner;
	TextEnterListener( TextSearch owner) {
		this.owner = owner;
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		try {
			if( e.detail != SWT.ICON_CANCEL ) {
				owner.doSearch();
			}
		} catch( Throwable t) {
			// Any failure, checked ones included, is rethrown unchecked out of the selection
			// callback.
			throw new RuntimeException(t);
		}
	}

}
