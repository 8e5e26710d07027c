/*
 * Turns the contacts in a backup's address book database into either an HTML summary page or a
 * UTF-8 vCard export. Both output paths walk a ResourceIterator from getContactIterator, which
 * runs one ROWID query and, for each row, calls getContactInfoForNum to build a sorted map with
 * plain keys for name, organization, title and thumbnail, and keys such as "phone:label" or
 * "Street:label" for everything else. A repeated label gets a "<<n>>" marker from
 * checkPutIntoContactInfo, and readers strip it with unwrapCheckPutLabel and then drop the
 * "_$!<...>!$_" wrapper. Address parts arrive as separate keys and are regrouped by their raw
 * label before output. The iterator owns both database connections, so callers must close it.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sourceforge.cardme.io.CompatibilityMode;
import net.sourceforge.cardme.io.FoldingScheme;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.VCardVersion;
import net.sourceforge.cardme.vcard.errors.VCardErrorHandling;
import net.sourceforge.cardme.vcard.features.AddressFeature;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.NameFeature;
import net.sourceforge.cardme.vcard.features.OrganizationFeature;
import net.sourceforge.cardme.vcard.features.SourceFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;
import net.sourceforge.cardme.vcard.types.AddressType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.OrganizationType;
import net.sourceforge.cardme.vcard.types.SourceType;
import net.sourceforge.cardme.vcard.types.TelephoneType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.URLType;
import net.sourceforge.cardme.vcard.types.VersionType;
import net.sourceforge.cardme.vcard.types.parameters.AddressParameterType;
import net.sourceforge.cardme.vcard.types.parameters.EmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.ParameterTypeStyle;
import net.sourceforge.cardme.vcard.types.parameters.TelephoneParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XEmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XTelephoneParameterType;

import org.apache.commons.codec.binary.Base64;

/**
 * Reads contacts from the backed-up AddressBook databases and renders them as HTML or as vCards.
 */

public class AddressBookData extends ScavengerHTMLSummary
{
  /**
   * Backup records for the contacts database, its image database and their write-ahead logs; each
   * is null when findRecord finds no matching entry, and the WAL records are handed to SqliteJDBC
   * together with their main database.
   */
  private MBDB.Record addressBookDB;
  private MBDB.Record addressBookPhotosDB;
  private MBDB.Record addressBookDB_wal;
  private MBDB.Record addressBookPhotosDB_wal;


  public AddressBookData(ArrayList<MBDB.Record> mbdb, File backupFolder)
  {
    addressBookDB = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", mbdb);
    addressBookPhotosDB = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", mbdb);
    addressBookDB_wal = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal", mbdb);
    addressBookPhotosDB_wal = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal", mbdb);
    // Only the main database decides whether this summary is offered; the images database and both
    // WAL files are optional.
    isEnabled = (addressBookDB != null);
  }


  @Override
  public String getTitle()
  {
    return "Contacts";
  }
  @Override
  public String getImageName()
  {
    return "contacts.png";
  }
  @Override
  public String getLoadingTitle()
  {
    return "Accessing Contacts Data";
  }
  @Override
  public String getLoadingMessage()
  {
    return "Reading contacts...";
  }
  @Override
  public String getDefaultSaveName()
  {
    return "contacts.vcf";
  }


