/*
 * Writes an XML summary of per-app disk usage from the bundle dictionaries held by a BundleInfo.
 * generateReport sets the progress phase and delegates to reportBiggestAppSize. That method orders
 * the dictionaries with AppSizeComparator, skips system apps and apps reporting no size, and emits
 * one app element per remaining bundle inside an allApps element. Each element gets sizes, name,
 * icon and location looked up from the same BundleInfo by bundle identifier.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReportApps extends Report
{
	/**
	 * Holds the app dictionaries being listed, plus the per-bundle lookups for icon, location and
	 * display name.
	 */
	private BundleInfo bundleInfo;

	public ReportApps(BundleInfo bi)
	{
		bundleInfo = bi;
	}

	@Override public String getReportName() {return "App Usage";}
	@Override public String getReportIntroductionText() {return "Stuff about apps";}

	/**
	 * Produces no backup records, so it always returns an empty list; any writer failure is
	 * rethrown unchecked.
	 */
	@Override public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> originalmbdb, File backupLocation, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> kbe, Writer output, Writer xmlWriter, PhoneReport ui)
	{
		try
		{
			ui.incrementPhaseProgressToPercent(0.0);
			ui.updatePrimaryStatusText("Detailing app disk-space usage.");
			reportBiggestAppSize(xmlWriter, ui);
			return new ArrayList<>();
		}
		catch (IOException ioe) {throw new RuntimeException(ioe);}
	}

	private void reportBiggestAppSize(Writer xmlWriter, PhoneReport ui) throws IOException
	{
		// The map values are copied into a list so they can be sorted.
		ArrayList<NSDictionary> sortedBySize = new ArrayList<>();
		sortedBySize.addAll(bundleInfo.getMapping().values());
		Collections.sort(sortedBySize, new AppSizeComparator());

		xmlWriter.write("<allApps>");
		int progress = 0;
		for (NSDictionary appInfo : sortedBySize)
		{
			// Entries whose ApplicationType reads System are skipped before any size is read.
			NSObject maybeKind = appInfo.objectForKey("ApplicationType");
			if (maybeKind != null && maybeKind.toString().equals("System"))
				continue;

			long staticSize = BrowserUI.getLongOrDefault(appInfo, "StaticDiskUsage", 0L);
			long dynamicSize = BrowserUI.getLongOrDefault(appInfo, "DynamicDiskUsage", 0L);

			// A bundle with no static or dynamic usage is logged to standard output and gets
			// neither an element nor a progress step.
			if (staticSize + dynamicSize == 0L)
			{
				System.out.println("WHAT ARE YOU???" + BrowserUI.getStringOrDefault(appInfo, "CFBundleIdentifier", ""));
				continue;
			}

			String bi = BrowserUI.getStringOrDefault(appInfo, "CFBundleIdentifier", "");
			// The counter counts only written apps, but the divisor counts every dictionary. With
			// 10 entries and 2 skipped, the last step reports 7/10, and the bar then jumps to 1.0
			// after the loop.
			ui.incrementPhaseProgressToPercent((float)progress/(float)sortedBySize.size());
			progress++;
			ui.updateDetailStatusText("Detailing app disk-space usage for " + bi);

			// Either lookup may return null, in which case its element is left out below.
			String icon = bundleInfo.getBundleIcon(bi);
			String location = bundleInfo.getLocationDescription(bi);

			xmlWriter.write("<app>");

			xmlWriter.write("<total>");
			xmlWriter.write(CleanerBrowser.byteCountToDisplaySize(staticSize + dynamicSize));
			xmlWriter.write("</total>");

			xmlWriter.write("<static>");
			xmlWriter.write(CleanerBrowser.byteCountToDisplaySize(staticSize));
			xmlWriter.write("</static>");

			xmlWriter.write("<dynamic>");
			xmlWriter.write(CleanerBrowser.byteCountToDisplaySize(dynamicSize));
			xmlWriter.write("</dynamic>");

			xmlWriter.write("<name>");
			// The display name and location are XML-escaped, while the icon string is written
			// exactly as returned.
			xmlWriter.write(StringEscapeUtils.escapeXml(bundleInfo.getDisplayNameForBundleID(bi)));
			xmlWriter.write("</name>");

			if (icon != null)
			{
				xmlWriter.write("<icon>");
				xmlWriter.write(icon);
				xmlWriter.write("</icon>");
			}

			if (location != null)
			{
				xmlWriter.write("<location>");
				xmlWriter.write(StringEscapeUtils.escapeXml(location));
				xmlWriter.write("</location>");
			}

			xmlWriter.write("</app>");
		}
		xmlWriter.write("</allApps>");
		// Completes the phase and clears the per-app detail line.
		ui.incrementPhaseProgressToPercent(1.0);
		ui.updateDetailStatusText("");
	}
}
