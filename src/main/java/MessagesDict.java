/*
 * Reads and maintains the SQLite message stores behind the app. Text messages live in the txt
 * table and voicemails in the vm table, chosen by Kind.softwareKind, alongside a phonebook table
 * and a separate motion database. Most methods open a fresh connection through getDatabaseFile,
 * run a prepared query filtered by device id (did) and often by the other party's number, and
 * close the connection before returning. getMsgItrForRecipientAndDevice instead keeps its
 * connection open inside the returned ResourceIterator, so the caller must call close when
 * finished. Contact names and images are memoized in static maps keyed by device and number. The
 * thumbnail, motion and photo-search helpers work only on the text-message store.
 */
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Acts as a PDB.I receiver whose processMessage ignores every message; the real work is in the
 * query methods below.
 */
public class MessagesDict implements PDB.I  {
    /**
     * Runs SQLite's VACUUM on the database at dbPath to rebuild the file and reclaim space; any
     * failure, whether opening or executing, is rethrown unchecked.
     */
    public static void vacuumDB(String dbPath) {
        try {
            Connection conn = SqliteJDBC.connectToDB(dbPath);
            PreparedStatement stmt = conn.prepareStatement("vacuum");
            stmt.execute();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }

    }
    
    private static final Boolean mark = true;
    
    /**
     * PDB instance handed in by the constructor.
     */
    private PDB myPDB;
    public MessagesDict(PDB pdb) {
    	myPDB = pdb;
    }
    
    @Override
    public void processMessage(PDB.Message m) {
    }

    public void deleteThread(String devKey, String personKey) {
    	//nothing to do here
    }


    /**
     * Maps the running product kind to its database path under PDB.decipherAppDir, and every store
     * query in this class goes through here. Adding a product kind therefore means adding a case
     * here and in each switch on Kind.softwareKind below.
     */
    private static String getDatabaseFile() {
        String retVal = null;
        switch(Kind.softwareKind) {
        case TEXTMESSAGE:
            retVal = PDB.decipherAppDir + File.separator + "sms.sqlite";
            break;
        case VOICEMAIL:
            retVal = PDB.decipherAppDir + File.separator + "vm.sqlite";
            break;
        default:
            throw new RuntimeException("Unknown database file for messages dict.");
        }
        return retVal;
    }

