/*
 * Builds HTML thumbnail galleries of media files from a backup's file records and can export those
 * files decrypted into a folder. A PhotoGalleryFilter decides which records belong; a constructor
 * walks an iterator of records and keeps those that pass the filter and whose backing file exists
 * in the backup folder. getMultiGallery sorts records newest first and splits the matches into
 * galleries of at most 5000, all sharing one iterator so each gallery resumes where the previous
 * one stopped. getHTMLForSummary renders a four-column grid of placeholder images, and
 * doCustomSave writes each kept file out through EncryptionReader.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class NicePhotoGallery extends ScavengerHTMLSummary {
	
	/**
	 * Strategy for choosing which backup records go into a gallery; each implementation checks
	 * domain and path, and any record with a null domain or path is rejected.
	 */
	interface PhotoGalleryFilter {
		public boolean shouldBeInGallery(MBDB.Record r);
	}
	
	static class AllMediaFilter implements PhotoGalleryFilter {
		public boolean shouldBeInGallery(MBDB.Record r) {
			return r.path!=null && (Util.isImage(r.path) || Util.isVideo(r.path));
		}
	}
	
	/**
	 * Matches every record under Library/SMS in MediaDomain, with no check of the file extension.
	 */
	static class SMSAttachmentFilter implements PhotoGalleryFilter {
		public boolean shouldBeInGallery(MBDB.Record r) {
			return r.domain!=null && r.domain.equals("MediaDomain") && r.path!=null && r.path.startsWith("Library/SMS");
		}
	}
	
	/**
	 * Accepts camera roll records under Media/DCIM whose path contains "APPLE/" anywhere, again
	 * without checking for an image or video extension.
	 */
	static class CameraRollFilter implements PhotoGalleryFilter {
		public boolean shouldBeInGallery(MBDB.Record r) {
			return r.domain!=null && r.domain.equals("CameraRollDomain") && r.path!=null && r.path.startsWith("Media/DCIM") && r.path.lastIndexOf("APPLE/") >= 0;
		}
	}
	
	static class GenericFilter implements PhotoGalleryFilter {
		
		private String _domain;
		private String _parentPath;
		
		public GenericFilter(String domain, String parentPath) {
			_domain = domain;
			_parentPath = parentPath;
		}
		
		public boolean shouldBeInGallery(MBDB.Record r) {
			return r.domain!=null && r.domain.equals(_domain) && r.path!=null && r.path.startsWith(_parentPath) && (Util.isImage(r.path) || Util.isVideo(r.path));
		}
	}
	
	/**
	 * Uses a substring match on the domain, so any domain containing the bundle text passes, as
	 * long as the path is an image or video.
	 */
	static class AppGroupFilter implements PhotoGalleryFilter {
		
		private String _domain;
		
		public AppGroupFilter(String bundle) {
			_domain = bundle;
		}
		
		public boolean shouldBeInGallery(MBDB.Record r) {
			return r.domain!=null && r.domain.contains(_domain) && r.path!=null && (Util.isImage(r.path) || Util.isVideo(r.path));
		}
	}
	
	/**
	 * Also accepts ".thumb" files in matching domains, which the image/video check in the parent
	 * filter would otherwise reject.
	 */
	static class WhatsAppFilter extends AppGroupFilter {
		
		public WhatsAppFilter() {
			super("net.whatsapp.WhatsApp");
		}
		
		public boolean shouldBeInGallery(MBDB.Record r) {
			return super.shouldBeInGallery(r) || (r.domain!=null && r.domain.contains(super._domain) && r.path!=null && r.path.endsWith(".thumb"));
		}
	}

	/**
	 * Records shown and saved by this gallery, in the order they were accepted until
	 * getHTMLForSummary sorts them.
	 */
	protected ArrayList<MBDB.Record> photoFiles;
	protected String myTitle;
	/**
	 * Set once the first render has sorted photoFiles, so later renders skip the sort.
	 */
	protected boolean isSorted = false;
	
	protected NicePhotoGallery() {
		photoFiles = new ArrayList<MBDB.Record>();
		isEnabled = false;
	}
	
	public NicePhotoGallery(ArrayList<MBDB.Record> mbdb, File backupFolder, PhotoGalleryFilter filter, String title) {
		this(mbdb == null ? null : mbdb.iterator(), backupFolder, filter, title, Integer.MAX_VALUE);
	}
	
	/**
	 * Consumes records from the shared iterator until limit records have been accepted or it runs
	 * out; rejected records still advance the iterator, so getMultiGallery can resume the same
	 * iterator in the next gallery.
	 */
	protected NicePhotoGallery(Iterator<MBDB.Record> mbdbItr, File backupFolder, PhotoGalleryFilter filter, String title, int limit) {
		this();
		if ( mbdbItr == null ) {
			isEnabled = false;
			return;
		}
		myTitle = title;
		int count = 0;
		while ( count < limit && mbdbItr.hasNext() ) {
			MBDB.Record r = mbdbItr.next();
			if ( filter.shouldBeInGallery(r) ) {
				// A record counts only when it has a backed-up file that exists on disk; only
				// these accepted records count toward limit.
				if ( r.isBackedUpFile() ) {
					if ( new File(backupFolder, r.backupLocation()).exists() ) {
						photoFiles.add(r);
						count++;
					}
				}
			}
		}
		if ( photoFiles.size() > 0 ) {
			isEnabled = true;
		}
	}
	
	/**
	 * Example: 12000 matching records give galleries of 5000, 5000 and 2000 titled "Photos (1/3)"
	 * to "Photos (3/3)"; a single gallery keeps the plain title, and a null list yields an empty
	 * result.
	 */
	public static ArrayList<NicePhotoGallery> getMultiGallery(ArrayList<MBDB.Record> mbdb, File backupFolder, PhotoGalleryFilter filter, String title) {
		ArrayList<NicePhotoGallery> retVal = new ArrayList<NicePhotoGallery>();
		if ( mbdb == null ) {
			return retVal;
		}
		int limit = 5000;
		@SuppressWarnings("unchecked")
		ArrayList<MBDB.Record> sorted = (ArrayList<MBDB.Record>) mbdb.clone();
		Collections.sort(sorted, new MBDB.MBDBDateNewestComparator());
		Iterator<MBDB.Record> mbdbItr = sorted.iterator();
		while ( mbdbItr.hasNext() ) {
			// If the tail of the iterator has no matches, this gallery stays disabled and is
			// dropped.
			NicePhotoGallery tmp = new NicePhotoGallery(mbdbItr, backupFolder, filter, title, limit);
			if ( tmp.isEnabled ) {
				retVal.add(tmp);
			}
		}
		int total = retVal.size();
		if ( total > 1 ) {
			for ( int i=0; i<total; i++ ) {
				NicePhotoGallery npg = retVal.get(i);
				npg.myTitle = title + " (" + (i+1) + "/" + total + ")";
			}
		}
		return retVal;
	}

	@Override
	public String getTitle() {
		return myTitle;
	}

	@Override
	public String getImageName() {
		return "photos.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Gallery";
	}

	@Override
	public String getLoadingMessage() {
		return "Processing Photos...";
	}

	@Override
	public String getDefaultSaveName() {
		return "gallery";
	}
	
	@Override
	public void writeTrialFooter(BufferedWriter htmlWriter, int limit, String itemsName, int totalAvailable, String actualUDID, boolean trial) throws IOException {
		super.writeTrialFooter(htmlWriter, limit, itemsName, totalAvailable, actualUDID, trial);
		// Adds spacing below the trial notice only in trial mode.
		if ( trial ) htmlWriter.write("<br/><br/>");
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID) throws IOException {
		BufferedWriter htmlWriter = null;
		try {
			if ( !isSorted ) {
				Collections.sort(photoFiles, new MBDB.MBDBDateNewestComparator());
				isSorted = true;
			}
			File htmlTempFile = File.createTempFile("gallery", ".html");
			htmlTempFile.deleteOnExit();
			htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Camera Roll");
			int total = 0;
			// In trial mode, only the first three photos link to their real location.
			int limit = 3;
			htmlWriter.write("<br/>");
			writeTrialFooter(htmlWriter, limit, "full size photos in " + getTitle(), photoFiles.size(), actualUDID, isTrial);
			int rowCount = 0;
			htmlWriter.write("<div class=\"row\">");
			for ( MBDB.Record photo : photoFiles ) {
				try {
					total++;
					boolean trialView = isTrial && total > limit;
					// Starts a new row before every fourth cell; on the first photo this closes
					// the row div opened above and opens a fresh one, so each row holds at most
					// four cells.
					if ( rowCount % 4 == 0 ) {
						htmlWriter.write("</div>");
						htmlWriter.write("<div class=\"row\">");
					}
					htmlWriter.write("<div class=\"col-xs-3 col-sm-3 col-md-3 col-lg-3\">");
					htmlWriter.write("<a ");
					if ( !trialView ) {
						htmlWriter.write("href=\"");
						String urlDomain = URLEncoder.encode(photo.domain);
						String urlPath = URLEncoder.encode(photo.path);
						htmlWriter.write("galry://");
						htmlWriter.write(urlDomain);
						htmlWriter.write("/");
						htmlWriter.write(urlPath);
						htmlWriter.write("\"");
					} else {
						htmlWriter.write("href=\"galry://trial\"");
					}
					htmlWriter.write(" class=\"thumbnail\">");
					// The image starts as a loading placeholder, with the record's domain and path
					// kept in thmb-domain and thmb-path attributes for the script copied in below.
					htmlWriter.write("<img src=\"");
					htmlWriter.write(Util.getHTMLResURL("/res/browser_html/loading.png"));
					htmlWriter.write("\" thmb-domain=\"");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(photo.domain));
					htmlWriter.write("\" thmb-path=\"");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(photo.path));
					htmlWriter.write("\" data-toggle=\"tooltip\" title=\"");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(photo.domain));
					htmlWriter.write("-");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(photo.path));
					htmlWriter.write("\"></a>");
					htmlWriter.write("</div>");
					rowCount++;
				} catch ( Exception e ) {
					htmlWriter.write("</div>");
					e.printStackTrace();
				}
			}
			htmlWriter.write("</div>");
			htmlWriter.write("</div>");
			htmlWriter.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.1/jquery.min.js\"></script>");
			htmlWriter.write("<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.1/js/bootstrap.min.js\"></script>");
			// Copies the script resource verbatim into the page before the closing tags.
			try (InputStream is = Util.class.getResourceAsStream("res/bb_unveil_js.html")) {
				IOUtils.copy(is, htmlWriter);
			}
			htmlWriter.write("</body></html>");
			return htmlTempFile;
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		} finally {
			if ( htmlWriter != null ) htmlWriter.close();
		}
	}
	
	protected String getTrialFooterTitle() {
		return "camera roll photos";
	}

	/**
	 * Decrypts every record in photoFiles into newLocation; any failure is rethrown as a
	 * RuntimeException and ends the export.
	 */
	@Override
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		try {
			File dir = new File(newLocation);
			try {
				dir.mkdirs();
			} catch ( Exception e ) {
			}
			for ( MBDB.Record photo : photoFiles ) {
				// The output name joins the parent folder name and the file name, e.g.
				// Media/DCIM/100APPLE/IMG_0001.JPG becomes 100APPLE_IMG_0001.JPG; a null folder
				// name falls back to "photo".
				String name = FilenameUtils.getName(photo.path);
				String roll = FilenameUtils.getFullPathNoEndSeparator(photo.path);
				roll = FilenameUtils.getName(roll);
				if ( roll == null ) {
					roll = "photo";
				}
				// Files ending in ".altPath" are saved with a ".jpg" extension instead.
				if ( name.endsWith(".altPath") ) {
					name = name.replace(".altPath", ".jpg");
				}
				File newFile = new File(dir, roll + "_" + name);
				File original = new File(backupFolder, photo.backupLocation());
				EncryptionReader.decryptFile(original, photo, keybag, newFile);
			}
			return true;
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}
}
