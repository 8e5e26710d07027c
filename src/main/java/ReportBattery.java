/*
 * Queries a device's battery data by its identifier and writes a battery XML element built from
 * the plist's GasGauge dictionary. Output appears only when that dictionary exists and its Status
 * is Success. Health is full-charge capacity as a percentage of design capacity, capped at 100.
 * Plist and XML parse failures are swallowed, leaving no element, and the method always returns an
 * empty record list.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ReportBattery extends Report
{
	/**
	 * Device identifier, lowercased before each battery query.
	 */
	String _udid;

	public ReportBattery(String udid)
	{
		_udid = udid;
	}

	@Override public String getReportName() {return "Battery Status";}
	@Override public String getReportIntroductionText() {return "Information read-in from the onboard battery chip.";}

	@Override public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> originalmbdb, File backupLocation, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> kbe, Writer output, Writer xmlOutput, PhoneReport ui)
	{
		try
		{
			ui.incrementPhaseProgressToPercent(0.0);
			ui.updatePrimaryStatusText("Summarizing battery status and health.");

			String batteryXML = DeviceBattery.getBatteryInfo(_udid.toLowerCase());
			if (batteryXML != null)
			{
				NSDictionary batteryInfo = (NSDictionary)PropertyListParser.parse(batteryXML.getBytes("UTF-8"));
				// The top-level dictionary is replaced by its GasGauge entry; if that key is
				// absent nothing is written.
				batteryInfo = (NSDictionary)batteryInfo.get("GasGauge");
				if (batteryInfo != null)
				{
					String success = BrowserUI.getStringOrDefault(batteryInfo, "Status", null);
					// Case-insensitive, so a Status of SUCCESS also passes.
					if (success != null && success.equalsIgnoreCase("Success"))
					{
						int cycleCount = BrowserUI.getIntOrDefault(batteryInfo, "CycleCount", 0);
						// Defaulting to 1 keeps the divisor nonzero when DesignCapacity is absent.
						int designCapacity = BrowserUI.getIntOrDefault(batteryInfo, "DesignCapacity", 1);
						int capacity = BrowserUI.getIntOrDefault(batteryInfo, "FullChargeCapacity", 0);

						// With a capacity of 1500 and a design capacity of 1800, health is 83.33.
						// A capacity of 2000 would give 111.1, which is capped to 100.0.
						double health = Math.min(100.0, ((double)capacity / designCapacity) * 100.0);

						xmlOutput.write("<battery>");
						// An empty success element marks that the read succeeded.
						xmlOutput.write("<success></success>");
						xmlOutput.write("<cycleCount>");  xmlOutput.write(""+cycleCount);       xmlOutput.write("</cycleCount>");
						xmlOutput.write("<designCapacity>");  xmlOutput.write(""+designCapacity);   xmlOutput.write("</designCapacity>");
						xmlOutput.write("<capacity>");  xmlOutput.write(""+capacity);           xmlOutput.write("</capacity>");
						xmlOutput.write("<health>");    xmlOutput.write(""+health);             xmlOutput.write("</health>");
						xmlOutput.write("</battery>");
					}
				}
			}
		}
		catch (IOException ioe) {throw new RuntimeException(ioe);}
		catch (PropertyListFormatException brokenPlist) {}
		catch (ParseException brokenXML) {}                //TODO: Show an error?
		catch (ParserConfigurationException brokenXML) {}
		catch (SAXException brokenXML) {}
		// Reached after a parse failure too, which leaves the output without a battery element.
		return new ArrayList<>();
	}
}
