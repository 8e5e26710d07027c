/*
 * Base for reports built from a UDID and a Writer; the inherited backup-record entry point is
 * overridden to always throw.
 */
import java.io.File;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.commons.lang3.tuple.ImmutablePair;

abstract class DeviceReport extends Report {

	public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> mbdb,
			File phoneDir, ImmutablePair<Keybag, Boolean> keys, Writer outWriter) {
		throw new RuntimeException("Device report.");
	}

	public abstract void generateReport(String udid, Writer outWriter);
	
}