  /**
   * Writes each contact as a Bootstrap row (thumbnail column, then name, organization,
   * single-value rows and grouped addresses) into a temp HTML file. Any failure, including I/O, is
   * rethrown wrapped in a RuntimeException.
   */
  @Override
  public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException
  {
    try
    {
      // In trial mode only the first three non-empty contacts are rendered, but the loop keeps
      // going so that total counts every contact for the trial footer.
      int limit = 3;
      int total = 0;

      File htmlTempFile = File.createTempFile("contacts", ".html");
      htmlTempFile.deleteOnExit();
      BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Contacts");
      
      htmlWriter.write("<br/><br/>");

      if(addressBookDB != null)
      {
        MessagesDict.ResourceIterator<Map<String,Object>> contactItr = getContactIterator(addressBookDB, addressBookPhotosDB,
                                                                             addressBookDB_wal, addressBookPhotosDB_wal,
                                                                             backupFolder, keybag);
        while(contactItr.hasNext())
        {
          total++;
          
          Map<String,Object> contact = contactItr.next();
          // An empty map means the person row had no usable data; the counter is undone so it
          // neither shows up nor uses a trial slot.
          if(contact.size() == 0)
          {
            total--;
            continue;
          }
          if(trial && (total > limit))
          {
            continue;
          }

		  htmlWriter.write("<div class=\"row\">");
		  htmlWriter.write("<div class=\"col-xs-2 col-sm-2 col-md-2 col-lg-2\">");
		  
		  // Output image if available
          byte[] thumb =  (byte[]) contact.remove("thumb");
		  if(thumb != null) {
			  htmlWriter.write("<img class=\"img img-responsive img-circle\" src=\"data:image;base64,");
			  htmlWriter.write(Base64.encodeBase64String(thumb));
			  htmlWriter.write("\" />");
		  }
          htmlWriter.write("</div>");
          
          
          htmlWriter.write("<div class=\"col-xs-10 col-sm-10 col-lg-10 col-md-10\">");
          // These keys are removed rather than read so that the generic key loop below does not
          // print them again as label/value rows.
          String first = (String) contact.remove("first");
          String last = (String) contact.remove("last");
          String org = (String) contact.remove("org");
          // With org and address passed as null, this returns null unless first or last is
          // non-empty. Example: first "Ann", last null gives "Ann"; both null gives null and the
          // fallbacks below apply.
          String displayName = formatDisplayName(first, last, null, null);
          
          if(displayName == null || displayName.length() == 0)
          {
            if (org != null && org.length() > 0) {
              displayName = org;
              // Clearing org stops the organization from being printed a second time as the
              // subheading.
              org = null;
            } else {
              // Title is removed only on this path; otherwise it stays in the map and is printed
              // below as a row labelled "title".
              String title = (String) contact.remove("title");
              if(title != null && title.length() > 0)
                displayName = title;
            }
          }
          if(displayName == null) {
            displayName = "No Name";
          }
          
          htmlWriter.write("<h4 class=\"media-heading\">");
          htmlWriter.write(escapeHtml(displayName));
          htmlWriter.write("</h4>");
          
          if (org != null) {
        	  htmlWriter.write("<h5 class=\"media-heading\">");
        	  htmlWriter.write(escapeHtml(org));
        	  htmlWriter.write("</h5>");
          }
          
  
          // Collects address parts by their raw label (including any "<<n>>" marker), so two home
          // addresses stay separate: "Street:_$!<Home>!$_" and "Street:<<0>>_$!<Home>!$_" go into
          // two different groups.
          HashMap<String,HashMap> partialAddresses = new HashMap<String,HashMap>();

          // The contact is a TreeMap, so keys come out sorted, with capitalised address keys ahead
          // of lower-case ones such as "email", "phone" and "url".
          for(Object key : contact.keySet())
          {
            if(key.equals("thumb")) continue;
 
            // An empty database label produces a key like "phone:", and split drops the trailing
            // empty string, leaving one part; label then stays equal to the type, such as "phone".
            String[] keyParts = ((String)key).split(":");
            String label = keyParts[0];
            String type = label;
            String addressLabel = label;
            if(keyParts.length > 1)
            {
              addressLabel = keyParts[1];
              label = unwrapCheckPutLabel(keyParts[1]);
              // Strips the four-character wrapper on each side: "_$!<Mobile>!$_" becomes "Mobile";
              // a custom label without the wrapper is shown as it is.
              if(label.startsWith("_$!<") && label.endsWith(">!$_"))
                label = label.substring(4, label.length()-4);
            }

            
            if (type.equals("Street") || type.equals("ZIP") || type.equals("City")
            		|| type.equals("State") || type.equals("Country")) {

            	// When the key had no label part, addressLabel is the same String object as type,
            	// and setupDisplayAddress files the part under "Other".
            	HashMap<String,String> address = setupDisplayAddress(addressLabel, type, partialAddresses);
            	address.put(type, (String) contact.get(key));

            	
            } else {
              // output info about contact
            	htmlWriter.write("<div class=\"row\">");
            	htmlWriter.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
            	htmlWriter.write(escapeHtml(label));
            	htmlWriter.write("</div>");
            	htmlWriter.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");
            	String info = (String)contact.get(key);
            	if(info != null) {
            		htmlWriter.write(escapeHtml(info));
            	}
            	htmlWriter.write("</div>");
            	htmlWriter.write("</div>");
              
            }
          }
          
          
          // Each group holds at most one value per part; missing parts are skipped along with
          // their separators. Example: City "Springfield", State "IL", ZIP "62701" gives
          // "Springfield, IL 62701", and Street "1 Main St" adds "1 Main St<br/>" in front.
          for(String addType : partialAddresses.keySet()) {
	      	HashMap<String,String> addressPieces = partialAddresses.get(addType);
       		// escapeHtml passes null through, so the null checks below still tell missing parts
       		// apart after escaping.
       		String street = escapeHtml(addressPieces.get("Street"));
       		if(street == null)
       		  street = "";
       		else
       		  street = street + "<br/>";
       		
       		String zip = escapeHtml(addressPieces.get("ZIP"));
       		String city = escapeHtml(addressPieces.get("City"));
       		String state = escapeHtml(addressPieces.get("State"));
       		String cityStateZip = "";
       		if(city != null) {
       			if(state != null) {
       				if(zip != null)
       					cityStateZip = city + ", " + state + " " + zip;
       				else
       					cityStateZip = city + ", " + state;
       			} else {
       				if(zip != null)
       					cityStateZip = city + " " + zip;
       				else
       					cityStateZip = city;
       			}
       		} else if(state != null) {
       			if(zip != null)
       				cityStateZip = state + " " + zip;
       			else
       				cityStateZip = state;
       		} else if(zip != null) {
       			cityStateZip = zip;
       		} else {
       			cityStateZip = "";
       		}
       		
       		String country = escapeHtml(addressPieces.get("Country"));
       		if(country == null) {
       			country = "";
       		} else {
       			country = "<br/>" + country;
       		}
       		
       		htmlWriter.write("<div class=\"row\">");
            htmlWriter.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
            // Group keys keep their "<<n>>" marker, so it is removed here before the wrapper is
            // stripped for the visible label.
            String addLabel = unwrapCheckPutLabel(addType);
            if(addLabel.startsWith("_$!<") && addLabel.endsWith(">!$_")) {
              addLabel = addLabel.substring(4, addLabel.length()-4);
            }
            htmlWriter.write(escapeHtml(addLabel));
            htmlWriter.write("</div>");
            htmlWriter.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");
            htmlWriter.write(street);
            htmlWriter.write(cityStateZip);
            htmlWriter.write(country);
            htmlWriter.write("</div>");
            htmlWriter.write("</div>");
          }
          
          htmlWriter.write("</div>"); // end col
          htmlWriter.write("</div>"); // end row
          htmlWriter.write("<hr />");
        }
        // Closing the iterator closes both database connections it opened.
        contactItr.close();
        // total here is the number of non-empty contacts, including those skipped in trial mode.
        writeTrialFooter(htmlWriter, limit, "contacts", total, actualUDID, trial);
      }
      
      closeBootstrapHeadersAndWriter(htmlWriter);
      
      return htmlTempFile;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  @Override
  public String getCustomSaveMessage(String newLocation)
  {
    // Only the Mac variant promises to open the file, matching whatever the caller does after a
    // save on that platform.
    String retVal = "Saved contacts to a vcard file " + newLocation + ". You can email this VCF file to your iOS device to import the contacts.";
    if(Util.isMac()) retVal += " We'll open it for you now too.";
    return retVal;
  }
  /**
   * Writes each non-empty contact as a vCard 3.0 block into one UTF-8 file at newLocation and
   * returns true on success; failures are rethrown wrapped in a RuntimeException.
   */
  @Override
  public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID)
  {
    try
    {
      int limit = 3;
      int total = 0;

      File exportLoc = new File(newLocation);
      BufferedWriter vcfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exportLoc), Charset.forName("UTF-8")));

