import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

// clears the search text when the little x is clicked
class TextClearListener extends SelectionAdapter {
	final TextSearch owner;
	TextClearListener( TextSearch owner) {
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only clears the text; no search runs here.
		owner.text.setText("");
	}

}
