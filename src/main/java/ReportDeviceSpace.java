/*
 * Builds a disk-space breakdown for the device from two sources: figures the device reports
 * through the BundleInfo object, and sizes of files in the backup, summed by domain and path
 * prefix. getTotals gathers every category into SpaceEntry rows and keeps a running sum in the
 * static totalSpaceAccounted. Whatever data capacity that sum leaves over becomes a catch-all row.
 * generateReport first writes the capacity figures, then sorts the rows, drops empty ones, gives
 * each a palette colour and writes them as XML. The SVG helpers at the end turn a byte count into
 * a bar width in proportion to the disk capacity.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ReportDeviceSpace  extends Report{


	/**
	 * Source of every device-reported figure, including the media folder sizes, per-app usage and
	 * the disk-usage keys; it is set once by the constructor.
	 */
	BundleInfo bundleInfo;

	public ReportDeviceSpace(BundleInfo toUse){
		this.bundleInfo = toUse;
	}

	@Override
	public String getReportName(){
		return "Breakdown of Disk Space used on your device";
	}

	@Override
	public String getReportIntroductionText(){
		return "Disk Usage reported by the device";
	}

	private ArrayList<SpaceEntry> dealWithMediaDir(){
		ArrayList<SpaceEntry> retVal = new ArrayList<SpaceEntry>();

		// This first figure is the starting total, and every named subfolder size below is
		// subtracted from it, so only the unclaimed part is left for the miscellany row.
		long total = bundleInfo.getMediaSizeFor("");
		long stream = bundleInfo.getMediaSizeFor("/PhotoStreamsData");
		long cameraRoll = bundleInfo.getMediaSizeFor("/DCIM");
		long syncedAndThumbs = bundleInfo.getMediaSizeFor("/PhotoData");
		long miscPhoto = bundleInfo.getMediaSizeFor("/Photos");

		long music = bundleInfo.getMediaSizeFor("/iTunes_Control/Music");
		long ringtones = bundleInfo.getMediaSizeFor("/iTunes_Control/Ringtones");
		long books = bundleInfo.getMediaSizeFor("/Books");
		long albumArt = bundleInfo.getMediaSizeFor("/iTunes_Control/iTunes/Artwork");

		long recordings = bundleInfo.getMediaSizeFor("/Recordings");

		//cloud there are three directories here: CloudAssets, LoFiCloudAssets, Airlock
		long cloud = bundleInfo.getMediaSizeFor("/CloudAssets") + bundleInfo.getMediaSizeFor("/LoFiCloudAssets") + bundleInfo.getMediaSizeFor("/Airlock");
		long purchases =bundleInfo.getMediaSizeFor("/Purchases");



		// The remainder is the media space not claimed by any named folder; for example, a
		// starting total of 10,000 with named folders summing to 8,500 gives a miscellany row of
		// 1,500.
		total= total - stream-cameraRoll-syncedAndThumbs-miscPhoto-music-ringtones-books-albumArt-recordings-cloud-purchases;


		// The colours given here are placeholders, because generateReport replaces colorHex on
		// every row it writes with a colour from its own palette.
		retVal.add(new SpaceEntry("Camera Roll Photos",cameraRoll,"#196974"));
		retVal.add(new SpaceEntry("Synced Photos and All Thumbs",syncedAndThumbs,"#575ee8"));
		retVal.add(new SpaceEntry("Misc Photo Information",miscPhoto,"#fa98f5"));

		retVal.add(new SpaceEntry("My Photo Stream",stream,"#84ff9d"));
		retVal.add(new SpaceEntry("Music Files",music,"#e0152f"));
		retVal.add(new SpaceEntry("Album Art",albumArt,"#33707a"));
		retVal.add(new SpaceEntry("Ringtones",ringtones,"#ca891f"));
		retVal.add(new SpaceEntry("Books",books,"#ae4706"));
		retVal.add(new SpaceEntry("Audio Recordings",recordings,"#748e78"));
		retVal.add(new SpaceEntry("Downloaded Previous Purchases and Music",cloud,"#be84fb"));
		retVal.add(new SpaceEntry("iTunes Store Direct Downloads",purchases,"#cadc2d"));
		retVal.add(new SpaceEntry("Media Folder Miscellany",total,"#0698ad"));



		return retVal;
	}

	/**
	 * Returns two sums over every app dictionary: index 0 is StaticDiskUsage, shown as
	 * executables, and index 1 is DynamicDiskUsage, shown as documents and data.
	 */
	private long[] getAppsTotal(){
		long[] totals = new long[2];

		Map<String,NSDictionary> bundles = bundleInfo.getMapping();
		for(NSDictionary appInfo : bundles.values()){

			NSNumber bytesNS = (NSNumber) appInfo.objectForKey("StaticDiskUsage");
			// An app dictionary without the key adds 0 instead of failing, so partial app info
			// still gives a total.
			long bytes = bytesNS == null? 0 : bytesNS.longValue(); 
			totals[0] += bytes;

			bytesNS = (NSNumber) appInfo.objectForKey("DynamicDiskUsage");
			bytes = bytesNS == null? 0 : bytesNS.longValue(); 
			totals[1] += bytes;
		}
		return totals;
	}

	/**
	 * A single report row with a label, a byte count and a colour; the space field is changed in
	 * place by the domain totalling methods as they add file sizes.
	 */
	private class SpaceEntry implements Comparable{
		public String description;
		public long space;
		public String colorHex;
		public SpaceEntry(String des,long spc,String col){
			description = des;
			space = spc;
			colorHex = col;
		}
		@Override
		public int compareTo(Object o) {
			SpaceEntry other = (SpaceEntry) o;
			if (this.description.equals("Free Space"))
				return 1;
			else
				if (other.description.equals("Free Space"))
					return -1;
				else
					if(this.description.equals(ReportDeviceSpace.OTHER_DATA_NAME))
						return 1;
					else
						if (other.description.equals(ReportDeviceSpace.OTHER_DATA_NAME))
							return -1;
						else
							if(this.space == other.space)
								return 0;
							else
								if (this.space > other.space)
									return -1;
								else
									return 1;
		}
	}

	/**
	 * Running sum of the rows counted toward data capacity. It is static and is reset at the start
	 * of each getTotals call, so it only holds a meaningful value after getTotals has finished.
	 */
	public static long totalSpaceAccounted = 0;
	/**
	 * Label of the catch-all row; compareTo matches on this exact string to keep the row near the
	 * end.
	 */
	private static final String OTHER_DATA_NAME = "Caches, System/iCloud Settings, Siri Voices, Misc.";

	/**
	 * Puts together every category row in a fixed order and adds each one to totalSpaceAccounted,
	 * except the system reserve. Last, it adds the leftover data capacity as the catch-all row.
	 * The keybag pair is only consulted by the health data step.
	 */
	private ArrayList<SpaceEntry> getTotals(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		ArrayList<SpaceEntry> retVal = new ArrayList<SpaceEntry>();
		long space=0;
		// Reset so that a second report run does not add onto the previous sum.
		totalSpaceAccounted = 0;


		// The system capacity is shown but not added to totalSpaceAccounted, because the leftover
		// is measured against TotalDataCapacity, which holds only the data side.
		space = bundleInfo.getDiskUsageFactoryFor("TotalSystemCapacity");
		retVal.add(new SpaceEntry("Reserved for iOS",space,"#000000"));


		long[] appsSizes = getAppsTotal();
		totalSpaceAccounted += appsSizes[0] + appsSizes[1];

		retVal.add(new SpaceEntry("App Executables",appsSizes[0],"#cdb5cd"));
		retVal.add(new SpaceEntry("App Docs and Data",appsSizes[1],"#c8e4ce"));

		space = bundleInfo.getDiskUsageFactoryFor("MediaCacheUsage");
		totalSpaceAccounted += space;
		retVal.add(new SpaceEntry("Media Cache -- need to look at what this is",space,"#ff860c"));


		space = bundleInfo.getDiskUsageFactoryFor("CalendarUsage");
		totalSpaceAccounted += space;
		retVal.add(new SpaceEntry("Calendar App",space,"#0F0000"));


		space = bundleInfo.getDiskUsageFactoryFor("VoicemailUsage");
		totalSpaceAccounted += space;
		retVal.add(new SpaceEntry("Voicemails",space,"#000F00"));


		space = bundleInfo.getDiskUsageFactoryFor("NotesUsage");
		totalSpaceAccounted += space;
		retVal.add(new SpaceEntry("Notes",space,"#00000F"));


		// Each media-folder row, including the miscellany remainder, counts toward the accounted
		// sum one by one.
		for(SpaceEntry e : dealWithMediaDir()){
			totalSpaceAccounted += e.space;
			retVal.add(e);
		}

		// The SMS files are summed here on their own; the HomeDomain and MediaDomain bucket
		// methods leave out Library/SMS, so those bytes are not counted twice.
		SpaceEntry sms = getMessagesData(mbdb,backupLocation);
		totalSpaceAccounted += sms.space;
		retVal.add(sms);

		// With an unencrypted backup this row is 0, so its bytes stay in the catch-all leftover,
		// and generateReport later drops the zero row.
		SpaceEntry health = getHealthData(mbdb,backupLocation,kbe);
		totalSpaceAccounted += health.space;
		retVal.add(health);

		for(SpaceEntry ent : getHomeDomainEntries(mbdb,backupLocation,kbe)){
			retVal.add(ent);
			totalSpaceAccounted += ent.space;
		}


		for(SpaceEntry ent : getMobileDeviceDomainEntries(mbdb,backupLocation,kbe)){
			retVal.add(ent);
			totalSpaceAccounted += ent.space;
		}



		for(SpaceEntry ent : getMediaDomainEntries(mbdb,backupLocation,kbe)){
			retVal.add(ent);
			totalSpaceAccounted += ent.space;
		}

		SpaceEntry keyboard = getKeyboardDomainEntries(mbdb,backupLocation,kbe);
		totalSpaceAccounted += keyboard.space;
		retVal.add(keyboard);


		SpaceEntry keychain = getKeychainDomainEntries(mbdb,backupLocation,kbe);
		totalSpaceAccounted += keychain.space;
		retVal.add(keychain);


		SpaceEntry preferences = getPreferencesDomainEntries(mbdb,backupLocation,kbe);
		totalSpaceAccounted += preferences.space;
		retVal.add(preferences);




		// Free space counts both the reserved and the available amounts, and it is added to the
		// accounted sum so it is not also counted in the leftover.
		space = bundleInfo.getDiskUsageFactoryFor("AmountDataReserved") + bundleInfo.getDiskUsageFactoryFor("AmountDataAvailable");
		totalSpaceAccounted += space;
		retVal.add(new SpaceEntry("Free Space",space,"#D0D0D0"));

		long howBigData = bundleInfo.getDiskUsageFactoryFor("TotalDataCapacity");

		// The leftover is clamped at zero; for example, a data capacity of 50,000 with 47,000
		// accounted gives 3,000, while 52,000 accounted gives 0 rather than a negative row.
		long other = Math.max(0, howBigData - totalSpaceAccounted);

		retVal.add(new SpaceEntry(ReportDeviceSpace.OTHER_DATA_NAME,other,"#e824b8"));


		return retVal;
	}

	/**
	 * Matches the domain name exactly, unlike the prefix matching in the other domain methods. It
	 * sums the on-disk size of each record under Library/SMS, and records with a null domain or
	 * path are skipped.
	 */
	private SpaceEntry getMessagesData(ArrayList<MBDB.Record> originalmbdb,File backupLocation){
		long total = 0;
		for(MBDB.Record record : originalmbdb){
			if(record.domain != null && record.path != null
					&& (record.domain.equals("MediaDomain") || record.domain.equals("HomeDomain"))
					&& record.path.startsWith("Library/SMS")){
				total += record.getRealFileSize(backupLocation);
			}
		}	
		return new SpaceEntry("Text Messages and Attachments",total,"#c87445");
	}

	private SpaceEntry getHealthData(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		// The right flag of the keybag pair picks between summing every exact HealthDomain record
		// and returning a zero-sized explanatory row.
		if (kbe.right){
			long total = 0;			
			for(MBDB.Record r : mbdb){
				if (r.domain != null){
					if(r.domain.equals("HealthDomain")){
						total += r.getRealFileSize(backupLocation);
					}
				}
			}
			return new SpaceEntry("Health Data",total,"#D01838");			
		}
		else
			return new SpaceEntry("We're not able to count Health Data in unencrypted backups, so this space will be incorporated into other.",0,"#ffffff");

	}

	/**
	 * Groups HomeDomain records, matched by prefix, into named categories by path prefix. Records
	 * with a null path are skipped, as are paths that already have their own rows elsewhere.
	 */
	private ArrayList<SpaceEntry> getHomeDomainEntries(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		TreeMap<String,SpaceEntry> entries = new TreeMap<String,SpaceEntry>();

		for(MBDB.Record r : mbdb){
			if (r.domain != null && r.domain.startsWith("HomeDomain")){
				if (r.path!=null && !(r.path.startsWith("Library/Calendar") || r.path.startsWith("Library/Notes") || r.path.startsWith("Library/SMS") || r.path.startsWith("Library/Voicemail")) ){//we don't want to process these, they get their own category
					String category;
					// The first matching prefix decides the category, and any other path falls
					// into the general Home Domain settings bucket.
					if(r.path.startsWith("Library/AddressBook"))
						category = "Contacts Data";
					else
						if(r.path.startsWith("Library/DeviceRegistry"))
							category = "Apple Watch Config";
						else
							if(r.path.startsWith("Library/NanoBackup"))
								category = "Apple Watch Backup";
							else
								if(r.path.startsWith("Library/Passes"))
									category ="Passbook Data";//Tickets and good membership cards and stuff
								else
									if(r.path.startsWith("Library/Safari"))
										category ="Safari Bookmarks";
									else
										if(r.path.startsWith("Library/SpringBoard"))
											category = "Home and Lock Screen Photos and Settings";
										else
											if(r.path.startsWith("Library/WebClips"))
												category = "Home Screen Web Bookmarks";
											else
												category = "Settings Data (Home Domain)";

					// A category row is created on first use with size 0, so a category only shows
					// up if at least one record maps to it.
					SpaceEntry ent = entries.get(category);
					if (ent == null){
						ent = new SpaceEntry(category, 0, "#0000ff");
						entries.put(category, ent);
					}	
					ent.space += r.getRealFileSize(backupLocation);
				}
			}
		}

		// The TreeMap yields rows in alphabetical order of category; that order has no effect,
		// because generateReport sorts all rows again.
		return new ArrayList<SpaceEntry>(entries.values());
	}



	/**
	 * Splits MobileDeviceDomain records, matched by prefix, into provisioning profiles and
	 * everything else, with one row per category that has at least one record.
	 */
	private ArrayList<SpaceEntry> getMobileDeviceDomainEntries(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		TreeMap<String,SpaceEntry> entries = new TreeMap<String,SpaceEntry>();
		for (MBDB.Record r : mbdb){
			if (r.domain != null && r.domain.startsWith("MobileDeviceDomain")){
				String category;
				if(r.path.startsWith("Library/ProvisioningProfiles"))
					category = "Provisioning Profiles";
				else
					category = "Settings Data (MobileDevice Domain)";
				SpaceEntry ent = entries.get(category);
				if (ent == null){
					ent = new SpaceEntry(category, 0, "#0000ff");
					entries.put(category, ent);
				}	
				ent.space += r.getRealFileSize(backupLocation);
			}
		}
		return new ArrayList<SpaceEntry>(entries.values());
	}


	private ArrayList<SpaceEntry> getMediaDomainEntries(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		//Media domain contains Library/SMS and also media
		TreeMap<String,SpaceEntry> entries = new TreeMap<String,SpaceEntry>();
		for (MBDB.Record r : mbdb){
			if (r.domain != null && r.domain.startsWith("MediaDomain")){
				// Unlike HomeDomain, a record with a null path is still counted here, going into
				// the single Media Domain settings bucket.
				if (r.path==null || !(r.path.startsWith("Library/SMS") || r.path.startsWith("Media/") )){//we don't want to process these, they get their own category
					String category;
					category = "Settings Data (Media Domain)";

					SpaceEntry ent = entries.get(category);
					if (ent == null){
						ent = new SpaceEntry(category, 0, "#0000ff");
						entries.put(category, ent);
					}	
					ent.space += r.getRealFileSize(backupLocation);
					System.out.println("ent.space for media: " + ent.space);
				}
			}
		}
		return new ArrayList<SpaceEntry>(entries.values());
	}

	/**
	 * Sums every record whose domain starts with KeyboardDomain into one row; with no such records
	 * the row stays at 0 and is later dropped.
	 */
	private SpaceEntry getKeyboardDomainEntries(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		SpaceEntry retVal = new SpaceEntry("Keyboard Settings and Custom Dictionaries",0,"#000ff");

		for (MBDB.Record r : mbdb){
			if (r.domain != null && r.domain.startsWith("KeyboardDomain")){
				retVal.space += r.getRealFileSize(backupLocation);
			}
		}
		return retVal;
	}
	/**
	 * Keys to the kingdom -- their own category, small, but worthy of note!
	 */
	private SpaceEntry getKeychainDomainEntries(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		// Prefix matching means any domain beginning with KeychainDomain counts toward this row.
		SpaceEntry retVal = new SpaceEntry("Keychain Settings and Stored Certificates",0,"#000ff");
		for (MBDB.Record r : mbdb){
			if (r.domain != null && r.domain.startsWith("KeychainDomain")){
				retVal.space += r.getRealFileSize(backupLocation);
			}
		}
		return retVal;
	}

	private SpaceEntry getPreferencesDomainEntries(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		//ManagedPreferencesDomain, SystemPreferencesDomain, WirelessDomain, RootDomain
		SpaceEntry retVal = new SpaceEntry("System Preferences and Status Files",0,"#000ff");
		// The four domain prefixes are merged into one row, and a record counts once even if more
		// than one prefix matches.
		for (MBDB.Record r : mbdb){
			if (r.domain != null ){ 
				if ( r.domain.startsWith("ManagedPreferencesDomain") ||
						r.domain.startsWith("SystemPreferencesDomain") ||
						r.domain.startsWith("WirelessDomain") ||
						r.domain.startsWith("RootDomain") ){
					retVal.space += r.getRealFileSize(backupLocation);
				}
			}
		}

		return retVal;
	}



	/**
	 * Sums file sizes per domain, leaving out app domains.
	 */
	private ArrayList<SpaceEntry> getRecursiveSizes(ArrayList<MBDB.Record> mbdb,File backupLocation,ImmutablePair<Keybag,Boolean> kbe){
		// One row per distinct domain string, named by the domain itself and kept in alphabetical
		// order by the TreeMap.
		TreeMap<String,SpaceEntry> entries = new TreeMap<String,SpaceEntry>();
		for (MBDB.Record r : mbdb){
			if (r.domain != null && !r.domain.startsWith("AppDomain")){

				SpaceEntry ent = entries.get(r.domain);
				if (ent == null){
					ent = new SpaceEntry(r.domain, 0, "#ff00ff");
					entries.put(r.domain, ent);
				}
				ent.space += r.getRealFileSize(backupLocation);
			}
		}

		return new ArrayList<SpaceEntry>(entries.values());
	}

	/**
	 * Writes the capacity summary block first and then the sorted category rows, both to
	 * xmlWriter, while updating the progress UI. It returns an empty record list, and any
	 * exception is rethrown wrapped in a RuntimeException.
	 */
	@Override
	public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> originalmbdb,File backupLocation,ImmutablePair<Keybag, Boolean> keybagPair, Writer output, Writer xmlWriter, PhoneReport ui)  {
		try {
			ui.incrementPhaseProgressToPercent(0);
			ui.updatePrimaryStatusText("Accurately summarizing disk-space usage.");

			xmlWriter.write("<space>");
			// Total disk capacity is written twice: once as a readable size and once as raw bytes.
			long howBigHardDrive = bundleInfo.getDiskUsageFactoryFor("TotalDiskCapacity");
			xmlWriter.write("<TotalDiskCapacity>");
			xmlWriter.write(CleanerBrowser.byteCountToDisplaySize(howBigHardDrive));
			xmlWriter.write("</TotalDiskCapacity>");
			xmlWriter.write("<CapacityBytes>");
			xmlWriter.write(""+howBigHardDrive);
			xmlWriter.write("</CapacityBytes>");

			xmlWriter.write("<TotalSystemCapacity>");
			xmlWriter.write(CleanerBrowser.byteCountToDisplaySize(bundleInfo.getDiskUsageFactoryFor("TotalSystemCapacity")));
			xmlWriter.write("</TotalSystemCapacity>");
			xmlWriter.write("<TotalDataCapacity>");
			xmlWriter.write(CleanerBrowser.byteCountToDisplaySize(bundleInfo.getDiskUsageFactoryFor("TotalDataCapacity")));
			xmlWriter.write("</TotalDataCapacity>");
			xmlWriter.write("<AdvertisedCapacity>");
			// The advertised capacity uses byteCountTo10DisplaySize on the total disk capacity,
			// while the system and data capacities above use byteCountToDisplaySize.
			xmlWriter.write(CleanerBrowser.byteCountTo10DisplaySize(bundleInfo.getDiskUsageFactoryFor("TotalDiskCapacity")));
			xmlWriter.write("</AdvertisedCapacity>");
			xmlWriter.write("</space>");
			ui.incrementPhaseProgressToPercent(.1);
			ui.updateDetailStatusText("Totaling device space categories.");

			ArrayList<SpaceEntry> entries = getTotals(originalmbdb,backupLocation,keybagPair);
			// The sort must run before colours are assigned, so that colours follow the final
			// order: largest categories first, then the leftover row, then free space.
			Collections.sort(entries);
			// A palette of 20 colours, picked in turn by each row's position.
			String[] colorHexes = {
					"#B23F3F","#B2733F","#266B6B","#328F32",
					"#CE6868","#CE9668","#3E7C7C","#53A553",
					"#E79292","#E7B892","#578B8B","#74B974",
					"#FFBEBE","#FFDBBE","#729A9A","#98CC98",
					"#FFD7D7","#FFE9D7","#9AB6B6","#B8DAB8"};

			xmlWriter.write("<deviceSpace>");
			for(int i=0; i < entries.size(); i++){
				SpaceEntry e = entries.get(i);
				// Zero-sized rows are removed while the loop runs, and the index is stepped back
				// so the row that moves into this slot is not skipped.
				if (e.space ==0){
					entries.remove(i);
					--i;
				}
				else{
					// Because removed rows free up their index, the written rows get consecutive
					// palette positions; for example, the 21st written row wraps to colorHexes[0].
					e.colorHex = colorHexes[i%colorHexes.length];
					xmlWriter.write("<size><name>");
					xmlWriter.write(e.description);
					xmlWriter.write("</name><bytes>");
					xmlWriter.write(""+e.space);
					xmlWriter.write("</bytes>");
					xmlWriter.write("<size>");
					xmlWriter.write(CleanerBrowser.byteCountTo10DisplaySize(e.space));
					xmlWriter.write("</size>");

					xmlWriter.write("<hex>");
					xmlWriter.write(e.colorHex);
					xmlWriter.write("</hex></size>");
				}
			}
			xmlWriter.write("</deviceSpace>");
			// This report does not hand back any records.
			return new ArrayList<MBDB.Record>();
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Draws one bar for the given space at currentX and returns the x position just past it, so
	 * consecutive calls lay the bars side by side.
	 */
	private int writeRectReturnOffset(int currentX,long space,String colorHex,long howBigHardDrive,int graphWidth,Writer output) throws IOException{
		int width = convertSpaceToWidth(space, howBigHardDrive, graphWidth);
		writeSVGRect(output, width, currentX, colorHex);
		return currentX + width;
	}


	private int convertSpaceToWidth(long space,long capacity,int graphWidth) throws IOException{
		if (capacity==0)
			return 0;
		// The multiply by 1.0 forces floating division so small shares are not cut to zero; for
		// example, a space of 8 GB on a 64 GB capacity with a graph width of 800 gives 100.
		int width = (int) ((1.0 * space/capacity) * graphWidth);
		return width;

	}

	/**
	 * Writes a group shifted right by xoffset holding a rectangle of the given width, a fixed
	 * height of 19, and the colour as its fill.
	 */
	private void writeSVGRect(Writer output,int width,int xoffset,String colorHexWithHash) throws IOException{
		output.write("<svg:g transform=\"translate(");
		output.write(""+xoffset);
		output.write(",0)\" >");

		output.write("<svg:rect width=\"");
		output.write(""+width);
		output.write("\" height=\"19\" style=\"fill: ");
		output.write(colorHexWithHash);
		output.write("\"></svg:rect>");

		output.write("</svg:g>");
	}



}
