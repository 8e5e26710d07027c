import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class SnapchatSummary extends PListScavengerSummary {
	public static final String SNAPCHAT_DOMAIN = "AppDomain-com.toyopagroup.picaboo";
	public static final String SNAPCHAT_PREFERENCES_PATH = "Library/Preferences/com.toyopagroup.picaboo.plist";
	public static final String SNAPCHAT_USER_PATH = "Documents/user.plist";
	public static final String SNAPCHAT_CHATS_PATH = "Documents/defaultChats.plist";

	@Override
	public String getTitle() {
		return plistRecord.path.equals(SNAPCHAT_USER_PATH) ? "Snapchat History Data (Old versions)" : "Snapchat History Data";
	}

	@Override
	public String getImageName() {
		return "snapchat.png";
	}

	@Override
	public String getLoadingMessage() {
		return "Formatting Snapchat History...";
	}

	@Override
	public String getLoadingTitle() {
		return "Formatting";
	}

	@Override
	public String getDefaultSaveName() {
		return "snapchat.html";
	}

	private MBDB.Record prefFile;

	public SnapchatSummary(final ArrayList<MBDB.Record> mbdb, final File backupFolder) {
		plistRecord = MBDB.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_USER_PATH, mbdb);
		prefFile = MBDB.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_PREFERENCES_PATH, mbdb);
		this.isEnabled = plistRecord != null;
	}

	public SnapchatSummary(final ArrayList<MBDB.Record> mbdb, final File backupFolder, final int type) {
		plistRecord = MBDB.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_CHATS_PATH, mbdb);
		prefFile = MBDB.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_PREFERENCES_PATH, mbdb);
		this.isEnabled = plistRecord != null;
	}

	@Override
	public File getHTMLForPlistContents(Keybag _keybag, boolean isTrial, final File backupFolder, final String actualUDID, final NSObject userDict) throws IOException {
		final File htmlTempFile = File.createTempFile("snapchat", ".html");
		htmlTempFile.deleteOnExit();

		final BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Sample Archive Viewer Snapchat Data");

		addUsername(_keybag, backupFolder, htmlWriter);

		DateFormat shortFormatter = getShortDateFormatter();

		if (userDict == null || !(userDict instanceof NSDictionary)) {
			htmlWriter.write("<p>Error reading Snapchat data file. This file may be from a very old version of Snapchat, or the file is missing from the backup. If it is not from an older version (circa 2012), please try making a new backup, or contact us.</p>");
			htmlWriter.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">" + "Click here to contact support!" + "</a>");
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}

		try {
			final HashMap collectedData = new HashMap();
			descendAndCollect(userDict, collectedData, new LinkedList());

			htmlWriter.write("<br/><br/><div class=\"alert alert-info\"><b>Note:</b>This contains Snapchat conversation data, but no actual images. We're working on image recovery, but it is unfortunately not possible right now!</div>");

			ArrayList<String[]> inboundTexts = (ArrayList<String[]>) collectedData.get(snapchatTextInKey);
			if (inboundTexts != null) {
				htmlWriter.write("<h4 >Available Snapchat Instant Messages<small> There may be more down below</small></h4>");
				htmlWriter.write("<ul class=\"list-group\">");
				for (String[] incoming : inboundTexts) {
					htmlWriter.write("<li class=\"list-group-item\">Text from ");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(incoming[0]));
					if (incoming.length == 3) {
						htmlWriter.write(" to ");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(incoming[2]));
					}
					htmlWriter.write(":<br/>");
					if (isTrial) {
						boolean longEnough = incoming[1].length() > 4;
						String theText = StringEscapeUtils.escapeHtml4(incoming[1].substring(0, Math.min(4, incoming[1].length())));
						htmlWriter.write(theText);
						if (longEnough) {
							htmlWriter.write("<a href=\"upgrade://");
							htmlWriter.write(actualUDID);
							htmlWriter.write("\">");
							htmlWriter.write("... <span class=\"text-danger\">Please click here to activate this device to read full messages!</span>");
							htmlWriter.write("</a>");
						}
					} else {
						htmlWriter.write(StringEscapeUtils.escapeHtml4(incoming[1]));
					}
					htmlWriter.write("</li>");
				}
				htmlWriter.write("</ul>");
				htmlWriter.write("<br/><br/>");
			}

			HashMap messagesData = (HashMap) collectedData.get(snapchatMessagesKey);
			if (messagesData != null) {
				htmlWriter.write("<h4 >Available Snapchat Sent Information</h4>");
				htmlWriter.write("<ul class=\"list-group\">");

				int limit = 0;
			    for (Object guid : messagesData.keySet()) {
			    	HashMap messageInfo = (HashMap) messagesData.get(guid);
			    	htmlWriter.write("<li class=\"list-group-item\">A snapchat was sent from ");
			    	htmlWriter.write(StringEscapeUtils.escapeHtml4((String) messageInfo.get("from")));

			    	Set<String> tos = (Set<String>) messageInfo.get("to");
			    	if (tos.isEmpty()) {
			    		htmlWriter.write(" to you. <small>(This program cannot see the other recipients.</small>)");
			    	} else {
			    		htmlWriter.write(" to:");
			    		for (String to : tos) {
			    			htmlWriter.write("<br/>");
			    			htmlWriter.write(StringEscapeUtils.escapeHtml4(to));
			    		}
			    	}

			    	htmlWriter.write("</li>");
			    	limit++;
			    	if (isTrial && limit >= 3) {
			    		final int remaining = messagesData.keySet().size() - limit;
						htmlWriter.write("<li class=\"list-group-item list-group-item-danger danger\"><a href=\"upgrade://");
						htmlWriter.write(actualUDID);
						htmlWriter.write("\"><span class=\"text-danger\">");
						htmlWriter.write("To view your remaining ");
						htmlWriter.write("" + remaining);
						htmlWriter.write(" sent information items, please click here to activate this device.</span>");
						htmlWriter.write("</a>");
						break;				    	
			    	}
			    }

				htmlWriter.write("</ul>");
				htmlWriter.write("<br/><br/>");
			}

			ArrayList<Comparable[]> timeData = (ArrayList<Comparable[]>) collectedData.get(snapchatRecordsKey);
			if (timeData != null) {
				Collections.sort(timeData, Collections.reverseOrder(new Comparator<Comparable[]>() {
					public int compare(Comparable[] o1, Comparable[] o2) {
						return  o1[0].compareTo(o2[0]);
					}

					public boolean equals(Comparable[] o1, Comparable[] o2) {
						return  o1[0].equals(o2[0]);
					}
				}));
			}

			ArrayList<Comparable[]> storyData = (ArrayList<Comparable[]>) collectedData.get(snapchatStoriesKey);
			if (storyData != null) {
				Collections.sort(storyData, Collections.reverseOrder(new Comparator<Comparable[]>() {
					public int compare(Comparable[] o1, Comparable[] o2) {
						return  o1[0].compareTo(o2[0]);
					}

					public boolean equals(Comparable[] o1, Comparable[] o2) {
						return  o1[0].equals(o2[0]);
					}
				}));
			}

			if (timeData != null) {
				htmlWriter.write("<h4 >Available Snapchat Date/Time information</h4>");
				htmlWriter.write("<ul class=\"list-group\">");
				int limit = 0;
				for (Object[] info : timeData) {
					htmlWriter.write("<li class=\"list-group-item\">");
					htmlWriter.write("Snapchat from ");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(info[1].toString()));
					htmlWriter.write(" to ");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(info[2].toString()));
					htmlWriter.write(" at ");
					htmlWriter.write(shortFormatter.format(info[0]));
					htmlWriter.write("</li>");
			    	limit++;
			    	if (isTrial && limit >= 3) {
			    		final int remaining = timeData.size() - limit;
						htmlWriter.write("<li class=\"list-group-item list-group-item-danger danger\"><a href=\"upgrade://");
						htmlWriter.write(actualUDID);
						htmlWriter.write("\"><span class=\"text-danger\">");
						htmlWriter.write("To view your remaining ");
						htmlWriter.write("" + remaining);
						htmlWriter.write(" sent information items, please click here to activate this device.</span>");
						htmlWriter.write("</a>");
						break;				    	
			    	}
				}
				htmlWriter.write("</ul>");
				htmlWriter.write("<br/><br/>");
			}

			if (storyData != null) {
				htmlWriter.write("<h4 >Available Snapchat Stories information</h4>");
				htmlWriter.write("<ul class=\"list-group\">");
				int limit = 0;
				for (Object[] info : storyData) {
					htmlWriter.write("<li class=\"list-group-item\">");
					htmlWriter.write(StringEscapeUtils.escapeHtml4(info[1].toString()));
					htmlWriter.write(" published a story at ");
					htmlWriter.write(shortFormatter.format(info[0]));
					htmlWriter.write("</li>");
			    	limit++;
			    	if (isTrial && limit >= 3) {
			    		final int remaining = storyData.size() - limit;
						htmlWriter.write("<li class=\"list-group-item list-group-item-danger danger\"><a href=\"upgrade://");
						htmlWriter.write(actualUDID);
						htmlWriter.write("\"><span class=\"text-danger\">");
						htmlWriter.write("To view your remaining ");
						htmlWriter.write("" + remaining);
						htmlWriter.write(" story data items, please click here to activate this device.</span>");
						htmlWriter.write("</a>");
						break;				    	
			    	}
				}
				htmlWriter.write("</ul>");
				htmlWriter.write("<br/><br/>");
			}

			Set<String> outboundTexts = (Set<String>) collectedData.get(snapchatTextOutKey);
			if (outboundTexts != null) {
				htmlWriter.write("<h4 >Text Fragments That Might Be Interesting <small class=\"text-danger\">(Data found in the Snapchat files. Could include contact data and phone numbers never Snapchatted with.)</small></h4>");
				htmlWriter.write("<ul class=\"list-group\">");

				int limit = 0;
			    for (String outgoing : outboundTexts) {
					htmlWriter.write("<li class=\"list-group-item\">");
					if (isTrial) {
						boolean longEnough = outgoing.length() > 6;
						outgoing = StringEscapeUtils.escapeHtml4(outgoing.substring(0, Math.min(6, outgoing.length())));
						htmlWriter.write(outgoing);
						if (longEnough) {
							htmlWriter.write("<a href=\"upgrade://");
							htmlWriter.write(actualUDID);
							htmlWriter.write("\">");
							htmlWriter.write("... <span class=\"text-danger\">Please click here to activate this device to read the full fragment.</span>");
							htmlWriter.write("</a>");
						}
					} else {
						htmlWriter.write(StringEscapeUtils.escapeHtml4(outgoing));
					}
					htmlWriter.write("</li>");
			    }
				htmlWriter.write("</ul>");
				htmlWriter.write("<br/><br/>");
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeBootstrapHeadersAndWriter(htmlWriter);
		}
		return htmlTempFile;
	}

	private void addUsername(Keybag _keybag, File backupFolder, Writer htmlWriter) {
		try {
			NSDictionary userDict = (NSDictionary) EncryptionReader.parsePlist(_keybag, backupFolder, prefFile);
			if (userDict == null) return;

			final String[] keys = userDict.allKeys();
			for (String key : keys) {
				if (key.indexOf("crittercism") == 0 && key.length() > 11) {
					NSObject o = userDict.objectForKey(key);
					if (o == null || !(o instanceof NSDictionary)) continue;

					NSDictionary d = (NSDictionary) o;
					NSDictionary um = (NSDictionary) d.objectForKey("user_metadata");
					if (um == null) continue;

					NSString name = (NSString) um.objectForKey("username");
					if (name != null) {
						htmlWriter.write("<h3> Snapchat user name: ");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(name.toString()));
						htmlWriter.write("</h3><br/><br/>");
					}
				}
			}
		} catch (Throwable t) {
			System.out.println(t);
			t.printStackTrace();
		}
	}

	// Walks the plist tree; "before" keeps the last few leaf objects seen, used to attach a message text to its sender.
	private static void descendAndCollect(final NSObject o, final HashMap collectedData, final LinkedList before) throws Exception {
		if (o == null) return;

		if (o instanceof NSArray) {
			final NSArray array = (NSArray) o;
			final int count = array.count();
			for (int i=0; i<count;i++) {
				final NSObject item = array.objectAtIndex(i);
				descendAndCollect(item, collectedData, before);
			}	
		} else if (o instanceof NSDictionary) {
			final NSDictionary dict = (NSDictionary) o;
			final String[] keys = dict.allKeys();
			for (String key : keys) {
				final NSObject item = dict.objectForKey(key);
				descendAndCollect(item, collectedData, before);
			}
		} else if (o instanceof UID) {
			addToBefore(o, before);
		} else if (o instanceof NSString){
			boolean skipFragment = false;

			skipFragment |= parseSnapchatRecord(o.toString(), collectedData);
			skipFragment |= parseSnapchatOutbound(o.toString(), collectedData);

			if (before.size() >= 3) {
				{

					String possibleUser = o.toString().trim();
					if (possibleUser.length() > 5) {
						if (possibleUser.charAt(0) == '{' && possibleUser.charAt(possibleUser.length() - 1) == '}') {
							if (possibleUser.charAt(1) == '\"') {
								int endQuote = possibleUser.indexOf("\"", 3);
								if (endQuote > 0) {
									String fromOrTo = possibleUser.substring(2, endQuote);
									String from = null;
									if (possibleUser.length() > endQuote + 2) {
										int startQuote2 = possibleUser.indexOf("\"", endQuote+1);
										if (startQuote2 > 0) {
											if (possibleUser.length() > startQuote2 + 2) {
												int endQuote2 = possibleUser.indexOf("\"", startQuote2+1);
												if (endQuote2 > 0) {
													from = possibleUser.substring(startQuote2 + 1, endQuote2);
												}
											}
										}
									}

									String[] message;
									if (from == null) {
										message = new String[2];
										message[0] = fromOrTo;
										message[1] = before.get(before.size()-3).toString();
									} else {
										message = new String[3];
										message[0] = from;
										message[1] = before.get(before.size()-3).toString();
										message[2] = fromOrTo;
									}

									ArrayList<String[]> inbounds = (ArrayList<String[]>) collectedData.get(snapchatTextInKey);
									if (inbounds == null) {
										inbounds = new ArrayList<String[]>();
										collectedData.put(snapchatTextInKey, inbounds);
									}
									inbounds.add(message);
									skipFragment = true;
								}
							}
						}
					}
				}
			}

			if (!skipFragment) {
				{

					String mightBeOutgoing = o.toString();
					boolean isFragment = true;
					if (mightBeOutgoing.startsWith("https://feelinsonice") || mightBeOutgoing.startsWith("https://master")) isFragment = false;

					if (mightBeOutgoing.endsWith("r") || mightBeOutgoing.endsWith("s")) {
						boolean isallnum = true;
						for (int c=0;c<mightBeOutgoing.length()-1;c++) {
							if (! Character.isDigit(mightBeOutgoing.charAt(c))) {
								isallnum = false;
								break;
							}
						}
						isFragment = isFragment && !isallnum;
					}

					if (mightBeOutgoing.length() == 44 && mightBeOutgoing.endsWith("=")) isFragment = false;
					if (mightBeOutgoing.length() == 24 && mightBeOutgoing.endsWith("==")) isFragment = false;

					// skip identifier-like strings with dashes at fixed positions
					if (isFragment) {
						if (mightBeOutgoing.length() >= 36) {
							if (mightBeOutgoing.charAt(8) == '-' &&
								mightBeOutgoing.charAt(13) == '-' &&
								mightBeOutgoing.charAt(18) == '-' &&
								mightBeOutgoing.charAt(23) == '-') {
								isFragment = false;
							}
						}
					}

					if (isFragment) {
						HashSet<String> outbounds = (HashSet<String>) collectedData.get(snapchatTextOutKey);
						if (outbounds == null) {
							outbounds = new HashSet<String>();
							collectedData.put(snapchatTextOutKey, outbounds);
						}
						outbounds.add(mightBeOutgoing);
					}
				}
			}

			addToBefore(o, before);		
		} else {
			addToBefore(o, before);
		}
	}

	private static String snapchatRecordsKey = "SC_RECORDS";
	private static String snapchatMessagesKey = "SC_OUTBOUNDS";
	private static String snapchatTextOutKey = "SC_TEXT_OUT";
	private static String snapchatTextInKey = "SC_TEXT_IN";
	private static String snapchatStoriesKey = "SC_STORIES";

	private static boolean parseSnapchatStory(final String s, final HashMap collectedData) {
		if (s == null) return false;
		
		int tilde1 = s.indexOf("~");
		if (tilde1 < 0) return false;

		try {
			final String from = s.substring(0,tilde1);
			final String time = s.substring(tilde1+1);
			long millis = Long.parseLong(time);
			Date d = new Date(millis);

			Comparable[] info = new Comparable[2];
			info[0] = d;
			info[1] = from;

			ArrayList<Comparable[]> records = (ArrayList<Comparable[]>) collectedData.get(snapchatStoriesKey);
			if (records == null) {
				records = new ArrayList<Comparable[]>();
				collectedData.put(snapchatStoriesKey, records);
			}
			records.add(info);

			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean parseSnapchatRecord(final String s, final HashMap collectedData) {
		if (s == null) return false;
		
		int tilde1 = s.indexOf("~");
		if (tilde1 < 0) return false;
		if (tilde1 + 1 >= s.length()) return false;

		int tilde2 = s.indexOf("~", tilde1+1);
		if (tilde2 < 0) {

			return parseSnapchatStory(s, collectedData);
		}

		if (tilde2 + 1 >= s.length()) return false;

		int tilde3 = s.indexOf("~", tilde2+1);
		if (tilde3 < 0) return false;

		try {
			final String time = s.substring(0,tilde1);
			long millis = Long.parseLong(time);
			Date d = new Date(millis);
			
			Comparable[] info = new Comparable[3];
			info[0] = d;
			info[1] = s.substring(tilde2+1,tilde3);
			info[2] = s.substring(tilde1+1,tilde2);

			ArrayList<Comparable[]> records = (ArrayList<Comparable[]>) collectedData.get(snapchatRecordsKey);
			if (records == null) {
				records = new ArrayList<Comparable[]>();
				collectedData.put(snapchatRecordsKey, records);
			}
			records.add(info);

			return true;
		} catch (NumberFormatException nfe){
			return false;
		}
	}

	private static void addToBefore(final NSObject o, final LinkedList before) {
		before.addLast(o);
		if (before.size() > 10) before.removeFirst();
	}

	private static boolean parseSnapchatOutbound(final String s, final HashMap collectedData) {
		if (s == null) return false;
		
		int tilde1 = s.indexOf("~");
		if (tilde1 < 0) return false;
		if (tilde1 + 1 >= s.length()) return false;

		if (tilde1 + 1 + 36 >= s.length()) return false;

		final String from = s.substring(0, tilde1);
		final String guid = s.substring(tilde1 + 1, tilde1 + 1 + 36);
		final String to = s.substring(tilde1 + 1 + 36);

		HashMap outbounds = (HashMap) collectedData.get(snapchatMessagesKey);
		if (outbounds == null) {
			outbounds = new HashMap();
			collectedData.put(snapchatMessagesKey, outbounds);
		}

		HashMap thisMessage = (HashMap) outbounds.get(guid);
		if (thisMessage == null) {
			thisMessage = new HashMap();
			thisMessage.put("from", from);
			thisMessage.put("to", new HashSet<String>());
			outbounds.put(guid, thisMessage);
		}

		Set<String> tos = (Set<String>) thisMessage.get("to");
		if (to.length() > 0) tos.add(to);

		return true;
	}

	public void decryptStory() {
		System.out.println("Decrypting story...");

		File storyFile = new File("/Users/example/Desktop/2015_04_24 Junk", "story_thumbnail");
		File decryptedThumb1 = new File("/Users/example/Desktop/2015_04_24_Junk", "decrypt_me_done_thumb1.jpg");
		File decryptedThumb2 = new File("/Users/example/Desktop/2015_04_24_Junk", "decrypt_me_done_thumb2.jpg");

		byte[] keyBytes1 = base64Decode("uqxweBZ6P3WrLK/QtmfAng==");
		byte[] keyBytes2 = base64Decode("WhrR7Sx0CjOUrZNywWXhnw==");

		System.out.println("bytes1: " + keyBytes1.length);
		System.out.println("bytes2: " + keyBytes2.length);

		AESDecrypt(keyBytes1, keyBytes2, storyFile, decryptedThumb1);
		AESDecrypt(keyBytes2, keyBytes1, storyFile, decryptedThumb2);

		System.out.println("done.");
	}

	private static byte[] base64Decode(String s) {
		return Base64.decodeBase64(s);
	}

	public static void AESDecrypt(byte[] decryptKey, byte[] ivBytes, File input, File output) {
        try {
            SecretKey toDecrypt = new SecretKeySpec(decryptKey, 0, decryptKey.length,"AES");
            Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            decryptCipher.init(Cipher.DECRYPT_MODE, toDecrypt, iv);

            try (FileOutputStream fos = FileUtils.openOutputStream(output);
                    FileInputStream fis = FileUtils.openInputStream(input)) {
                CipherInputStream cipherInputStream = new CipherInputStream(fis, decryptCipher);
                PDB.copyFileStreams(cipherInputStream , fos );
                fis.close();
                cipherInputStream.close();
                fos.close();
            }
        } catch(Exception e) {
        	throw new RuntimeException(e);
        }
    }
}
