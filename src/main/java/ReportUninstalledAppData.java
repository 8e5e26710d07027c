/*
 * Reports apps that the backup's Manifest.plist lists with data containers but that are absent
 * from the bundle mapping supplied at construction. For each such bundle ID it sums the length of
 * every record whose domain maps back to that ID. It then writes an appdata element, with a size
 * only when the sum is positive. No records are returned for removal.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

class ReportUninstalledAppData
extends Report
{
    /**
     * Source of the bundle ID mapping; an ID missing from it counts as not installed.
     */
    BundleInfo bundleInfo;

    public ReportUninstalledAppData(BundleInfo toUse)
    {
        bundleInfo = toUse;
    }

    @Override
    public String getReportName()
    {
        return "Data for Apps Not Installed";
    }

    @Override
    public String getReportIntroductionText()
    {
        return "We've found data for apps not currently installed on your device.";
    }

    @Override
    public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> mbdb, File backupLocation,
            org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, Writer output, Writer xmlWriter, PhoneReport ui)
    {
        try
        {
            ui.incrementPhaseProgressToPercent(0.0);
            ui.updatePrimaryStatusText("Looking for not-installed apps with hidden data.");
            // Manifest.plist is read from the top of the backup folder; only its Applications
            // dictionary, keyed by bundle ID, is used.
            NSDictionary manifestPlist = (NSDictionary)PropertyListParser.parse(new File(backupLocation, "Manifest.plist"));
            NSDictionary apps = (NSDictionary)manifestPlist.objectForKey("Applications");
            manifestPlist = null;

            Map<String, NSDictionary> bundleIdMapping = bundleInfo.getMapping();

            xmlWriter.write("<notInstalledApps>");
            for (String bundleID : apps.allKeys())
            {
                NSDictionary appInfo = (NSDictionary)apps.objectForKey(bundleID);
                NSString clazz = (NSString)appInfo.objectForKey("ContainerContentClass");
                // Only entries whose ContainerContentClass is exactly Data/Application are
                // considered; entries without that key are skipped.
                if (clazz != null && clazz.toString().equals("Data/Application"))
                {
                    // if we don't have an info plist for the app, then it is an app uninstalled that has data (i think).

                    if (!bundleIdMapping.containsKey(bundleID))
                    {
                        // ok, find out the total size of the data used
                        long total = 0;
                        // Every record is scanned once per uninstalled app, and records with a
                        // null domain are skipped before getBundleFromDomain is called.
                        for (MBDB.Record r : mbdb)
                        {
                            if (r.domain != null)
                            {
                                if (bundleID.equals(getBundleFromDomain(r.domain)))
                                    total += r.length.longValue();
                            }
                        }

                        xmlWriter.write("<appdata>");
                        xmlWriter.write("<bundleid>");
                        xmlWriter.write(bundleID);
                        xmlWriter.write("</bundleid>");

                        // With no matching bytes, the appdata element carries the bundle ID alone.
                        if (total > 0)
                        {
                            xmlWriter.write("<size>");
                            xmlWriter.write(CleanerBrowser.byteCountToDisplaySize(total));
                            xmlWriter.write("</size>");
                        }
                        xmlWriter.write("</appdata>");

                    }
                }
            }
            xmlWriter.write("</notInstalledApps>");
        }
        catch (Exception ioe)
        {
            throw new RuntimeException(ioe);
        }

        // Always an empty list, so this report marks nothing for deletion; failures above are
        // rethrown unchecked instead.
        return new ArrayList<>();
    }
}