      if(addressBookDB != null)
      {
        MessagesDict.ResourceIterator<Map<String,Object>> contactItr = getContactIterator(addressBookDB, addressBookPhotosDB,
                                                                             addressBookDB_wal, addressBookPhotosDB_wal,
                                                                             backupFolder, keybag);
        while(contactItr.hasNext())
        {
          total++;
            
          Map<String,Object> contact = contactItr.next();

          if(contact.size() == 0)
          {
            total--;
            continue;
          }
          // Unlike the HTML path, this stops reading as soon as the trial limit of three non-empty
          // contacts is passed, because nothing here needs the full count.
          if(trial && (total > limit))
            break;

          // getVCardString removes "title" and "org" from this map, so the map is not reusable
          // afterwards.
          String vcard = getVCardString(contact);
          vcfWriter.write(vcard);
        }
        contactItr.close();
      }
      vcfWriter.close();
      return true;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }



  /**
   * Convenience overload that applies no extra filter clauses.
   */
  public static MessagesDict.ResourceIterator<Map<String,Object>> getContactIterator(MBDB.Record addressBook, MBDB.Record addressBookImages,
                                                                        MBDB.Record addressBookWal, MBDB.Record addressBookImagesWal,
                                                                        File backupFolder, Keybag keybag) throws Exception
	{
	  return getContactIterator(addressBook, addressBookImages, addressBookWal, addressBookImagesWal, backupFolder, keybag, null);
	}

  /**
   * Each whereAnd entry is {SQL fragment, bind value}; the fragment is ANDed onto the query and a
   * non-null bind value is set as parameter index position+1. Binds only line up when every clause
   * ahead of a bound one holds exactly one "?". Connections are opened here and handed to the
   * returned iterator, which must be closed.
   */
  public static MessagesDict.ResourceIterator<Map<String,Object>> getContactIterator(MBDB.Record addressBook, MBDB.Record addressBookImages,
                                                                        MBDB.Record addressBookWal, MBDB.Record addressBookImagesWal,
                                                                        File backupFolder, Keybag keybag,
                                                                        List<String[]> whereAnd) throws Exception
	{
	  final Connection abConn = SqliteJDBC.connectToDB(addressBook, addressBookWal, backupFolder, keybag);
	  // Thumbnails are optional; with no images record the iterator simply yields contacts without
	  // "thumb" keys.
	  final Connection abiConn = (addressBookImages != null) ? SqliteJDBC.connectToDB(addressBookImages, addressBookImagesWal, backupFolder, keybag) : null;

	  PreparedStatement stmt = null;
	  try {
	  // A null list is treated as no extra clauses so the loops below can run without null checks.
	  if(whereAnd == null) whereAnd = new ArrayList<String[]>();
	  if(abConn != null)
	  {
		// skip contacts that belong to Facebook-synced stores
		StringBuilder sb = new StringBuilder("SELECT ROWID FROM ABPerson WHERE StoreID NOT IN (SELECT ROWID FROM ABStore WHERE ExternalSyncTag LIKE 'http://webdav.facebook.com%') ");

		for(String[] clause : whereAnd)
		{
		  sb.append(" AND ");
		  sb.append(clause[0]);
		}
		// Sorting by LastSort makes both output paths list contacts in the same order.
		sb.append(" ORDER BY LastSort");
		stmt = abConn.prepareStatement(sb.toString());
	    if(stmt == null)
		{
		  stmt = abConn.prepareStatement("SELECT ROWID FROM ABPerson ORDER BY LastSort");
	    }
	  }
	  final ResultSet contactRows;
	  // If the contacts connection could not be opened, stmt stays null and the iterator reports
	  // no contacts but can still be closed.
	  if(stmt != null) {
	    for(int idx = 0; idx < whereAnd.size(); idx++)
	    {
	      String bind = whereAnd.get(idx)[1];
	      if(bind != null)  {
	    	System.out.println("Setting string: " + bind  + " for idx " + (idx+1));
	        stmt.setString(idx+1, bind);
	      }
	    }
	    contactRows = stmt.executeQuery();
	  } else
	    contactRows = null;


	  // Rows are read lazily: each next() runs several follow-up queries for one ROWID, so the
	  // ResultSet and both connections stay open until close().
	  return new MessagesDict.ResourceIterator<Map<String,Object>>() {
	    // needsNextCall marks that the cursor must advance before the next read; stillMore caches
	    // the last result of ResultSet.next so repeated hasNext calls do not skip rows.
	    private boolean needsNextCall = true;
	    private boolean stillMore = true;


	    @Override
	    public String getDeviceAccounts()
	    {
	      throw new RuntimeException("This function does not make sense here.");
	    }

	    @Override
	    public boolean hasNext() 
	    {
	      if(contactRows == null) return false;
	      try
	      {
	        if(needsNextCall)
	        {
	          stillMore = contactRows.next();
	          needsNextCall = false;
	        }
	        return stillMore;
	      }
	      catch(Exception e)
	      {
	        throw new RuntimeException(e);
	      }
	    }

	    @Override
	    public Map<String,Object> next()
	    {
	      try
	      {
	        // stillMore starts true, so a first next() without hasNext() still works through the
	        // advance below; once hasNext has reported false, next throws.
	        if(!stillMore)
	          throw new RuntimeException("Tried to next, hasNext returned false.");
	        if(needsNextCall)
	        {
	          if(!hasNext())
	            throw new RuntimeException("Tried to hasNext when there was no next");
	        }
	        // Set before reading so the following hasNext call moves the cursor on to the next
	        // row.
	        needsNextCall = true;

	        long rowid = contactRows.getLong(1);
	        // Each contact is built on demand from its ROWID with separate queries on the same
	        // connections.
	        return getContactInfoForNum(abConn, abiConn, rowid);
	      }
	      catch(Exception e)
	      {
	        throw new RuntimeException(e);
	      }
	    }

	    @Override
	    public void close()
	    {
	      try
	      {
	    	System.out.println("closing contact itr");
	        if(abiConn != null) abiConn.close();
	        if(abConn != null) abConn.close();
	      }
	      catch(Exception e)
	      {
	        throw new RuntimeException(e);
	      }
	    }

	    @Override
	    public void remove()
	    {
	      throw new UnsupportedOperationException("cannot remove contacts");
	    }

	    @Override
	    public long count()
	    {
	      throw new UnsupportedOperationException("cannot count contacts");
	    }
	  };
	  } catch (Exception e) {
	    // no iterator to close them
	    if(abiConn != null) abiConn.close();
	    // No iterator reached the caller, so the connections opened above would otherwise stay
	    // open; the original exception is then rethrown.
	    if(abConn != null) abConn.close();
	    throw e;
	  }
	}


  /**
   * Stores value under "prefix:label"; if that key is taken it tries "prefix:<<0>>label",
   * "prefix:<<1>>label" and so on until a free key is found. Example: a second Mobile phone
   * becomes "phone:<<0>>_$!<Mobile>!$_". Null values are dropped.
   */
  private static void checkPutIntoContactInfo(Map<String,Object> info, String labelerNoColon, String label, String value)
  {
    if(value == null) return;
    String try1 = labelerNoColon+":"+label;
    if(info.containsKey(try1))
    {
      int i = 0;
      String tryN = null;
      for(i = 0; ; i++)
      {
        tryN = labelerNoColon+":<<"+i+">>"+label;
        if(!info.containsKey(tryN)) break;
      }
      System.out.println("putting tryN: " + tryN + "--" + value);
      info.put(tryN, value);
    }
    else
    {
      System.out.println("putting try1: " + try1 + "--" + value);
      info.put(try1, value);
    }
  }
  /**
   * Removes the "<<n>>" marker added by checkPutIntoContactInfo: "<<1>>_$!<Home>!$_" returns
   * "_$!<Home>!$_". Labels without a well-ordered "<<"...">>" pair come back unchanged, and null
   * returns null.
   */
  private static String unwrapCheckPutLabel(String label)
  {
    if(label == null) return null;
    int i1 = label.indexOf("<<");
    int i2 = label.indexOf(">>");
    if((i1 < 0) || (i2 < 0)) return label;
    if(i1 >= i2) return label;
    return label.substring(i2+2);
  }
  private static void ifNotNullPut(Map<String,Object> info, String key, Object value)
  {
    if(value != null)
      info.put(key, value);
  }
  /**
   * Escapes the four characters that matter in element text and double-quoted attributes; "&" is
   * replaced first so the entities added afterwards are not escaped again.
   */
  private static String escapeHtml(String text)
  {
    if(text == null) return null;
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
  /**
   * Runs up to four queries for one person and merges them into a TreeMap. Keys are "first",
   * "last", "org", "title", "thumb" (byte[]), "phone:", "email:" and "url:" entries, and address
   * entries named by their entry key. A ROWID with no data yields an empty map, which the callers
   * skip.
   */
  public static Map<String,Object> getContactInfoForNum(Connection abConn, Connection abiConn, long rowid) throws Exception
  {
    TreeMap<String,Object> retVal = new TreeMap<String,Object>();
    PreparedStatement basicInfoStmt = abConn.prepareStatement("SELECT First, Last, Organization, JobTitle FROM ABPerson WHERE ROWID=?");
    basicInfoStmt.setLong(1, rowid);
    ResultSet basicInfo = basicInfoStmt.executeQuery();
    if(basicInfo.next())
    {
      ifNotNullPut(retVal, "first", basicInfo.getString(1));
      ifNotNullPut(retVal, "last", basicInfo.getString(2));
      ifNotNullPut(retVal, "org", basicInfo.getString(3));
      ifNotNullPut(retVal, "title", basicInfo.getString(4));
    }
    basicInfo.close();
    basicInfoStmt.close();


    // The LEFT OUTER JOIN keeps values that have no label row; their label then comes back null
    // and is stored as "".
    PreparedStatement extendedInfoStmt = abConn.prepareStatement("SELECT ABMultiValue.property, "
    	+ "ABMultiValue.value, ABMultiValueLabel.value  FROM ABMultiValue  LEFT OUTER JOIN ABMultiValueLabel "
    	+ "on ABMultiValue.label = ABMultiValueLabel.rowid WHERE ?=ABMultiValue.record_id");
    extendedInfoStmt.setLong(1, rowid);
    ResultSet extendedInfo = extendedInfoStmt.executeQuery();
    while(extendedInfo.next())
    {
      int property = extendedInfo.getInt(1);
      String value = extendedInfo.getString(2);
      String label = extendedInfo.getString(3);
      if(label == null) label = "";
      if(value == null)  continue;
      // Only property codes 3, 4 and 22 are mapped, to phone, email and url; rows with any other
      // code are ignored here.
      switch(property)
      {
        case 3: checkPutIntoContactInfo(retVal, "phone", label, value);  break;
        case 4: checkPutIntoContactInfo(retVal, "email", label, value); break;
        case 22: checkPutIntoContactInfo(retVal, "url", label, value); break;
      }
    }
    extendedInfo.close();
    extendedInfoStmt.close();

    // Each address is one multi-value row split into entries whose key text (such as Street or
    // City) becomes the map key prefix, so a single address turns into several "Key:label" entries
    // sharing one label.
    PreparedStatement streetStmt = abConn.prepareStatement("SELECT ABMultiValueLabel.value, ABMultiValueEntry.value, ABMultiValueEntryKey.value "
                           + " FROM ABMultiValue, ABMultiValueEntry, ABMultiValueEntryKey "
                           + " LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid "
                           + " WHERE ?=ABMultiValue.record_id "
                           + " AND ABMultiValueEntry.parent_id=ABMultiValue.UID "
                           + " AND ABMultiValue.property=5"
                           + " AND ABMultiValueEntryKey.rowid=ABMultiValueEntry.key");
    streetStmt.setLong(1, rowid);
    ResultSet streetResults = streetStmt.executeQuery();
    while(streetResults.next())
    {
      String label = streetResults.getString(1);
      String value = streetResults.getString(2);
      String key = streetResults.getString(3);
      // An entry without a key name cannot be prefixed and is skipped; an empty label gives keys
      // like "City:", which readers treat as unlabelled.
      if((value == null) || (key == null)) continue;
      if(label == null) label = "";
      checkPutIntoContactInfo(retVal, key, label, value);
    }
    streetResults.close();
    streetStmt.close();

    if(abiConn != null)
    {
      // Only the first row with format 0 is used as the contact's thumbnail.
      PreparedStatement thumbStmt = abiConn.prepareStatement("SELECT data FROM ABThumbnailImage WHERE record_id=? and format=0");
      thumbStmt.setLong(1, rowid);
      ResultSet thumbResults = thumbStmt.executeQuery();
      if(thumbResults.next())
      {
        byte[] imageBytes = thumbResults.getBytes(1);
        ifNotNullPut(retVal, "thumb", imageBytes);
      }
      thumbResults.close();
      thumbStmt.close();
    }

    return retVal;
  }

  /**
   * Joins the useful parts with spaces and puts org in parentheses when a name came first.
   * Examples: "Ann", "Lee", "Acme" gives "Ann Lee (Acme)"; only org gives "Acme". If first, last
   * and org are all empty or null, the address argument is returned as is, possibly null.
   */
  public static String formatDisplayName(String first, String last, String org, String address)
  {
    String retVal = "";
    boolean modified = false;
    if(isUsefulString(first))
    {
      retVal += first;
      modified = true;
    }
    if(isUsefulString(last))
    {
      retVal += ((modified) ? " " : "") + last;
      modified = true;
    }
    if(isUsefulString(org))
    {
      retVal += ((modified) ? " (" : "") + org + ((modified) ? ")" : "");
      modified = true;
    }
    return (modified) ? retVal : address;
  }

  private HashMap<String,String> setupDisplayAddress(String label, String type, HashMap<String,HashMap> partialAddresses) {
	  // This reference comparison is true only when the key had no label part and the caller
	  // passed the same String object for both arguments; such parts are grouped under "Other".
	  if(label == type) label = "Other";
	  
	  HashMap<String,String> address = partialAddresses.get(label);
      if(address == null) {
    	  address = new HashMap<String, String>();
    	  partialAddresses.put(label, address);
      }
      return address;
  }
  private static boolean isUsefulString(String toTest)
  {
    return ((toTest != null) && (toTest.length() > 0));
  }

  /**
   * Builds one vCard 3.0 string from a contact map. Phone and email labels become TYPE parameters,
   * urls are added as they are, and address parts are regrouped by raw label into AddressType
   * objects before writing. Keys it does not recognise, such as "thumb", are ignored.
   */
  private String getVCardString(Map hm)
  {

    try
    {
      VCard vcard = new VCardImpl();
      
      vcard.setVersion(new VersionType(VCardVersion.V3_0));

      SourceFeature source = new SourceType();
      source.setSource("Decipher Backup Browser http://www.vendor.example");
      vcard.setSource(source);
      
      NameFeature name = new NameType();
      name.setFamilyName((String) hm.get("last"));
      name.setGivenName((String) hm.get("first"));
      vcard.setName(name);
      // title and org are removed from the map here, so the key loop below never sees them.
      if(hm.get("title") != null)
        vcard.setTitle(new TitleType((String) hm.remove("title")));
      if(hm.get("org") != null)
      {
        OrganizationFeature organizations = new OrganizationType();
        organizations.addOrganization((String) hm.remove("org"));
        vcard.setOrganizations(organizations);
      }


      HashMap<String,AddressFeature> partialAddresses = new HashMap<String,AddressFeature>();
      
      for(Object key : hm.keySet())
      {
        if(key.equals("first") || key.equals("last"))
          continue;

        // Same label decoding as the HTML path: "phone:<<0>>_$!<Work>!$_" gives type "phone",
        // label "Work" and addressLabel "<<0>>_$!<Work>!$_".
        String[] keyParts = ((String)key).split(":");
        String type = keyParts[0];
        String label = type;
        String addressLabel = label;
        if(keyParts.length > 1)
        {
          addressLabel = keyParts[1];
          label = unwrapCheckPutLabel(keyParts[1]);
          if(label.startsWith("_$!<") && label.endsWith(">!$_"))
            label = label.substring(4, label.length()-4);
        }

        if(type.equals("phone"))
        {
          TelephoneFeature telephone = new TelephoneType();
          telephone.setTelephone((String) hm.get(key));
          // Known labels map to standard TYPE values, and any other label, including the bare type
          // left when the label was empty, is kept as an extended parameter next to OTHER.
          if(label == null)
            telephone.addTelephoneParameterType(TelephoneParameterType.OTHER);
          else if(label.equalsIgnoreCase("mobile"))
          {
            telephone.addTelephoneParameterType(TelephoneParameterType.CELL);
            telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
          }
          else if(label.equalsIgnoreCase("home"))
          {
            telephone.addTelephoneParameterType(TelephoneParameterType.HOME);
            telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
          }
          else if(label.equalsIgnoreCase("work"))
          {
            telephone.addTelephoneParameterType(TelephoneParameterType.WORK);
            telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
          }
          else if(label.equalsIgnoreCase("main"))
          {
            telephone.addTelephoneParameterType(TelephoneParameterType.PREF);
            telephone.addTelephoneParameterType(TelephoneParameterType.VOICE);
          }
          else if(label.equalsIgnoreCase("WorkFAX"))
          {
            telephone.addTelephoneParameterType(TelephoneParameterType.WORK);
            telephone.addTelephoneParameterType(TelephoneParameterType.FAX);
          }
          else
          {
            telephone.addTelephoneParameterType(TelephoneParameterType.OTHER);
            XTelephoneParameterType parm = new XTelephoneParameterType(label);
            telephone.addExtendedTelephoneParameterType(parm);
          }
          // Writes the types as one comma-separated TYPE list instead of repeating the parameter.
          telephone.setParameterTypeStyle(ParameterTypeStyle.PARAMETER_VALUE_LIST);

          vcard.addTelephoneNumber(telephone);
        }
        else if(type.equals("email"))
        {
          EmailFeature email = new EmailType();
          email.setEmail((String) hm.get(key));
          if(label == null)
            email.addEmailParameterType(EmailParameterType.OTHER);
          else if(label.equalsIgnoreCase("home"))
          {
            email.addEmailParameterType(EmailParameterType.HOME);
            email.addEmailParameterType(EmailParameterType.INTERNET);
          }
          else if(label.equalsIgnoreCase("work"))
          {
            email.addEmailParameterType(EmailParameterType.WORK);
            email.addEmailParameterType(EmailParameterType.INTERNET);
          }
          else if(label.equalsIgnoreCase("main"))
          {
            email.addEmailParameterType(EmailParameterType.PREF);
            email.addEmailParameterType(EmailParameterType.INTERNET);
          }
          else // unknown
          {
            email.addEmailParameterType(EmailParameterType.OTHER);
            XEmailParameterType parm = new XEmailParameterType(label);
            email.addExtendedEmailParameterType(parm);
          }

          vcard.addEmail(email);
        }
        else if(type.equals("url"))
        {
          vcard.addURL(new URLType((String) hm.get(key)));
        }
        else if(type.equals("Street"))
        {
          // Every part of one address shares its raw label, so setupAddress returns the same
          // AddressType and each part fills in its own field.
          AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
        	     
          address.setStreetAddress((String) hm.get(key));
        }
        else if(type.equals("ZIP"))
        {
          AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
          address.setPostalCode((String) hm.get(key));
        }
        else if(type.equals("City"))
        {
          AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
          address.setLocality((String) hm.get(key));
        }
        else if(type.equals("State"))
        {
          AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
          address.setRegion((String) hm.get(key));
        }
        else if(type.equals("Country"))
        {
          AddressFeature address = setupAddress(addressLabel, type, partialAddresses);
          address.setCountryName((String) hm.get(key));
        }
      }
      
      // partialAddresses is a HashMap, so the order of several addresses in the card is not fixed.
      for(AddressFeature address : partialAddresses.values()) 
    	  vcard.addAddress(address);

      ((VCardErrorHandling)vcard).setThrowExceptions(false);

      // Output is forced to vCard 3.0 with MIME-DIR line folding and RFC 2426 compatibility,
      // whatever the card's own settings.
      VCardWriter vcardWriter = new VCardWriter();
      vcardWriter.setOutputVersion(VCardVersion.V3_0);
      vcardWriter.setFoldingScheme(FoldingScheme.MIME_DIR);
      vcardWriter.setCompatibilityMode(CompatibilityMode.RFC2426);
      vcardWriter.setVCard(vcard);
      return vcardWriter.buildVCardString();
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }

  }
  
  /**
   * Returns the AddressType for this raw label, creating it on first use with a UTF-8 charset.
   * Only Home and Work labels (ignoring case) get a TYPE parameter; all other labels produce an
   * address without one.
   */
  private AddressFeature setupAddress(String label, String type, HashMap<String,AddressFeature> partialAddresses) {
	  String key = label;
	  // As in setupDisplayAddress, this reference check catches parts whose key had no label, and
	  // files them together under "unknown".
	  if(label == type) key = "unknown";
	  AddressFeature address = partialAddresses.get(key);
	  if(address == null) {
		  address = new AddressType();
		  address.setCharset("UTF-8");
		  partialAddresses.put(key,address);
		  // The parameter is derived from the label with its "<<n>>" marker and wrapper removed,
		  // so a second home address is still tagged HOME.
		  String addLabel = unwrapCheckPutLabel(label);
          if(addLabel.startsWith("_$!<") && addLabel.endsWith(">!$_"))
            addLabel = addLabel.substring(4, addLabel.length()-4);
	      if(addLabel.equalsIgnoreCase("home")) {
	    	  address.addAddressParameterType(AddressParameterType.HOME);
	      } else if (addLabel.equalsIgnoreCase("work")) {
	    	  address.addAddressParameterType(AddressParameterType.WORK);
	      }
	  }
	  return address;	  
  }
}
