/*
 * Reruns the owning PhotoSearch's search whenever the calendar's date changes, rethrowing any
 * failure wrapped in an unchecked RuntimeException.
 */
import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

class DateChangedListener implements SWTCalendarListener {

	final PhotoSearch owner;
	DateChangedListener( PhotoSearch owner) {
		this.owner = owner;
	}
	
	@Override
	public void dateChanged(SWTCalendarEvent event) {
		try {
			owner.doSearch();
		} catch( Throwable t) {
			throw new RuntimeException(t);
		}
	}

}
