/*
 * Writes a device element with the device name, a model name mapped from ProductType by Splitter,
 * and the OS version, read from the device-info plist for the stored identifier. Nothing is
 * written when the identifier is null or no plist comes back. Any failure while parsing or writing
 * the element is swallowed.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReportDeviceInfo extends Report
{
	String _udid;

	public ReportDeviceInfo(String udid)
	{
		_udid = udid;
	}

	@Override public String getReportName() {return "Device Infomation";}
	@Override public String getReportIntroductionText() {return "Device name and hardware model.";}

	@Override public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> originalmbdb, File backupLocation, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> kbe, Writer output, Writer xmlWriter, PhoneReport ui)
	{
		try
		{
			ui.incrementPhaseProgressToPercent(0.0);
			ui.updatePrimaryStatusText("Collecting device name and model for display.");

			boolean titleWritten = false;
			// Without an identifier the report writes nothing and still succeeds.
			if (_udid != null)
			{
				String xmlPlist = DeviceBattery.getDeviceInfo(_udid.toLowerCase());
				if (xmlPlist != null)
				{
					try
					{
						NSDictionary deviceInfo = (NSDictionary)PropertyListParser.parse(xmlPlist.getBytes("UTF-8"));

						String rawModel = BrowserUI.getStringOrDefault(deviceInfo, "ProductType", null);
						xmlWriter.write("<device>");
						// Only the device name is XML-escaped; missing name and version keys fall
						// back to their Unknown texts.
						xmlWriter.write("<deviceName>");       xmlWriter.write(StringEscapeUtils.escapeXml(BrowserUI.getStringOrDefault(deviceInfo, "DeviceName", "Unknown Device Name")));       xmlWriter.write("</deviceName>");
						xmlWriter.write("<deviceModel>");      xmlWriter.write(Splitter.mapTypeToName(rawModel));                                                                                 xmlWriter.write("</deviceModel>");
						xmlWriter.write("<iOSVersion>");       xmlWriter.write(BrowserUI.getStringOrDefault(deviceInfo, "ProductVersion", "Unknown iOS Version"));                               xmlWriter.write("</iOSVersion>");
						xmlWriter.write("</device>");
					}
					catch (Exception plfe) {} //TODO: Show error?
				}
			}
		}
		catch (Exception ioe) {throw new RuntimeException(ioe);}
		// Always returns an empty list, since this report yields no backup records.
		return new ArrayList<>();
	}
}