    /**
     * Picks the delete statement for the current kind, where mid=-1 marks the rows to purge; other
     * kinds throw before any connection is opened.
     */
    private void purgeDeleted() {
        String deleteStmt;
        switch(Kind.softwareKind) {
        case TEXTMESSAGE:
            deleteStmt="delete from txt where mid=-1";
            break;
        case VOICEMAIL:
            deleteStmt="delete from vm where mid=-1";
            break;
        default:
            throw new RuntimeException("Delete not implemented for "+Util.getProductName());
        }
        Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());        
    }

    /**
     * Collects the did of each devices row, read as a long and turned into its decimal string,
     * which matches the string did the other methods bind; only the first selected column is read.
     */
    public Set getDevices() {
        try {
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            Set<String> retVal = new HashSet<String>();
            PreparedStatement peopleStmt = conn.prepareStatement("SELECT did, udid, name, version, modified FROM devices");
            ResultSet devices = peopleStmt.executeQuery();
            while(devices.next()) {
                retVal.add(String.valueOf(devices.getLong(1)));
            }
            conn.close();
            return retVal;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }        
        
    }

    
    /** get a list of people who we've sent messages 2 */
    @Deprecated
    public ArrayList<String> getUnsortedRecipientsForDevice(String did) {
        return getRecipientsForDevice(did);
    }    

    /**
     * Lists each distinct other value for one device, skipping rows with a negative mid; the order
     * is whatever SQLite's GROUP BY yields, since the query does not fix one.
     */
    public ArrayList<String> getRecipientsForDevice(String did) {
    	try {
    		Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
    		ArrayList<String> retVal = new ArrayList<String>();
    		PreparedStatement peopleStmt = null;
    		switch (Kind.softwareKind) {
    		case TEXTMESSAGE:
    			peopleStmt = conn.prepareStatement("SELECT other FROM txt WHERE mid>=0 AND did=? GROUP BY other ");
    			break;
    		case VOICEMAIL:
    			peopleStmt = conn.prepareStatement("SELECT other FROM vm WHERE mid>=0 AND did=? GROUP BY other ");
    			break;
    		default:
    			throw new RuntimeException("Don't know how to get recipients for this program");
    		}
    		peopleStmt.setString(1, did);
    		ResultSet people = peopleStmt.executeQuery();
    		while (people.next()) {
    			retVal.add(people.getString(1));
    		}
    		conn.close();
    		return retVal;
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * Orders a device's conversation partners by their earliest message date when ascending is
     * true, or by their latest one otherwise. It first fetches the distinct other values, then
     * runs one min(date) or max(date) query per partner on the same connection. Finally it sorts
     * the (number, date) pairs with Pair's own ordering, reversed for descending.
     */
    public ArrayList<String> getSortedRecipientsByDateForDevice(String did, boolean ascending) {
        try {
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            PreparedStatement peopleStmt = null;
            switch(Kind.softwareKind) {
            case TEXTMESSAGE:
                peopleStmt = conn.prepareStatement("SELECT other FROM txt WHERE did=? AND mid>=0 GROUP BY other ");
                break;
            case VOICEMAIL:
                peopleStmt = conn.prepareStatement("SELECT other FROM vm WHERE mid>=0 AND did=? GROUP BY other ");
                break;
            default:
                throw new RuntimeException("Don't know how to get sorted recipients for this program");
            }
            peopleStmt.setString(1, did);
            ResultSet people = peopleStmt.executeQuery();
            ArrayList<Pair<String, Long>> sortSet = new ArrayList<Pair<String, Long>>();
            PreparedStatement dateStmt = null;
            switch(Kind.softwareKind) {
            case TEXTMESSAGE:
                // The aggregate name is spliced into the SQL text because a function name can't be
                // a bound parameter; did is bound once here and the number on each loop pass.
                dateStmt = conn.prepareStatement("SELECT "  + (ascending ? "min" : "max") + "(date) from txt WHERE  did=? AND other LIKE ? AND mid>=0");
                break;
            case VOICEMAIL:
                dateStmt = conn.prepareStatement("SELECT "  + (ascending ? "min" : "max") + "(date) from vm WHERE  did=? AND other LIKE ? AND mid>=0");
                break;
            default:
                throw new RuntimeException("Don't know how to get dates for sorting recipients in this program");
            }
            dateStmt.setString(1, did);
            while(people.next()) {
                String number = people.getString(1);
                String shortNumber = Util.getShortPhone(number);
                // When Util.getShortPhone changes the number, the pattern becomes % plus the short
                // form, so stored variants that merely end in the short form share the date.
                // Otherwise the number is matched as-is, and LIKE without wildcards acts as an
                // equality test, case-insensitive for ASCII in SQLite.
                String queryPhone = (number != null && !number.equals(shortNumber)) ? ("%" + shortNumber) : number;
                dateStmt.setString(2, queryPhone);
                ResultSet date = dateStmt.executeQuery();
                // An aggregate query always yields one row, so every partner gets a pair; when no
                // row matched, for instance for a null other, the NULL aggregate is read by
                // getLong as 0.
                if(date.next()) {
                    sortSet.add(new Pair<String, Long>(number, date.getLong(1)));
                }
                date.close();
            }
            dateStmt.close();
            peopleStmt.close();
            conn.close();
            if(ascending) {
                Collections.sort(sortSet);
            } else {
                Collections.sort(sortSet, Collections.reverseOrder());
            }

            ArrayList<String> retVal = new ArrayList<String>(sortSet.size());
            for(Pair<String, Long> p: sortSet) {
                retVal.add(p.getFirst());
            }
            return retVal;
            
        } catch(Exception e) {
            throw new RuntimeException(e);
        }        
    }

    /** get a list of people who we've sent messages */
    @Deprecated
    public ArrayList<String> getRecipientsForDevice(String did, Comparator comparator) {
    	// Sorts the unsorted partner list in place with the caller's comparator, which receives
    	// the raw other strings.
    	ArrayList retVal = getUnsortedRecipientsForDevice(did);
    	Collections.sort(retVal, comparator);
    	return retVal;
    }

    
    
    /** get an iterator of messages for a given recipient and device */
    public ResourceIterator<PDB.Message> getMsgItrForRecipientAndDevice(final String number, final String did, final boolean oldFirst) {
        // Passes null for both range ends, which disables the date filter.
        return getMsgItrForRecipientAndDevice(number, did, oldFirst, (Calendar)null, (Calendar)null);
    }
    
    
    /** get an iterator of messages for a given recipient and device */
    public ResourceIterator<PDB.Message> getMsgItrForRecipientAndDevice(final String number, final String did, final boolean oldFirst, Calendar startRange, Calendar endRange) {
        // Builds three queries that share one WHERE clause: a count, an account list for texts
        // only, and the message select. Parameters are bound in the same order in each: 1 is did,
        // 2 is the number value, and 3 and 4 are the range bounds when a range was given. The
        // connection stays open after return because the iterator reads from its live ResultSet,
        // and only the iterator's close releases it.
        try {
            final Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            // Any kind other than TEXTMESSAGE yields vm here; such kinds still fail later, when
            // the message select is chosen.
            final String tableName = (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) ? "txt" : "vm";
            String numberMatchQ = null;
            String numberMatchA = null;
            String shortString = Util.getShortPhone(number);
            // If the number shortens, rows match on any other ending with the short form. The NOT
            // LIKE '%|%' clause keeps group conversations, whose other joins several numbers with
            // '|', out of a one-to-one thread. Otherwise other must equal the number exactly.
            if(shortString != null && !shortString.equals(number)) {
                numberMatchQ = "other LIKE ? AND other NOT LIKE '%|%'";
                numberMatchA = "%" + shortString;
            } else {
                numberMatchQ = "other=?";
                numberMatchA = number;
            }        
            
            String dateFilter = "";
            long dateStart = 0;
            long dateEnd = 0;
            // The filter applies only when both ends are given; a single bound is ignored.
            if(startRange != null && endRange != null) {
                // The caller's Calendar objects are changed in place. Hour and minute are zeroed
                // while seconds and milliseconds are kept, and the end moves forward one day, so
                // the range covers whole days from start through end. For example, a start at
                // 14:25:10 becomes 00:00:10 that day, and an end on the same day becomes 00:00:10
                // of the next day.
                startRange.set(Calendar.HOUR_OF_DAY, 0);
                startRange.set(Calendar.MINUTE, 0);
                endRange.set(Calendar.HOUR_OF_DAY, 0);
                endRange.set(Calendar.MINUTE, 0);
                endRange.add(Calendar.DAY_OF_MONTH, 1);
                
                dateFilter = " and date >= ? and date <= ? ";
                switch(Kind.softwareKind) {
                case TEXTMESSAGE:
                    // Text dates are compared after subtracting the fixed 978307200-second offset
                    // that the txt date column carries throughout this class, while voicemail
                    // dates stay in plain epoch seconds. For example, 1,000,000,000 epoch seconds
                    // becomes 21,692,800 for txt.
                    dateStart = startRange.getTimeInMillis()/1000L - 978307200L;
                    dateEnd = endRange.getTimeInMillis()/1000L - 978307200L;
                    break;
                case VOICEMAIL:
                    dateStart = startRange.getTimeInMillis()/1000L;
                    dateEnd = endRange.getTimeInMillis()/1000L;
                    break;
                default:
                    break;
                }
                
            }
            // The count is taken up front with the same filters, so count() can report the size
            // without walking the results; it can drift if the table changes before iteration
            // finishes.
            PreparedStatement countStmt = conn.prepareStatement("SELECT count(uid) FROM " + tableName + " WHERE mid>=0 and did=? and " + numberMatchQ + dateFilter);
            countStmt.setString(1, did);
            countStmt.setString(2, numberMatchA);
            // The length test alone decides whether parameters 3 and 4 exist.
            if(dateFilter != null && dateFilter.length() > 0) {
                countStmt.setLong(3, dateStart);
                countStmt.setLong(4, dateEnd);
            }
            ResultSet countSet = countStmt.executeQuery();
            if(!countSet.next()) throw new RuntimeException("Unable to get messages count");
            final long count = countSet.getLong(1);
            countSet.close();
            countStmt.close();
            
            final String devAccounts;
            switch(Kind.softwareKind) {
            case TEXTMESSAGE:
                // Gathers the distinct account values of the matched texts. Each is split at its
                // first colon and the trimmed remainder is kept; values with no colon, nothing
                // after it, or null are dropped. The TreeSet removes duplicates and sorts, and the
                // survivors are joined with ", ", so "a: x", "b:x" and "c:w" give "w, x". With no
                // survivor, devAccounts is null.
                PreparedStatement accountStmt = conn.prepareStatement("SELECT account FROM txt WHERE mid>=0 and did=? and " + numberMatchQ + dateFilter + " GROUP BY account");
                accountStmt.setString(1, did);
                accountStmt.setString(2, numberMatchA);
                if(dateFilter != null && dateFilter.length() > 0) {
                    accountStmt.setLong(3, dateStart);
                    accountStmt.setLong(4, dateEnd);
                }
                ResultSet accounts = accountStmt.executeQuery();
                Set<String> acctSet = new TreeSet<String>();
                while(accounts.next()) {
                    String account = accounts.getString(1);
                    if(account == null) continue;
                    String[] parts = account.split(":", 2);
                    if(parts.length == 2) {
                        String s = parts[1].trim();
                        if(s.length() > 0) acctSet.add(s);
                    }
                }
                accounts.close();
                accountStmt.close();
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for(String s: acctSet) {
                    if(!first) sb.append(", ");
                    first = false;
                    sb.append(s);
                }
                if(sb.length() > 0) {
                    devAccounts = sb.toString();
                } else {
                    devAccounts = null;
                }
                
                break;
            default:
                devAccounts = null;
                break;
            }
            
            
            PreparedStatement msgStmt = null;
            switch(Kind.softwareKind) {
            case TEXTMESSAGE:
                // The sort direction is spliced in from oldFirst; messages with equal dates come
                // back in an order the query leaves open.
                msgStmt = conn.prepareStatement("SELECT uid, did, other, incoming, date, msg, preview, picture, orig_mid, chat_sender, service FROM txt WHERE mid>=0 and did=? and " + numberMatchQ + dateFilter + " ORDER BY date " + (oldFirst  ? "ASC" : "DESC")); 
                break;
            case VOICEMAIL:
                msgStmt = conn.prepareStatement("SELECT uid, did, other, date, audio, duration FROM vm where mid>=0 and did=? and " + numberMatchQ + dateFilter + " ORDER BY date " + (oldFirst  ? "ASC" : "DESC")); 
                break;
            default:
                throw new RuntimeException("unable to get messages from this type of program");
            }
            msgStmt.setString(1, did);
            msgStmt.setString(2, numberMatchA);
            if(dateFilter != null && dateFilter.length() > 0) {
                msgStmt.setLong(3, dateStart);
                msgStmt.setLong(4, dateEnd);
            }
            
            final ResultSet messages = msgStmt.executeQuery();

            // Reads lazily from the open ResultSet. hasNext advances the cursor at most once per
            // element and caches the answer, and next reuses that step or takes it itself when
            // hasNext was skipped.
            return new ResourceIterator<PDB.Message>() {
                // needsNextCall is true while the cursor still sits on an already returned row, or
                // before the first; stillMore holds the last answer from messages.next().
                private boolean needsNextCall = true;
                private boolean stillMore = true;
                
                @Override
                public String getDeviceAccounts() {
                    return devAccounts;
                }
                @Override
                public boolean hasNext() {
                    try {
                        // Repeated hasNext calls without next don't skip rows, because the flag is
                        // cleared after the first advance.
                        if(needsNextCall) {
                            stillMore = messages.next();
                            needsNextCall = false;
                        }
                        return stillMore;
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
    
                @Override
                public PDB.Message next() {
                    try {
                        // Once hasNext has reported the end, next refuses to go on. When hasNext
                        // was never called, the cursor is advanced here, and running off the end
                        // throws.
                        if(!stillMore) throw new RuntimeException("Tried to next when hasNext returned false");
                        if(needsNextCall) {
                            if(!messages.next()) throw new RuntimeException("Tried to next when there was no next");
                        } 
                        // Marks the current row as consumed so the following hasNext or next
                        // advances again.
                        needsNextCall = true;
                        switch(Kind.softwareKind) {
                        case TEXTMESSAGE:
                            PDB.Message m = new PDB.Message();
                            m.uid = messages.getLong(1);
                            m.device = String.valueOf(messages.getLong(2));
                            m.name = messages.getString(3);
                            m.incoming = messages.getBoolean(4);
                            // Only the exact value "SMS" maps to SMS; anything else, null
                            // included, is treated as iMessage.
                            String service = messages.getString(11);
                            if(service != null && service.equals("SMS")) {
                                m.service = PDB.Message.MessageService.SMS;
                            } else {
                                m.service = PDB.Message.MessageService.iMessage;
                            }
                            PDB.setDate(m, messages.getLong(5));
                            // getEmojiSafeString reads the msg column in place of a plain
                            // getString.
                            m.message = SqliteJDBC.getEmojiSafeString(messages, 6);
                            // rebase stored file paths onto the app directory
                            m.preview = messages.getString(7);
                            m.picture = messages.getString(8);
                            // The stored path is rewritten to the app directory plus its file name
                            // only when it names an existing non-directory file; otherwise the
                            // value is kept unchanged.
                            if(m.preview != null && m.preview.length() > 0) {
                                File f = new File(m.preview);
                                if(f!=null && !f.isDirectory() && f.exists()) {
                                    m.preview = PDB.getDecipherAppDir() + File.separator + f.getName();
                                }
                            }
                            if(m.picture != null && m.picture.length() > 0) {
                                File f = new File(m.picture);
                                if(f!=null && !f.isDirectory() && f.exists()) {
                                    m.picture = PDB.getDecipherAppDir() + File.separator + f.getName();
                                }
                            }
                            m.orig_mid = messages.getLong(9);
                            // chat_sender is read only for group conversations, recognized by a
                            // '|' in name, and left null otherwise.
                            m.chat_sender = (m.name != null && m.name.indexOf('|') >= 0) ? messages.getString(10) : null;
                            return m;
                        case VOICEMAIL:
                            PDBVM.VMMessage vmMessage = new PDBVM.VMMessage();
                            vmMessage.uid = messages.getLong(1);
                            vmMessage.device = String.valueOf(messages.getLong(2));
                            vmMessage.name = messages.getString(3);
                            // Voicemail dates are plain epoch seconds, so multiplying by 1000
                            // gives the milliseconds Date expects.
                            vmMessage.date = new Date(messages.getLong(4)*1000L);
                            vmMessage.setAudio(messages.getString(5));
                            vmMessage.duration = messages.getLong(6);
                            
                            return vmMessage;
                        default:
                            throw new RuntimeException("Don't know how to get message for this program.");
                        }
                    } catch (SQLException e) {
                        // The error is printed and then rethrown unchecked, so iteration stops at
                        // the failing row.
                        System.out.println(e);
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    
                }
    
                @Override
                public void remove() {
                    // Rows can't be removed through this iterator.
                    throw new UnsupportedOperationException("ah ah ah");
                }

                // Closing the connection is the only cleanup, and reaching the end in hasNext does
                // not trigger it, so callers must call close once they are done.
                @Override
                public void close() {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
    
                // Returns the total computed before iteration started, not the number of rows read
                // so far.
                @Override
                public long count() {
                    return count;
                }
            };
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
            
    }
    
    /**
     * Orders messages by time, with a tie-break for near-simultaneous ones. When two messages are
     * under an hour apart and both have non-negative orig_mid values differing by less than 5,
     * orig_mid decides; equal dates in that case compare as 0. Otherwise the dates decide, and the
     * result is negated when oldFirst is false. For example, dates ten minutes apart with orig_mid
     * 7 and 9 give diff -2, so -1, placing the first message earlier for oldFirst; dates two hours
     * apart fall back to Date.compareTo.
     */
    private Comparator<PDB.Message> makeMessageComparer(final boolean oldFirst) {
        return (new Comparator<PDB.Message>() {

            @Override
            public int compare(PDB.Message m1, PDB.Message m2) {
                int retVal = 0;
                long dateDiff = Math.abs(m1.date.getTime() - m2.date.getTime());
                if(dateDiff < 1000*60*60 && m1.orig_mid >= 0 && m2.orig_mid >= 0 && Math.abs(m1.orig_mid - m2.orig_mid) < 5) {
                    // dates are close and orig_mid is probably in use
                    if(dateDiff == 0) {
                        // identical dates count as equal
                        return 0;
                    }
                    long diff = (m1.orig_mid - m2.orig_mid);
                    retVal = (diff > 0) ? 1 : (diff < 0 ? -1 : 0);
                } else {
                    // no hope but to use the dates.....
                    retVal = m1.date.compareTo(m2.date);
                }
                return (oldFirst) ? retVal : retVal * -1;
            }
            
            // This two-argument equals is an overload that compares only the dates.
            public boolean equals(PDB.Message m1, PDB.Message m2) {
                return m1.date.equals(m2.date);
            }
            
        });
    }
    
    /**
     * Collects every message passed to processMessage into the public retVal list, in arrival
     * order.
     */
    private class MessageCollection implements PDB.I {
        public ArrayList<PDB.Message> retVal = new ArrayList<PDB.Message>();
        
        @Override
        public void processMessage(PDB.Message m) {
            retVal.add(m);
        }
    }

    /**
     * Static cache of contact images shared by all callers, keyed by did followed by the shortened
     * number. The default image is cached too, so a phonebook miss is not looked up again while
     * its entry remains.
     */
    private static HashMap<String, Image> lookupImageForContactCache = new HashMap<String, Image>();
    /**
     * Resolves a contact picture. Null numbers get the default image and group conversations get
     * the group image, with no lookup. Otherwise the number is shortened, the cache is checked,
     * and the phonebook is searched for a number ending in the short form. The first row's img
     * blob, if present, becomes a thumbnail through Util.makeContactThumb, and anything else falls
     * back to the default image.
     */
    public static Image lookupImageForContact(String did, String number, Display display) {
        if(number == null) return Util.getDefaultImage(display);
        if(Splitter.isGroupConvo(number)) {
            return Util.getGroupImage(display);
        }
        number = Util.getShortPhone(number);   
        
        final String cacheKey = did + number;
        Image cachedValue = lookupImageForContactCache.get(cacheKey);
        if(cachedValue != null) {
            return cachedValue;
        }
        
        try {
            final Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            PreparedStatement stmt = conn.prepareStatement("SELECT img FROM phonebook WHERE did=? AND number like ?");
            stmt.setString(1, did);
            stmt.setString(2, "%" + number);
            ResultSet images = stmt.executeQuery();
            Image retVal = null;
            // Only the first matching row is used; the query has no ORDER BY, so SQLite decides
            // which of several matches wins.
            if(images.next()) {
                byte[] imgBytes = images.getBytes(1);
                if(imgBytes != null) {
                    retVal = Util.makeContactThumb(imgBytes, display);
                }
            } 
            if(retVal == null) {
                retVal = Util.getDefaultImage(display);
            }
            conn.close();
            lookupImageForContactCache.put(cacheKey, retVal);
            return retVal;
        } catch(SQLException sqle) {
            sqle.printStackTrace();
            throw new RuntimeException(sqle);
        }
    }

    /**
     * Static cache of formatted contact names keyed by did, number and the withNumber flag, so the
     * same contact formatted with and without its number gets separate entries.
     */
    private static HashMap<String, String> lookupNameForContactCache = new HashMap<String,String>();
    /**
     * Turns a number into a display name, and a null number gives "unknown". A group conversation
     * is split at each '|', and each part is resolved recursively and joined with ", ". Otherwise
     * the phonebook is searched by exact number, then by a number ending in the short form, and
     * the name and organization are formatted. When neither lookup finds a row, the number itself
     * is returned and cached.
     */
    public static String lookupNameForContact(String did, String number, boolean withNumber) {
        if(number == null) return "unknown";
        
        if(Splitter.isGroupConvo(number)) {
            StringTokenizer st = new StringTokenizer(number, "|", false);
            StringBuilder nameBuilder = new StringBuilder();
            String delim = ", ";
            while(st.hasMoreTokens()) {
                String oneNumber =  st.nextToken();
                String name = lookupNameForContact(did, oneNumber, withNumber);
                nameBuilder.append(name);
                nameBuilder.append(delim);
            }
            // Drops the trailing ", " left by the loop, so two parts resolving to A and B give "A,
            // B". The joined group string itself is not cached, only its parts.
            if(nameBuilder.length() > delim.length()) {
                nameBuilder.delete(nameBuilder.length() - delim.length(), nameBuilder.length());
            }
            return nameBuilder.toString();
        }
        
        try {            
            String cacheKey = did + number + withNumber;
            String cachedValue = lookupNameForContactCache.get(cacheKey);
            if(cachedValue != null) {
                return cachedValue;
            }
            
            String name;
            String org;
            final Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            PreparedStatement stmt = conn.prepareStatement("SELECT name, organization FROM phonebook WHERE did=? AND number=?");
            stmt.setString(1, did);
            stmt.setString(2, number);
            ResultSet contacts = stmt.executeQuery();
            // The empty branch means the exact match succeeded, and the cursor already sits on
            // that row for the reads below.
            if(contacts.next()) {
            } else {
                String shortString = Util.getShortPhone(number);
                // The suffix lookup runs only when shortening changed the number; otherwise the
                // exhausted exact-match result is asked again below.
                if(!shortString.equals(number)) {
                    stmt = conn.prepareStatement("SELECT name, organization FROM phonebook WHERE did=? AND number like ?");
                    stmt.setString(1, did);
                    stmt.setString(2, "%" + shortString);
                    contacts = stmt.executeQuery();
                }
                // With no match either way, the raw number is cached and returned, so later calls
                // skip the database.
                if(contacts.next()) {
                } else {
                    conn.close();
                    lookupNameForContactCache.put(cacheKey, number);
                    return number;
                }
            }
            name = contacts.getString(1);
            org = contacts.getString(2);
            conn.close();
            // Blank or whitespace-only name and organization are treated as missing.
            if(name != null) {
                name = name.trim();
                if(name.length() == 0) {
                    name = null;
                }
            }
            if(org != null) {
                org = org.trim();
                if(org.length() == 0) {
                    org = null;
                }
            }
            
            // Name and org give "N [O]", name alone gives "N", org alone gives "O", and neither
            // gives the number. withNumber appends " (number)" only when something other than the
            // number was shown, so a bare number is not printed twice. With name N, org O and
            // number 123 the result is "N [O] (123)".
            StringBuilder retVal = new StringBuilder();
            boolean notNumber;
            if(name != null) {
                notNumber = true;
                if(org != null) {
                    retVal.append(name);
                    retVal.append(" [");
                    retVal.append(org);
                    retVal.append("]");
                } else {
                    retVal.append(name);
                }
            } else if(org != null) {
                notNumber = true;
                retVal.append(org);
            } else {
                notNumber = false;
                retVal.append(number);
            }
            if(withNumber && notNumber) {
                retVal.append(" (");
                retVal.append(number);
                retVal.append(")");
            }

            String fin = retVal.toString();
            lookupNameForContactCache.put(cacheKey, fin);
            return fin;
        } catch(SQLException sqle) {
            sqle.printStackTrace();
            throw new RuntimeException(sqle);
        }
    }
    
    /**
     * Path of the separate motion database that integrateMotionDB fills and generationMotionPage
     * reads.
     */
    public static String motionDB = PDB.decipherAppDir + File.separator + "motion.sqlite";
    
    /**
     * Bit masks tested against the flags column of motion_activity: AUTO drives the start and stop
     * of a trip, and STATIONARY drives pauses.
     */
    private static final int AUTO = 0x8;
    private static final int STATIONARY = 0x1;
    
    /**
     * Merges another motion database into motionDB. The table is created if needed, the file is
     * attached under the schema name phone, and its rows are copied with INSERT OR IGNORE. The
     * UNIQUE (date, flags) constraint makes rows already present be skipped, so importing the same
     * file twice adds nothing.
     */
    public static void integrateMotionDB(File newMotionDB) {
        try {
            Connection conn = SqliteJDBC.connectToDB(motionDB);
            PreparedStatement create = conn.prepareStatement("CREATE TABLE IF NOT EXISTS motion_activity (" + 
                    "    date integer," + 
                    "    flags integer," + 
                    "    confidence integer," + 
                    "    UNIQUE (date, flags))");
            create.execute();
            create.close();
            
            // The attached path is passed as a bound parameter rather than spliced into the SQL
            // text.
            PreparedStatement importStmt = conn.prepareStatement("ATTACH DATABASE ? AS phone");
            importStmt.setString(1, newMotionDB.getAbsolutePath());
            importStmt.execute();
            importStmt.close();
            importStmt = conn.prepareStatement("INSERT OR IGNORE INTO motion_activity (date, flags, confidence) SELECT date, flags, confidence FROM phone.motion_activity"); 
            importStmt.execute();
            importStmt.close();
                    
            conn.close();
        } catch(Exception e) {
           throw new RuntimeException(e);
        }
    }
    
    /**
     * Prints an HTML fragment to standard output describing driving trips and the texts sent
     * during them. Motion rows between start and end, given in the raw units of their date column,
     * are walked in date order through two states: idle until a row has the AUTO bit, then driving
     * until a row lacks it. Each trip opens a list and notes pauses and resumes. On stopping, it
     * lists the outgoing texts (incoming=0) dated from the trip's first row to the stopping row.
     */
    public static void generationMotionPage(String did, long start, long end) {
        Connection conn = null, smsConn = null;
        try {
            conn = SqliteJDBC.connectToDB(motionDB);
            smsConn = SqliteJDBC.connectToDB(getDatabaseFile());
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            
            // Prepared once and rebound for each finished trip.
            PreparedStatement getTexts = smsConn.prepareStatement("SELECT other, msg, date FROM txt WHERE did=? AND date >= ? and date <= ? AND incoming=0 ORDER BY date");
            PreparedStatement getAutos = conn.prepareStatement("SELECT date, flags FROM motion_activity WHERE date <= ? AND date >= ? ORDER BY DATE ASC");
            getAutos.setLong(1, end);
            getAutos.setLong(2, start);
            ResultSet rs = getAutos.executeQuery();
            long startedDrivingApple = 0;
            long startedDriving = 0;
            boolean stationary = false;
            while(rs.next()) {
                long flags = rs.getLong(2);
                // Raw motion dates become epoch milliseconds by adding back the 978307200-second
                // offset and scaling, so 21,692,800 gives (21,692,800 + 978,307,200) × 1000 =
                // 1,000,000,000,000 ms. The raw value is kept in startedDrivingApple because the
                // txt query compares dates in that same raw unit.
                long date = (rs.getLong(1)+978307200L)*1000;
                
                // A startedDriving of 0 means idle. Only a row with the AUTO bit starts a trip,
                // and its STATIONARY bit decides whether the start is already marked stationary.
                if(startedDriving == 0) {
                    //not driving until this is automotive
                    if((flags & AUTO) != 0) {
                        stationary = (flags & STATIONARY) != 0;
                        startedDriving = date;
                        startedDrivingApple = rs.getLong(1);
                        System.out.println("<ul class=\"list-group\">");
                        System.out.println("\t<li class=\"list-group-item\">Started Driving " + formatter.format(new Date(date)) + (stationary ? " Stationary ": "") + "</li>");
                    }
                } else {
                    //driving. handle stationary
                    if((flags & STATIONARY) != 0) {
                        // While driving, every row with STATIONARY prints a pause, even repeated
                        // ones; a later row without it prints a resume only after a pause.
                        stationary = true;
                        System.out.println("\t<li class=\"list-group-item\">Pause Driving " + formatter.format(new Date(date)) + "</li>");
                    } else if(stationary) {
                        stationary = false;
                        System.out.println("\t<li class=\"list-group-item\">Resume Driving " + formatter.format(new Date(date)) + "</li>");
                    }
                    
                    //and we've stopped driving. time to print out the rash of messages
                    if((flags & AUTO) == 0) {
                        // A row lacking AUTO ends the trip even if it also carries STATIONARY, in
                        // which case a pause line comes just before the stop. Both text-date
                        // bounds are inclusive.
                        System.out.println("\t<li class=\"list-group-item\">Stopped Driving " + formatter.format(new Date(date)) + "</li>");
                        getTexts.setString(1, did);
                        getTexts.setLong(2, startedDrivingApple);
                        getTexts.setLong(3, rs.getLong(1));
                        ResultSet texts = getTexts.executeQuery();
                        while(texts.next()) {
                            String message = SqliteJDBC.getEmojiSafeString(texts, 2);
                            String recipient = lookupNameForContact(did, texts.getString(1), false);
                            long msgdate = (texts.getLong(3)+978307200L)*1000;
                            System.out.println("\t<li class=\"list-group-item list-group-item-danger\">Message sent to :" + recipient + " at " + formatter.format(new Date(msgdate)) + "<br/><br/>" + message + "</li>");
                        }
                        System.out.println("</ul>");
                        // Resetting to 0 returns to idle, so the next AUTO row opens a new list.
                        startedDriving = 0;
                    }
                }
            }     
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Errors while closing are swallowed so they can't replace an exception already thrown
            // from the try.
            try {
                if(conn != null) conn.close(); // its statements with it
                if(smsConn != null) smsConn.close();
            } catch(SQLException e) {}
        }
    }

    
    /**
     * Creates preview thumbnails fitting within 100 by 100 for one conversation's pictures that
     * have none yet, on the text-message store only. The number is matched exactly or by suffix,
     * as in getMsgItrForRecipientAndDevice. The matching rows are counted to size the progress
     * bar, then each picture is scaled by Thumbnailator into a new unique file whose path is
     * written to that row's preview column.
     */
    public static void generateThumbsForRecipientAndDevice(final String number, final String did, final ProgressBar pb) {
        System.out.println("WERE DOING THUMBS");
        try {
            switch(Kind.softwareKind) {
                case TEXTMESSAGE:
                    break;
                default:
                    System.out.println("No thumbs in not DTM");
                    return;
            }
            
            final Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            String numberMatchQ = null;
            String numberMatchA = null;
            String shortString = Util.getShortPhone(number);
            if(shortString != null && !shortString.equals(number)) {
                numberMatchQ = "other LIKE ? AND other NOT LIKE '%|%'";
                numberMatchA = "%" + shortString;
            } else {
                numberMatchQ = "other=?";
                numberMatchA = number;
            }        
            final PreparedStatement updatePreview = conn.prepareStatement("UPDATE txt SET preview=? WHERE uid=?");
            PreparedStatement countStmt = conn.prepareStatement("SELECT count(*) FROM txt WHERE mid>=0 and did=? and " + numberMatchQ + " and picture IS NOT NULL and (preview IS NULL OR preview=='')");
            countStmt.setString(1, did);
            countStmt.setString(2, numberMatchA);
            ResultSet countSet = countStmt.executeQuery();
            if(!countSet.next()) throw new RuntimeException("Unable to get messages count");
            final int count = countSet.getInt(1);
            countSet.close();
            countStmt.close();
            
            // The bar's maximum is the count of rows still lacking a preview, so it matches the
            // loop below as long as the table doesn't change in between.
            Splitter.setProgressBarMax(pb, count);
            
            PreparedStatement msgStmt;
            msgStmt = conn.prepareStatement("SELECT uid, picture FROM txt WHERE mid>=0 and did=? and " + numberMatchQ + " and picture IS NOT NULL and (preview IS NULL OR preview=='')");
            msgStmt.setString(1, did);
            msgStmt.setString(2, numberMatchA);
            final ResultSet messages = msgStmt.executeQuery();
            
            int pbCount = 0;
            while(messages.next()) {
                try {
                    Splitter.updateProgressBar(pb, pbCount++);
                    final String picPath = messages.getString(2);
                    long uid = messages.getLong(1);
                    System.out.println("original is: " + picPath);
                    final String thumbPath = PDB.uniqueDecipherFile("zdmthumb", "jpg");
                    final File f = new File(thumbPath);
                    // syncExec runs the scaling on the display's UI thread and blocks until it
                    // finishes, so the file check below sees the result. Thumbnailator exceptions
                    // are swallowed, and an OutOfMemoryError deletes any partial file, so a
                    // failure only shows up as a missing or empty output.
                    pb.getDisplay().syncExec(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thumbnails.of(new File(picPath))
                                    .size(100, 100)
                                    .toFile(f);
                                } catch(Exception e) {}
                                catch(OutOfMemoryError oom) {
                                    System.out.println("****OOOM on image " + picPath);
                                    
                                    if(f.exists()) {
                                        f.delete();
                                    }
                                }
                            }
                        });
                    
                    // A missing or empty thumbnail is deleted and the row's preview stays unset,
                    // so a later run picks the picture up again; only a non-empty file gets
                    // recorded.
                    if(!f.exists() || f.length() <= 0) {
                        System.out.println("This was a failure: " + picPath);
                        f.delete();
                    } else {
                        updatePreview.setString(1, thumbPath);
                        updatePreview.setLong(2, uid);
                        updatePreview.executeUpdate();
                    }
                } catch(Exception e) {
                    // Per-row failures are printed, and the loop moves on to the next picture.
                    e.printStackTrace();
                }
            }
            
            messages.close();
            msgStmt.close();
            updatePreview.close();
            
            conn.close();
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Decodes only every n-th row and column of image 0, with n from
     * scaleSubsamplingMaintainAspectRatio for a target of x by y, so large images are read at
     * reduced size. It prefers the first reader that isn't ignoring metadata; if none qualifies,
     * the loop leaves the last reader found, and only an empty reader list throws. The listener is
     * attached for this read, and all of the reader's progress listeners are removed afterwards.
     */
    public
    static
    BufferedImage
    subsampleImage (ImageInputStream inputStream,
                    final int x, final int y, final IIOReadProgressListener progressListener) throws IOException {
        BufferedImage resampledImage = null;
        Iterator<ImageReader> readers =
        ImageIO.getImageReaders(inputStream);
        ImageReader reader = null;
        while (readers.hasNext()) {
            reader = readers.next();
            if (reader.isIgnoringMetadata() == false) {
                break;
            }
        }
        if (reader == null) {
            throw new IOException("No reader available for supplied image stream.");
        }
        ImageReadParam imageReaderParams = reader.getDefaultReadParam ();
        reader.setInput (inputStream);
        Dimension d1 = new Dimension (reader.getWidth (0), reader.getHeight (0));
        Dimension d2 = new Dimension (x, y);
        int subsampling = (int) scaleSubsamplingMaintainAspectRatio(d1, d2);
        imageReaderParams.setSourceSubsampling (subsampling, subsampling, 0, 0);
        reader.addIIOReadProgressListener (progressListener);
        resampledImage = reader.read (0, imageReaderParams);
        reader.removeAllIIOReadProgressListeners();
        return resampledImage;
    }
    /**
     * Returns the rounded ratio of source to target along the first axis that is too large,
     * checking width before height, or 1 if the source fits. For 4000×3000 into 100×100, the width
     * gives round(40.0) = 40. For 90×350, the width fits and the height gives round(3.5) = 4.
     * Because only one axis is used, the other may still exceed its target.
     */
    public
    static
    long
    scaleSubsamplingMaintainAspectRatio (Dimension d1, Dimension d2) {
        long subsampling = 1;
        if (d1.getWidth() > d2.getWidth()) {
            subsampling  = Math.round (d1.getWidth()  / d2.getWidth());
        } else
        if (d1.getHeight() > d2.getHeight()) {
            subsampling  = Math.round (d1.getHeight() / d2.getHeight());
        }
        return subsampling;
    }
    
    /**
     * Pairs a message with a party name; getPhotoSearch leaves partyName null.
     */
    public static class SearchResult {
        public SearchResult(PDB.Message pM, String pPartyName) {
            m = pM;
            partyName = pPartyName;
        }
        
        public PDB.Message m;
        public String partyName;
    }
    
    /**
     * Lists picture messages for one device, newest first with orig_mid breaking ties, starting at
     * the beginning of startRange's day and spanning 2,678,400 seconds after it. The caller's
     * Calendar is changed in place, with hour and minute zeroed. Dates carry the same offset as
     * the txt date column, and preview and picture paths are rebased onto the app directory as in
     * the message iterator. Only the text-message store is supported, and a null did fails at
     * once.
     */
    public static ArrayList<SearchResult> getPhotoSearch(final String did, Calendar startRange) {
        if(did == null) throw new RuntimeException("PhotoSearch with null device selection");
        ArrayList<SearchResult> retVal = new ArrayList<SearchResult>();
        try {
            startRange.set(Calendar.HOUR_OF_DAY, 0);
            startRange.set(Calendar.MINUTE, 0);
            long dateStart = 0;
            
            PreparedStatement msgStmt = null;
            switch(Kind.softwareKind) {
            case TEXTMESSAGE:
                dateStart = startRange.getTimeInMillis()/1000L - 978307200L;
                Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
                msgStmt = conn.prepareStatement("SELECT uid, did, incoming, other, preview, picture, date FROM txt WHERE mid>=0 and did=? and date >= ? AND date <= ? AND picture is not null ORDER BY date DESC, orig_mid DESC"); 
                msgStmt.setString(1, did);
                msgStmt.setLong(2, dateStart);
                msgStmt.setLong(3, dateStart + 2678400L); //31 days in seconds 
                ResultSet messages = msgStmt.executeQuery();
                while(messages.next()) {
                    PDB.Message m = new PDB.Message();
                    SearchResult sr = new SearchResult(m, null);
                    m.uid = messages.getLong(1);
                    m.device = String.valueOf(messages.getLong(2));
                    m.name = messages.getString(4);
                    m.incoming = messages.getBoolean(3);
                    PDB.setDate(m, messages.getLong(7));
                    m.preview = messages.getString(5);
                    m.picture = messages.getString(6);
                    
                    if(m.preview != null && m.preview.length() > 0) {
                        File f = new File(m.preview);
                        if(f!=null && !f.isDirectory() && f.exists()) {
                            m.preview = PDB.getDecipherAppDir() + File.separator + f.getName();
                        }
                    }
                    if(m.picture != null && m.picture.length() > 0) {
                        File f = new File(m.picture);
                        if(f!=null && !f.isDirectory() && f.exists()) {
                            m.picture = PDB.getDecipherAppDir() + File.separator + f.getName();
                        }
                    }
                    retVal.add(sr);
                }
                messages.close();
                msgStmt.close();
                conn.close();
                break;
            default:
                throw new RuntimeException("Not a query for other apps");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return retVal;
    }
    
    /**
     * Iterator over query results that also owns the underlying connection. close releases it,
     * count gives the total computed before iteration, and getDeviceAccounts returns the account
     * summary or null.
     */
    public static interface ResourceIterator<T> extends Iterator<T> {
        void close();
        long count();
        String getDeviceAccounts();
    }

}
