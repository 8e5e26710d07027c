/*
 * Base for summaries whose content is an HTML page: subclasses produce a temporary file through
 * getHTMLForSummary and supply a default save name. The helpers build pages in a fixed order.
 * makeWriterAndBootstrapHeader opens a UTF-8 writer and writes the head and an open container div,
 * the subclass writes its body, writeTrialFooter optionally adds an upgrade link, and
 * closeBootstrapHeadersAndWriter ends the page and closes the writer. The save-related methods
 * give default wording and behavior that subclasses may override.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;

/**
 * Superclass of all the scavenger summaries that are content HTML
 * 
 */
abstract class ScavengerHTMLSummary extends ScavengerSummary {
	public abstract String getDefaultSaveName();

	// more detailed instructions in save panel
	public String getCustomSaveMessage(String newLocation) {
		return "Saved to "
				+ newLocation
				+ " You can open your saved file with any web browser, or simply double-click it. We'll open it for you now too.";
	}

	public String getCustomSaveOpenLocation(String defaultLocation) {
		return defaultLocation;
	}

	/**
	 * Default performs no custom save and returns false; subclasses may override it.
	 */
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		return false;
	}

	public abstract File getHTMLForSummary(Keybag keybag, boolean trial,
			File backupFolder, String actualUDID) throws IOException;

	/**
	 * Opens a UTF-8 writer on the given file and writes the Bootstrap page
	 * header with the given title.
	 * 
	 * @param htmlTempFile
	 * @param htmlTitle
	 * @return the open writer
	 * @throws IOException
	 */
	public BufferedWriter makeWriterAndBootstrapHeader(File htmlTempFile,
			String htmlTitle) throws IOException {
		BufferedWriter htmlWriter = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(htmlTempFile),
						Charset.forName("UTF-8")));

		htmlWriter
				.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n<html>\n    <head>");
		htmlWriter
				.write("<link rel=\"stylesheet\" href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.1/css/bootstrap.min.css\">");
		htmlWriter.write("<title>");
		htmlWriter.write(htmlTitle);
		htmlWriter.write("</title>");
		htmlWriter.write("<meta charset=\"UTF-8\">");
		htmlWriter.write("</head><body><div class=\"container\">");

		return htmlWriter;
	}
	
	/**
	 * Closes the container div from the header, adds the scripts, ends the document and closes the
	 * writer, so the writer must not be used afterwards.
	 */
	public void closeBootstrapHeadersAndWriter(BufferedWriter htmlWriter) throws IOException{
		htmlWriter.write("</div>");
		htmlWriter
		.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.1/jquery.min.js\"></script>");
		htmlWriter
		.write("<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.1/js/bootstrap.min.js\"></script>");
		htmlWriter.write("</body></html>");
		htmlWriter.close();
	}

	public void writeTrialFooter(BufferedWriter htmlWriter, int limit,
			String itemsName, int totalAvailable, String actualUDID, boolean trial)
			throws IOException {
		if (trial || Registration.isPerDeviceTrial()) {
			htmlWriter.write("<a class=\"btn btn-primary\" href=\"upgrade://");
			htmlWriter.write(actualUDID);
			htmlWriter.write("\" style=\"white-space: normal;\">");
			htmlWriter
					.write("This free trial enables you to see only your first ");
			htmlWriter.write(limit + " ");
			htmlWriter.write(itemsName);
			htmlWriter
					.write(". Click here to activate this device to view all ");
			htmlWriter.write(totalAvailable + " of your ");
			htmlWriter.write(itemsName);
			htmlWriter.write(".");
			htmlWriter.write("</a>");
		}
	}
	

	/**
	 * Created on first use and then reused for every later call on this summary; it formats a
	 * short date and time in the default locale.
	 */
	private DateFormat shortFormatter = null;
	public DateFormat getShortDateFormatter(){
		if(shortFormatter==null)
			shortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return shortFormatter;
	}
}
