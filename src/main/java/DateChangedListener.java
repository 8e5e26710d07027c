import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

class DateChangedListener implements SWTCalendarListener {

	final SplitterClosure98 owner;
	DateChangedListener( SplitterClosure98 owner) {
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
