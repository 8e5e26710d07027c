/*
 * Finds large files in the backup with identical content and writes each group as XML. groupBySize
 * buckets records by the length of their stored file. Buckets are visited from the largest length
 * down, stopping below the threshold, and records in a bucket are compared pairwise. Each group
 * found is written once, with its size, one instance per matching record and, when one can be
 * found, a thumbnail.
 */
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

class ReportDuplicates extends Report{

	/**
	 * Files smaller than 1,048,576 bytes are never compared or reported.
	 */
	public static final long LARGE_FILE_THRESHOLD = 1024*1024; //1M should be the threshold

	@Override
	public String getReportName(){
		return "Duplicate Large Files";
	}

	@Override
	public String getReportIntroductionText(){
		return "We've found the following files duplicated in multiple places. In order to free up space, you could delete one or more of these duplicate files.";
	}

	@Override
	public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> originalmbdb,File backupLocation,ImmutablePair<Keybag, Boolean> keybagPair, Writer output, Writer xmlWriter, PhoneReport ui)  {
		try {

			ui.incrementPhaseProgressToPercent(0);
			ui.updatePrimaryStatusText("Looking for duplicate files.");


			// Only files of equal length can have equal content, so content comparison is limited
			// to records within one bucket.
			TreeMap<Long,ArrayList<MBDB.Record>> sizeSets = groupBySize(originalmbdb,backupLocation);

			xmlWriter.write("<duplicateMedia>");
			//biggest first is smallest last
			for(Long key : sizeSets.descendingKeySet()){

				// Because keys are visited in descending order, every key after the first one
				// below the threshold is smaller still; skipping these does the same as stopping
				// the loop.
				if (key < LARGE_FILE_THRESHOLD)
					continue;

				ArrayList<MBDB.Record> sizeSet = sizeSets.get(key);
				// A bucket with a single record cannot hold a duplicate.
				if(sizeSet.size()<=1)
					continue;

				for(int outerIndex=0;outerIndex<sizeSet.size();outerIndex++){
					MBDB.Record record = sizeSet.get(outerIndex);

					boolean matchHeaderPrinted = false;
					MBDB.Record imageToUse = null;

					// Each record is compared only with the records after it, and the dupset
					// header is opened on the first match.
					for(int innerIndex = outerIndex + 1;  innerIndex < sizeSet.size();innerIndex++){
						MBDB.Record other = sizeSet.get(innerIndex);
						if(compareFileContents(record,other,backupLocation,keybagPair)){		
							if(!matchHeaderPrinted){
								matchHeaderPrinted = true;

								xmlWriter.write("<dupset>");
								xmlWriter.write("<size>");
								// The size shown comes from the first record's stored file, which
								// has the same length as every other member of the bucket.
								xmlWriter.write(CleanerBrowser.byteCountToDisplaySize(new File(backupLocation,record.backupLocation()).length()));

								xmlWriter.write("</size>");


								xmlWriter.write("<instance>");
								xmlWriter.write(StringEscapeUtils.escapeXml(describeFile(record,backupLocation,keybagPair,originalmbdb)));
								xmlWriter.write("</instance>");

								// The first record's associated image is preferred, and a later
								// match's image is used only if the first has none.
								imageToUse = getAssociatedImage(record,originalmbdb);

							}
							xmlWriter.write("<instance>");				
							xmlWriter.write(StringEscapeUtils.escapeXml(describeFile(other,backupLocation,keybagPair,originalmbdb)));
							xmlWriter.write("</instance>");

							if(imageToUse == null)
								imageToUse = getAssociatedImage(other,originalmbdb);


							
							// A matched record is removed so it cannot start or join another
							// group; the index is stepped back because the list shifts left, so in
							// [A, B, C] with A matching C, C is removed and the loop ends.
							sizeSet.remove(innerIndex);
							--innerIndex;
						}
					}
					// The dupset element is closed only if it was opened, and a thumbnail is added
					// when an image exists and yields a source string.
					if(matchHeaderPrinted){
						System.out.println("Image to use is: " + imageToUse);
						if(imageToUse != null){
							String src = maybeImageExGraphicSrc(imageToUse,backupLocation,keybagPair,originalmbdb);
							if(src != null){
								xmlWriter.write("<thumb>");
								xmlWriter.write(src);
								xmlWriter.write("</thumb>");
							}
						}
						xmlWriter.write("</dupset>");
					}
				}
			}

			xmlWriter.write("</duplicateMedia>");	


		} catch (IOException ioe){
			throw new RuntimeException(ioe);
		}
		return new ArrayList<MBDB.Record>();
	}

	/**
	 * Records whose stored file is missing or empty are left out, and the TreeMap keeps the
	 * lengths in ascending order.
	 */
	private TreeMap<Long,ArrayList<MBDB.Record>> groupBySize(ArrayList<MBDB.Record> originalmbdb,File backupLocation){
		TreeMap<Long,ArrayList<MBDB.Record>> sizeSets = new TreeMap<Long,ArrayList<MBDB.Record>>();
		for (MBDB.Record r : originalmbdb){
			File f = new File(backupLocation,r.backupLocation());
			if ( f.exists()){
				long len = f.length();
				if(len > 0){
					Long lenObj = new Long(len);
					ArrayList<MBDB.Record> sizeSet = sizeSets.get(lenObj);
					if(sizeSet == null){
						sizeSet = new ArrayList<MBDB.Record>();
						sizeSets.put(lenObj, sizeSet);
					}
					sizeSet.add(r);
				}
			}	
		}
		return sizeSets;
	}

}
