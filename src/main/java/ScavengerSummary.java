/*
 * Base for every summary: subclasses give a title, an image name and loading texts, and set
 * isEnabled in their constructors from whether their data was found. When a summary is disabled,
 * getHTMLForDisabled supplies a fixed temporary page saying no data is available.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Superclass of all the scavenger summaries
 * 
 */
public abstract class ScavengerSummary {
	/**
	 * Stays false until a subclass finds its data; isEnabled() reports it.
	 */
	protected boolean isEnabled = false;

	public abstract String getTitle();

	public abstract String getImageName();

	public String getNonResourceImage() {
		return null;
	}

	public abstract String getLoadingTitle();

	public abstract String getLoadingMessage();

	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Writes a static notice to a temporary file that is deleted at JVM exit and returns it; the
	 * page takes no data from the summary.
	 */
	public File getHTMLForDisabled() throws IOException {
		File htmlTempFile = File.createTempFile("disabled", ".html");
		htmlTempFile.deleteOnExit();
		BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlTempFile), Charset.forName("UTF-8")));
		htmlWriter.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n<html>\n    <head>");
		htmlWriter.write("<link rel=\"stylesheet\" href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.1/css/bootstrap.min.css\">");
		htmlWriter.write("<title>Phone Archive Viewer Disabled Option</title>");
		htmlWriter.write("</head><body><div class=\"container\">");
		htmlWriter.write("<p class='lead'>There is currently no data for this option in this backup to show.</p>");
		htmlWriter.write("</body></html>");
		htmlWriter.close();
		return htmlTempFile;
	}

}
