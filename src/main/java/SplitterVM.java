/*
 * Specializes Splitter for voicemail backups. It picks the toolbar buttons, adds an MP3 conversion
 * toggle to the preferences, offers seven bubble colours and labels exports as audio files.
 * writeHTMLMessage renders each voicemail as an HTML block with its escaped date, a link to the
 * audio file and its duration. When an export folder is given, the audio is first copied there
 * under a name built from the contact and the timestamp. trialMessageCount returns 1, and the
 * progress maximum is also 1 in trial mode.
 */
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

public class SplitterVM extends Splitter {
	public SplitterVM(Display parent) {
		super(parent);
		// Reads the incoming bubble image from preferences, defaulting to blue_v.png, the first of
		// the colour choices in getBubbleOptions.
		IN_BUBBLE = (String) Preferences.getPreferenceItem("IN_BUBBLE", "blue_v.png");
	}

	@Override
	protected void setupToolbar(Shell shell, ToolBar bar) {
		setupExportButton(bar, false);
		addToolbarSortButton(bar);
		setupDeleteButton(bar);

		setupPrefrencesButton(bar);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
		addToolbarSpace(bar, 8);
		addToolbarUpdateButton(bar, res);
	}

	@Override
	protected ArrayList<MenuItemDesc> programSpecificPrefs() {

		MenuItemDesc vmFormat = getVMFormatMenu();
		ArrayList<MenuItemDesc> retVal = new ArrayList<MenuItemDesc>();
		retVal.add(vmFormat);
		return retVal;

	}

	@Override
	protected MenuItemDesc[] getBubbleOptions() {
		// The two arrays are parallel: each image file pairs with the label at the same index, so
		// both must keep the same length and order.
		MenuItemDesc changeBubble1 = adjustBubbleColor("Change Bubble Color", new String[] { "blue_v.png", "gray_v.png",
				"green_v.png", "orange_v.png", "red_v.png", "purple_v.png", "yellow_v.png" }, new String[] { "Blue",
				"Gray", "Green", "Orange", "Red", "Purple", "Yellow" }, true);

		return new MenuItemDesc[] { changeBubble1 };
	}

	public MenuItemDesc getVMFormatMenu() {

		SelectionAdapter toggleConvert = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Flips whatever PDBVM.willConvertToMP3 currently reports, stores the new value
				// under mp3Convert, and then mirrors it onto the menu item's checkmark.
				boolean shouldConvert = !PDBVM.willConvertToMP3();
				Preferences.setPreferenceItem("mp3Convert", new Boolean(shouldConvert));

				MenuItem convertItem = (MenuItem) e.getSource();
				if (convertItem != null) {
					convertItem.setSelection(shouldConvert);
				}
			}
		};

		// The initial checked state comes from the current setting, and shouldBeEnabled is
		// overridden so the item is enabled whatever the table selections are.
		MenuItemDesc convert = new MenuItemDesc("Convert audio to MP3", toggleConvert, null, PDBVM.willConvertToMP3()) {
			@Override
			public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
				return true;
			}
		};

		return convert;
	}

	@Override protected String getExportContentsString() {
		return "Audio Files";
	}

	@Override protected String getExportAttachmentFolder() {
		return "AudioFiles";
	}
	
	@Override
	protected int trialMessageCount() {
		return 1;
	}

	private DateFormat shortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM); // to the second: one file per voicemail

	@Override protected void writeHTMLMessage(PDB.Message m, Writer htmlWriter, String copyImagesPath, String copyImagesRelativePath,
			DateFormat formatter, String contactName, HashMap<String, String> defaultThumbLocs) throws IOException {
		PDBVM.VMMessage vmm = (PDBVM.VMMessage) m;
		htmlWriter.write("<div class='vm'>");
		// The formatted date is HTML-escaped so that characters produced by the formatter cannot
		// break the markup.
		htmlWriter.write(StringEscapeUtils.escapeHtml4(formatter.format(m.date)) + "<br/>");

		String vmPath = vmm.getAudio(contactName);

		// Only an existing audio file gets a link; otherwise a not-found note is written, but the
		// duration is still shown.
		if (vmPath != null && new File(vmPath).exists()) {
			// A non-null copy path means an export: the audio is copied beside the HTML and linked
			// by a relative path. Otherwise the link points at the original file through
			// Util.internalUrl.
			if (copyImagesPath != null) {

				File audioFile = new File(vmPath);
				// The copy name joins the contact name with the date text to the second, passes
				// the result through sanitizeForFileName, and then appends the extension taken
				// from the source file.
				String copyAudioName = contactName + shortFormatter.format(m.date);
				copyAudioName = sanitizeForFileName(copyAudioName) + BackupLoader.getExtension(audioFile);
				File copyAudioFile = new File(copyImagesPath + File.separator + copyAudioName);
				PDB.copyFile(audioFile, copyAudioFile);

				String relativeVMPath = copyImagesRelativePath + File.separator + copyAudioName;

				htmlWriter.write("<a href=\"" + relativeVMPath + "\" style=\"text-decoration:underline\">");
			} else {
				htmlWriter.write("<a href=\"" + Util.internalUrl(vmPath) + "\" style=\"text-decoration:underline\">");
			}
			htmlWriter.write("Click to Open</a><br/>");
			// The duration is taken as seconds: whole minutes come from toMinutes and the
			// zero-padded remainder gives the seconds, e.g. 125 gives 2 minutes and 125 - 120 = 5,
			// shown as 2 Minutes, 05 Seconds.
			htmlWriter.write(String.format("%d Minutes, %02d Seconds",
				    TimeUnit.SECONDS.toMinutes(vmm.duration),
				    vmm.duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(vmm.duration))));
		} else {
			htmlWriter.write("Voicemail File Not Found");
			htmlWriter.write(String.format("%d Minutes, %02d Seconds",
				    TimeUnit.SECONDS.toMinutes(vmm.duration),
				    vmm.duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(vmm.duration))));
		}

		// The empty div with clear:both ends any floats before the next message's markup starts.
		htmlWriter.write("</div>");
		htmlWriter.write("<div style=\"clear:both;\"></div>");
	}

	@Override
	protected void writeHTMLConvoHeader(Writer htmlWriter, String fromName, String name, String number) throws IOException {
		// The header shows only the contact name, HTML-escaped.
		htmlWriter.write("<div class='header'> Voicemails from ");
		htmlWriter.write(StringEscapeUtils.escapeHtml4(name));
		htmlWriter.write(" ");
		htmlWriter.write("</div>");
	}

	@Override protected String getRecipientLoadingText() {
		// Picks the progress text from the same setting that the conversion menu item toggles.
		if (!PDBVM.willConvertToMP3()) { // Normal Mode
			return "Formatting voicemail log...";
		} else {
			return "Converting new messages to MP3...";
		}
	}
	
	protected int getRecipientLoadingMax(int messageCount) {
		// In trial mode the progress bar has one step. Otherwise it has one step per message plus
		// one extra per 500 messages, e.g. 1200 messages gives 1200 + 1200/500 = 1200 + 2 = 1202.
		if( Registration.isTrial()) {
			return 1;
		} else {
			return messageCount + messageCount/500; //scale the 2nd number by how much a media file takes to copy relative to txt
		}
	}
}
