/*
 * Reads and writes a binary manifest of backup entries. parseMBDB loads Manifest.mbdb into a byte
 * array and walks it from an offset. readDBRecord decodes one Record at a time using big-endian
 * readers and 16-bit length-prefixed strings, and reports how many bytes the record used so the
 * walk can advance. writeDB writes a record list back after a six-byte header, in the same field
 * order. Lookup and editing helpers find records by null-aware domain and path, insert missing
 * domain and parent-directory records with fresh identifiers drawn from a shared set, and detect
 * duplicates. SCAN_NULL_BYTES and Record's single SHA-1 digest are static state shared by every
 * call.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class MBDB {
	/**
	 * Read only by isKnownSpuriousSystemFile; when set, several extra domain and path combinations
	 * are also treated as spurious there.
	 */
	public static boolean iOSBetaStepDown = false;
    private static final boolean PARSE_DEBUG = false;
    private static final boolean MBDB_CONTENTS_DEBUG = false;
    /**
     * Overwritten by every call to the four-argument parseMBDB and read inside readDBRecord, so
     * the value always belongs to the most recent parse call.
     */
    private static boolean SCAN_NULL_BYTES = false;
    /**
     * Default for recoverAfterErrors when the three-argument overload is used, including the
     * recursive call made during recovery.
     */
    private static boolean TRY_TO_PICKUP = false;
    /**
     * Two passes: the first parse does not skip null padding, and a null result triggers a second
     * parse that does. The result is still null when the manifest is missing or unreadable, or
     * when both passes hit an out-of-range read with nothing usable.
     */
    public static ArrayList<Record> parseMBDB(File backupDir)
    {
        ArrayList<Record> retVal = parseMBDB(backupDir, false);
        if (retVal == null)
        	retVal = parseMBDB(backupDir, true);
        return retVal;
    }
    /**
     * No null skipping and no recovery, starting at offset 6, which is just past the six-byte
     * header that writeDB emits.
     */
    public static ArrayList<Record> parseMBDBStrict(File backupDir)
    {
    	return parseMBDB(backupDir, false, 6, false);
    }
    public static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull)
    {
    	// Six is the header length written by writeDB, so the first record starts here.
    	int dbOffset = 6;
    	return parseMBDB(backupDir, scanNull, dbOffset);
    }
    public static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull, int dbOffset)
    {
    	return parseMBDB(backupDir, scanNull, dbOffset, TRY_TO_PICKUP);
    }
    /**
     * Returns null when the manifest is absent, when its bytes are null, or when reading runs past
     * the end of the array and neither recovery nor the scanNull check produces a result. Any
     * other exception is wrapped in a RuntimeException that names backupDir.
     */
    public static ArrayList<Record> parseMBDB(File backupDir, boolean scanNull, int dbOffset, boolean recoverAfterErrors)
    {
    	SCAN_NULL_BYTES = scanNull;
        ArrayList<Record> retVal = new ArrayList<Record>();
        try
        {
            File mfile = new File(backupDir, "Manifest.mbdb");
            if (!mfile.exists())
                return null;
            byte[] fileContents = BackupLoader.getBytes(mfile.getAbsolutePath());
            if (fileContents == null)
            	return null;
            try
            {
                // Each record reports its own size, so the offset lands exactly on the next record
                // start. A clean stop happens when the offset reaches the array end.
                while (dbOffset < fileContents.length)
                {
                    Record record = readDBRecord(fileContents, dbOffset);
                    // Parsing ends quietly with the records read so far. A null record means
                    // trailing null padding. readu64 never yields a negative BigInteger, but
                    // longValue() is negative when the top bit is set: a length of
                    // 0x8000000000000000 stops the parse here.
                    if (record == null || record.length.longValue() < 0 || record.originalOffsetSize < 0)
                    	return retVal;
                    dbOffset += record.originalOffsetSize;
                    retVal.add(record);
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            	e.printStackTrace();
            	if (recoverAfterErrors)
            	{
	            	// Searches for the ASCII bytes of the domain string from the failing record's
	            	// offset. Subtracting 2 steps back over that string's 16-bit length prefix, so
	            	// the recursive parse starts on a record boundary. Records already parsed are
	            	// kept and the recovered ones are appended.
	            	int cameraIndex = indexOf(fileContents, "CameraRollDomain".getBytes(), dbOffset);
	            	if (cameraIndex >= 0)
	            	{
	            		// The recursive call goes through the three-argument overload, so it uses
	            		// TRY_TO_PICKUP and does not recover again.
	            		ArrayList<Record> newRecords = parseMBDB(backupDir, scanNull, cameraIndex-2);
	            		if (newRecords != null)
	            			retVal.addAll(newRecords);
	            		return retVal;
	            	}
	            	System.out.println("no camera roll found");
            	}
            	// With null scanning on, a partial list is accepted only if its first record has a
            	// non-empty path or domain. Otherwise null is returned so the caller treats the
            	// parse as failed.
            	if (scanNull)
            	{
            		if (retVal.size() > 0)
            		{
            			Record r = retVal.get(0);
            			if (r.path != null && r.path.length() != 0)
            				return retVal;
            			if (r.domain != null && r.domain.length() != 0)
            				return retVal;
            		}
            	}
            	return null;
            }
        }
        catch (Exception e) { throw new RuntimeException("mbdb at loc: " + backupDir, e); }
        return retVal;
    }
    /**
     * Reads a text listing in which a line "Domain: X" is followed by a line "path: Y, sha:...".
     * It prints "Keep" for each entry that isDeletableSettingsFile rejects. For example, "path:
     * Library/SMS/sms.db, sha:..." yields the path "Library/SMS/sms.db". A missing second line or
     * a missing ", sha:" marker throws, and the exception is rethrown wrapped in a
     * RuntimeException.
     */
    public static void parseDebugFileList(File list)
    {
    	try {
			FileReader fr = new FileReader(list);
	    	BufferedReader br = org.apache.commons.io.IOUtils.toBufferedReader(fr);
	    	while(true) {
	    		String line = br.readLine();
	    		if (line == null) break;
	    		if (line.startsWith("Domain: ")) {
	    			String line2 = br.readLine();
	    			String domain = line.substring("Domain: ".length());
	    			int sha = line2.indexOf(", sha:");
	    			String path = line2.substring("path: ".length(), sha);
	    			Record r = new Record();
	    			r.domain = domain;
	    			r.path = path;
	    			// A length of one makes isBackedUpFile true, so isDeletableSettingsFile goes
	    			// on to its domain and path rules instead of returning false early.
	    			r.length = BigInteger.ONE;
	    			if (!r.isDeletableSettingsFile()) System.out.println("Keep: " + domain + "  " + path);
	    		}
	    	}
    	} catch(Throwable t) {
    		throw new RuntimeException(t);
    	}
    }
    /**
     * Converts 20 bytes starting at offset into 40 lowercase hex characters, high nibble first;
     * the byte 0xA5 becomes "a5".
     */
    private static String hexcpy(byte[]p, int offset)
    {
            char[]arr = new char[40];
            for(int i=0;i<20;i++) {
                    // b is sign-extended, but both nibbles are masked to the range 0..15. The byte
                    // -1 becomes 0xFFFFFFFF, and (b >> 4) & 0xF is 15.
                    int b = p[i+offset];
                    arr[i<<1] = toHex((b >> 4)&0xF);
                    arr[(i<<1) + 1] = toHex(b&0xF);
            }
            return new String(arr);
    }
    /**
     * Values 0..9 map to digits and 10..15 map to 'a'..'f'; other values are not expected.
     */
    private static char toHex(int i)
    {
            if (i<10) return (char)('0' + i);
            return (char)('a' + i - 10);
    }
    /**
     * Decodes a 16-bit big-endian length prefix followed by that many bytes. 0xFFFF means null and
     * 0 means an empty array. Fewer than two remaining bytes also gives null, which binStrOffset
     * then treats as a 2-byte null marker. A length that runs past the array throws
     * ArrayIndexOutOfBoundsException, which parseMBDB catches.
     */
    private static byte[] readBinStr(byte[] dat, int ptrOffset)
    {
            if (dat.length - ptrOffset < 2) return null;
            int sz = readu16(dat, ptrOffset);
            ptrOffset += 2;
            if (sz == 0) return new byte[0];
            if (sz == 0xFFFF) return null;
            byte[] bytes = new byte[sz];
            for(int i=0;i<sz;i++)
            {
                    bytes[i] = dat[ptrOffset + i];
            }
            return bytes;
    }
    private static void printBinStr(byte[]binStr, String name)
    {
            try{
            if (binStr == null) {
                    System.out.println(name + " is null");
            } else {
                    System.out.println(name + ": " + new String(binStr, "utf-8"));
            }
            }catch(Exception e){}
    }
    /**
     * Bytes consumed by one string: the 2-byte prefix plus its content. A 10-byte domain such as
     * "HomeDomain" uses 12 bytes, and null uses only the 2-byte marker.
     */
    private static long binStrOffset(byte[] binStr)
    {
            if (binStr == null) return 2;
            return 2+binStr.length;
    }
    /**
     * Masking yields 0..255 instead of a negative byte value.
     */
    public static short readu8(byte[] dat, int dbOffset)
    {
            return (short)(dat[dbOffset] & 0xFF);
    }
    /**
     * Big-endian: the bytes 0x01, 0x02 give 258. The char cast keeps the result within 0..65535.
     */
    public static int readu16(byte[] buf, int index)
    {
        int firstByte = (0xFF & ((int)buf[index]));
        int secondByte = (0xFF & ((int)buf[index+1]));
        int anUnsignedShort = (char)((firstByte << 8 | secondByte));
        return anUnsignedShort;
    }
    /**
     * The int shift goes negative when the first byte is 0x80 or more, and the long mask restores
     * the unsigned value. FF FF FF FF gives 4294967295.
     */
    public static long readu32(byte[] buf, int index)
    {
        int firstByte = (0xFF & ((int)buf[index]));
        int secondByte = (0xFF & ((int)buf[index+1]));
        int thirdByte = (0xFF & ((int)buf[index+2]));
        int fourthByte = (0xFF & ((int)buf[index+3]));
        long anUnsignedInt = ((firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte)) & 0xFFFFFFFFL;
        return anUnsignedInt;
    }
    /**
     * Prepending a zero byte makes BigInteger read the eight big-endian bytes as unsigned, so the
     * result is in 0..2^64-1.
     */
    public static java.math.BigInteger readu64(byte[] buf, int index)
    {
        return new BigInteger(new byte[]{0, buf[0 + index], buf[1 + index], buf[2 + index], buf[3 + index], buf[4 + index], buf[5+ index], buf[6 + index], buf[7 + index]});
    }
    /**
     * Decodes one record at dbOffset. The reported size includes any null padding skipped before
     * the record, because it is measured from the original offset.
     */
    private static Record readDBRecord(byte[] dat, int dbOffset)
    {
        int originalOffset = dbOffset;
        // Skipping is tried only when more than ten bytes remain and the next ten bytes are all
        // zero.
        if (SCAN_NULL_BYTES && dbOffset + 10 < dat.length)
        {
        	// move past null bytes
        	boolean skipNulls = true;
        	for(int i=0;i<10;i++)
        	{
        		if (dat[originalOffset + i] != 0)
        		{
        			skipNulls = false;
        			break;
        		}
        	}
        	if (skipNulls)
        	{
        		// Moves dbOffset to the last zero before the first non-zero byte, because the high
        		// byte of the domain's length prefix is itself zero for short domains. Twelve
        		// zeros followed by 0x0A leave dbOffset on the twelfth zero, and readu16 then
        		// reads 0x000A, a length of 10.
        		for(int i=0;dbOffset+i+1<dat.length;i++)
        		{
        			if (dat[dbOffset + i + 1] != 0)
        			{
        				dbOffset += i;
        				break;
        			}
        		}
        		if (dbOffset == originalOffset) return null; // the null padding runs to the end: no more records
        	}
        }
        // Five length-prefixed strings in fixed order; each advance uses binStrOffset so null
        // markers still consume their two bytes.
        byte[] domain = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(domain);
        byte[] path = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(path);
        byte[] linkTarget = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(linkTarget);
        byte[] dataHash = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(dataHash);
        byte[] unknown1 = readBinStr(dat, dbOffset);
        dbOffset += binStrOffset(unknown1);
        // The fixed-width block that follows is always 40 bytes: 2 for mode, seven 4-byte values,
        // 8 for length, then one byte each for flags and the property count.
        int mode = readu16(dat, dbOffset); dbOffset += 2;  // 16 bit
        long unknown2 = readu32(dat, dbOffset); dbOffset += 4;
        long unknown3 = readu32(dat, dbOffset); dbOffset += 4;
        long user = readu32(dat, dbOffset); dbOffset += 4;          // UID
        long group = readu32(dat, dbOffset); dbOffset += 4;         // GID
        long time1 = readu32(dat, dbOffset); dbOffset += 4;
        long time2 = readu32(dat, dbOffset); dbOffset += 4;
        long time3 = readu32(dat, dbOffset); dbOffset += 4;
        BigInteger length = readu64(dat, dbOffset); dbOffset += 8; // 64 bit
        short flags = readu8(dat, dbOffset); dbOffset += 1;
        // A single byte, so a record carries at most 255 property pairs.
        short numProps = readu8(dat, dbOffset);
        dbOffset += 1;
        ArrayList<byte[][]> props = new ArrayList<byte[][]>(numProps);
        // Each property is a name and value pair of length-prefixed strings, stored as a
        // two-element array; either element may be null.
        for(int i=0;i<numProps;i++)
        {
            byte[] name = readBinStr(dat, dbOffset);
            dbOffset += binStrOffset(name);
            byte[] value = readBinStr(dat, dbOffset);
            dbOffset += binStrOffset(value);
            props.add(new byte[][]{name, value});
        }
        Record retVal = new Record(domain, path, linkTarget, dataHash, unknown1, mode, unknown2, unknown3, user, group, time1, time2, time3, length, flags, props, (dbOffset - originalOffset));
        return retVal;
    }
    /**
     * Linear search that returns the first record whose path and domain both match under
     * null-aware equality. A null list yields null.
     */
    public static Record findRecord(String domain, String path, ArrayList<Record> mbdbRecords)
    {
    	if (mbdbRecords == null) return null;
    	for(Record record : mbdbRecords)
    	{
    		if (equalOrBothNull(path, record.path) && equalOrBothNull(domain, record.domain))
    		{
    			return record;
    		}
    	}
    	return null;
    }
    /**
     * Same match as findRecordIndex with arguments in a different order. The bounds check covers
     * the -1 "not found" result.
     */
    public static Record findRecord(ArrayList<Record> mbdb, String domain, String path)
    {
    	int idx = findRecordIndex(mbdb, domain, path);
    	if (idx < 0 || idx >= mbdb.size()) return null;
    	return mbdb.get(idx);
    }
    public static int findRecordIndex(ArrayList<Record> mbdb, String domain, String path)
    {
    	return findRecordIndexStartingAt(mbdb, domain, path, 0);
    }
    /**
     * The six clauses amount to null-aware equality for domain and for path: the first two require
     * both values to be null or both non-null, and the third compares them. Returns the first
     * matching index at or after startingAt, or -1; a null list also gives -1.
     */
    public static int findRecordIndexStartingAt(ArrayList<Record> mbdb, String domain, String path, int startingAt)
    {
    	if (mbdb == null) return -1;
    	int len = mbdb.size();
    	for(int i=startingAt;i<len;i++)
    	{
    		Record r = mbdb.get(i);
    		if ((domain != null || r.domain == null) && (domain == null || r.domain != null) && (domain == null || domain.equals(r.domain)) &&
    			(path != null || r.path == null) && (path == null || r.path != null) && (path == null || path.equals(r.path)))
    		{
    			return i;
    		}
    	}
    	return -1;
    }
    /**
     * Returns the index of the first record in the same domain whose path starts with the given
     * path, or the list size when none does, so inserting at the result then appends.
     * addFakeRecord uses this to place a new parent directory before its first existing
     * descendant. A null list returns 0.
     */
    public static int findFirstRecordPrefix(ArrayList<Record> mbdb, String domain, String path)
    {
    	if (mbdb == null) return 0;
    	int retVal = 0;
    	int len = mbdb.size();
    	for(retVal = 0;retVal < len;retVal++)
    	{
    		Record r = mbdb.get(retVal);
    		if (equalOrBothNull(domain, r.domain))
    		{
    			if (path == null && r.path != null) return retVal;
    			// When a path is given, records whose own path is null are passed over.
    			if ((path == null || r.path != null) && r.path.startsWith(path)) return retVal;
    		}
    	}
    	return retVal;
    }
    /**
     * Maps a domain and path to a display category, checked in order. Null domain gives
     * "NullDomain" and a null path returns the domain unchanged. "AppDomain-xyz" gives "Documents
     * for xyz". MediaDomain paths outside the two listed prefixes fall through to the plain domain
     * name.
     */
    public static String getBreakoutDomain(String domain, String path)
    {
    	if (domain == null) return "NullDomain";
    	if (path == null) return domain;
    	if (domain.equals("MediaDomain"))
    	{
    		if (path.startsWith("Library/SMS"))
    			return "Text/iMessages and attachments";
    		if (path.startsWith("Media/Recordings"))
    			return "Voice Recordings";
    	}
    	if (domain.startsWith("AppDomain-"))
    		return "Documents for " + domain.substring("AppDomain-".length());
    	if (domain.equals("CameraRollDomain"))
    	{
    		if (path != null && (path.startsWith("Media/DCIM") || path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM")))
    			return "Camera Photos";
    		if (path != null && path.startsWith("Media/PhotoData/Thumbnails"))
    			return "Photo Album Thumbnails";
    		return "Photo Album Data";
    	}
    	return domain;
    }
    /**
     * One manifest entry. Its public fields follow the byte order that readDBRecord reads and
     * writeDB writes.
     */
    public static class Record
    {
        public String domain;
        public String path;
        public byte[] linkTarget;
        public byte[] dataHash;
        public byte[] unknown1;
        public int mode;
        public long unknown2;
        public long unknown3;
        public long user;
        public long group;
        public long time1;
        public long time2;
        public long time3;
        /**
         * Unsigned 64-bit size. Zero or null makes isDirectory and isDirectoryOrEmpty true.
         */
        public BigInteger length;
        public short flags;
        public ArrayList<byte[][]> props;
        /**
         * Bytes the record occupied when parsed, including skipped padding; it stays 0 for records
         * built by the other constructors.
         */
        public int originalOffsetSize;
        /**
         * Cache for getRealFileSize; -1 means not yet measured.
         */
        private long realFileSize = -1;
        public ArrayList<Pair<Record, String>> dbb_children;
        /**
         * Set to true by the two-argument and three-argument constructors, and false for parsed
         * records.
         */
        public boolean isInsertedRecord = false;
        /**
         * Leaves every field at its default, with null strings and a null length; callers such as
         * parseDebugFileList fill in what they need.
         */
        public Record()
        {
        	
        }
        /**
         * Builds a new file entry with fixed defaults and the current time in whole seconds in all
         * three time fields. unknown1 is an empty array, so hasEncryptionKey is true, yet
         * getDecryptionKey returns null because fewer than four bytes are present. linkTarget and
         * dataHash stay null and are written as 0xFFFF markers.
         */
        public Record(String domain, String path)
        {
        	try{
	        	this.domain = domain;
	        	this.path = path;
	        	mode = 0x81a4;
	        	unknown1 = new byte[0];
	        	unknown2 = 0;
	        	unknown3 = 0;
	        	user = 501;
	        	group = 501;
	        	long time = (long)(System.currentTimeMillis() / 1000.0);
	        	time1 = time;
	        	time2 = time;
	        	time3 = time;
	        	length = BigInteger.ONE;
	        	flags = 4;
	        	props = new ArrayList<byte[][]>();
	        	this.isInsertedRecord = true;
        	}catch(Exception e) { throw new RuntimeException(e); }
        }
        /**
         * Directory variant with zero length. Both mode constants include the 0x4000 bit, so
         * isFlaggedDirectory is true and isBackedUpFile is false.
         */
        public Record(String domain, String path, boolean isDomain)
        {
        	this(domain, path);
        	length = BigInteger.ZERO;
        	if (isDomain)
        		mode = 0x41C9;
        	else
        		mode = 0x41E8;
        	this.isInsertedRecord = true;
        }
        /**
         * Decodes domain and path as UTF-8 and keeps the other arrays and the props list exactly
         * as passed in.
         */
        public Record(byte[]domain, byte[]path,byte[]linkTarget,byte[]dataHash,byte[] unknown1,int mode,long unknown2,long unknown3,long user,long group,long time1,long time2,long time3,BigInteger length,short flags, ArrayList<byte[][]> props, int originalOffsetSize)
        {
        	try{
	            // Interning lets the many records sharing a domain reference one string instance.
	            this.domain= domain == null ? null : new String(domain, "UTF-8").intern();
	            this.path= path == null ? null : new String(path, "UTF-8").intern();
	            this.linkTarget = linkTarget;
	            this.dataHash = dataHash;
	            this.unknown1 = unknown1;
	            this.mode = mode;
	            this.unknown2 = unknown2;
	            this.unknown3 = unknown3;
	            this.user = user;
	            this.group = group;
	            this.time1 = time1;
	            this.time2 = time2;
	            this.time3 = time3;
	            this.length = length;
	            this.flags = flags;
	            this.props = props;
	            this.originalOffsetSize = originalOffsetSize;
            }catch(Exception e) { throw new RuntimeException(e); }
        }
        /**
         * Delegates to Object, so list operations such as contains and remove match only the same
         * instance, never an equal domain and path.
         */
        public boolean equals(Object o)
        {
        	return super.equals(o);
        }
        /**
         * Produces "domain, path, length", for example "HomeDomain, Library/SMS/sms.db, 1". The
         * log lines in isKnownSpuriousSystemFile and hasDuplicateIdentifiers use it.
         */
        public String toString()
        {
        	try{
	        	StringBuilder sb = new StringBuilder();
	        	sb.append(domain == null ? "null domain" : domain);
	        	sb.append(", ");
	        	sb.append(path == null ? "null path" : path);
	        	sb.append(", ");
	        	sb.append("" + (length == null ? 0 : length.longValue()));
	        	return sb.toString();
        	}catch(Exception e) { return ""+e; }
        }
        public void printItAll2()
        {
        }
        public void printItAll()
        {
        }
        public String backupLocation()
        {
        	try {
        		return getBackupLocation(domain, path);
        	} catch(Exception e) { throw new RuntimeException(e); }
        }
        /**
         * One digest instance serves both getBackupLocation and shaDigestFile. Each leaves it
         * reset, since digest() resets it and shaDigestFile resets in finally. Calls from
         * different threads must not overlap.
         */
        private static final MessageDigest md; static {
        	try {
				md = MessageDigest.getInstance("SHA-1");
			} catch(NoSuchAlgorithmException nsae) { throw new RuntimeException(nsae); } }
        /**
         * SHA-1 of the UTF-8 text domain + "-" + path, formatted as 40 lowercase hex digits. %040x
         * keeps leading zeros that BigInteger would drop. A null domain or path is hashed as the
         * text "null".
         */
        public static final String getBackupLocation(String domain, String path)
        {
        	try {
            	String pathToHash = domain+"-"+path;
            	md.update(pathToHash.getBytes("UTF-8"));
            	String hash = String.format("%040x", new BigInteger(1, md.digest()));
            	return hash;
        	} catch(Exception e) { throw new RuntimeException(e); }
        }
        /**
         * Uses the same test as isDirectoryOrEmpty, so zero-length files also count here.
         */
        public boolean isDirectory()
        {
        	return length == null || length.equals(BigInteger.ZERO);
        }
        public boolean isDirectoryOrEmpty()
        {
        	return length == null || length.equals(BigInteger.ZERO);
        }
        /**
         * Uses the mode bit instead of the length, so it stays false for empty regular files.
         */
        public boolean isFlaggedDirectory()
        {
        	if ((mode&0x4000) != 0) return true;	// mode &s_IFDIR
        	return false;
        }
        /**
         * A positive length always counts as a stored file. A zero-length entry counts as a file
         * unless its mode has the 0x4000 or 0x2000 bit. The default file mode 0x81a4 has neither,
         * so a new empty file record returns true.
         */
        public boolean isBackedUpFile()
        {
        	if (length.longValue() > 0) return true;
        	if ((mode&0x4000) != 0) return false;	// mode & s_IFDIR
    		if ((mode&0x2000) != 0) return false;	// mode & s_IFCHR
    		else return true;
        } 
        /**
         * Every path component except the last must be at most 255 bytes in the default charset.
         * The last one is measured in bytes for non-file entries and in characters for backed-up
         * files. AppDomain paths must also be shorter than 900 characters and must not start with
         * "/".
         */
        public boolean hasValidFilename()
        {
        	if (path != null)
        	{
	        	String[] components = path.split("/");
	        	for(int i=0;i<components.length-1;i++)
	        	{
	        		String c = components[i];
	        		if (c != null && c.getBytes().length > 255) return false;
	        	}
	        	String c = components[components.length-1];
	    		if (!isBackedUpFile())
	    		{
		        	if (c != null && c.getBytes().length > 255) return false;
	    		}
	    		else
	    		{
	        		if (c != null && c.length() > 255) return false;
	    		}
        	}
	    	if (domain != null && domain.startsWith("AppDomain"))
	    		if (path != null)
	        		return path.length() < 900 && !path.startsWith("/");
        	return true;
        }
        /**
         * True when FilenameUtils.normalize changes the path or rejects it; "a/../b" normalizes to
         * "b", so it counts as relative. A null or empty path returns false.
         */
        public boolean hasRelativePath()
        {
        	if (path == null || path.length() == 0) return false;
        	String normalized = FilenameUtils.normalize(path);
        	return normalized == null || !(normalized.equals(path));
        }
        /**
         * Replaces path with its normalized form. When normalize returns null, as for "../x" or a
         * null path, the path is left unchanged and false is returned.
         */
        public boolean changePathToNonRelative()
        {
        	String newPath = FilenameUtils.normalize(path);
        	if (newPath == null) return false;
        	path = newPath;
        	return true;
        }
        /**
         * "AppDomainGroup-x" and "AppDomainPlugin-x" do not start with "AppDomain-", so these
         * three prefix extractors never match the same domain.
         */
        public String getAppDomain()
        {
        	if (domain != null && domain.startsWith("AppDomain-"))
        	{
        		return domain.substring("AppDomain-".length());
        	}
        	return null;
        }
        public String getGroupDomain()
        {
        	if (domain != null && domain.startsWith("AppDomainGroup-"))
        	{
        		return domain.substring("AppDomainGroup-".length());
        	}
        	return null;
        }
        public String getPluginDomain()
        {
        	if (domain != null && domain.startsWith("AppDomainPlugin-"))
        	{
        		return domain.substring("AppDomainPlugin-".length());
        	}
        	return null;
        }
        /**
         * Tries the app, then group, then plugin prefix and returns the first suffix found, or
         * null.
         */
        public String getAppOrGroupDomain()
        {
        	String retVal = getAppDomain();
        	if (retVal == null) retVal = getGroupDomain();
        	if (retVal == null) retVal = getPluginDomain();
        	return retVal;
        }
        /**
         * Requires the domain's root record (empty path) and a record for every ancestor of path.
         * "Library/SMS/sms.db" needs "Library/SMS" and then "Library". A null domain skips the
         * root check, but ancestors are still looked up with a null domain.
         */
        public boolean hasAllParents(ArrayList<Record> mbdb)
        {
        	if (domain != null)
            {
            	if (MBDB.findRecordIndex(mbdb, domain, "") < 0)
            		return false;
            }
        	File f = new File(path);
        	while(true)
        	{
        		File p = f.getParentFile();
        		if (p == null) break;
        		String path = p.getPath();
        		if (path == null) break;
        		// On systems other than Mac, File may render separators as backslashes, so they
        		// are turned back into "/" to match stored paths.
        		if (!Util.isMac())
        			path = path.replace("\\", "/");
	        	if (MBDB.findRecordIndex(mbdb, domain, path) < 0)
	        	{
	        		return false;
	        	}
        		f = p;
        	}
        	return true;
        }
        /**
         * Streams the file in 2048-byte chunks through the shared digest and returns its 20-byte
         * SHA-1. A missing file raises a RuntimeException before any stream is opened.
         */
        public static byte[] shaDigestFile(File f) throws IOException
        {
            if (!f.exists()) throw new RuntimeException("SHA Digest expected file to exist in backup: " + f.getAbsolutePath());
        	InputStream is = FileUtils.openInputStream(f);
        	try
        	{
        	byte[] buffer = new byte[2048];
        	while(true)
        	{
        		int read = is.read(buffer);
        		if (read < 0) break;
        		md.update(buffer, 0, read);
        	}
        	return md.digest();
        	}
        	finally
        	{
        	md.reset();
        	IOUtils.closeQuietly(is);
        	}
        }
        /**
         * Recomputes the hash only when the record already has one or its path is in
         * requiresDataHash; it returns whether it did. The stored file is located by
         * backupLocation inside inFolder.
         */
        public boolean updateDataHash(File inFolder) throws IOException
        {
        	if (dataHash != null || requiresDataHash())
        	{
            	File f = new File(inFolder, backupLocation());
            	byte[] digest = shaDigestFile(f);
            	dataHash = digest;
            	return true;
        	}
        	return false;
        }
        /**
         * Only three fixed HomeDomain database paths need a hash even when none is stored.
         */
        public boolean requiresDataHash()
        {
        	if (domain == null || path == null) return false;
        	if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Extras.db")) return true;
        	if (domain.equals("HomeDomain") && path.equals("Library/SMS/sms.db")) return true;
        	if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Calendar.sqlitedb")) return true;
        	return false;
        }
        /**
         * Entries that are not backed-up files pass without being read. Without a keybag the
         * stored file is opened directly; otherwise EncryptionReader supplies the stream, and a
         * null stream counts as corrupt.
         */
        public boolean verifyNotCorrupt(File inFolder, Keybag maybeKeybag) throws IOException
        {
            if (!isBackedUpFile())
            	return true;
            File f = new File(inFolder, backupLocation());
        	InputStream fis;
        	boolean handleData = false;
        	if (maybeKeybag == null)
        	{
            	if (hasEncryptionKey()) handleData = false;
                fis = FileUtils.openInputStream(f);
        	}
        	else
        	{
        		fis = EncryptionReader.openEncryptedFileForRead(f, this, maybeKeybag);
        	}
        	if (fis == null) return false;
        	boolean result;
        	// With handleData false, every readable stream goes to verifyRegularFile, which passes
        	// if the whole stream reads without an IOException.
        	if (handleData && path != null && path.endsWith(".plist"))
        		result = verifyPlist(fis);
        	else if (handleData && path != null && path.endsWith(".sqlite"))
        		result = verifySqlite(fis);
        	else
            	result = verifyRegularFile(fis);
        	IOUtils.closeQuietly(fis);
        	return result;
        }
        /**
         * Reads until end of stream and discards the data. An IOException means corrupt.
         */
        private boolean verifyRegularFile(InputStream fis)
        {
        	try {
                byte[] buffer = new byte[2048];
                while(true) {
                	int read = fis.read(buffer);
                	if (read < 0)
                		return true;
                }
        	} catch(IOException ioe) { return false; }
        }
        /**
         * Reads up to 20 bytes and requires the first 8, decoded in the default charset, to start
         * with "bplist" or "<?xml". The rest of the stream must then read cleanly. A short read
         * leaves zero bytes in the header buffer.
         */
        private boolean verifyPlist(InputStream fis)
        {
        	try {
        		byte[] header = new byte[20];
        		fis.read(header, 0, 20);
        		String s = new String(header, 0, 8);
        		if (s == null) return false;
        		if (s.startsWith("bplist") || s.startsWith("<?xml"))
        			return verifyRegularFile(fis);
        		return false;
    		} catch(Exception e) { return false; }
        }
        /**
         * A read of 0 bytes passes as an empty file, while end of stream or fewer than 16 bytes
         * fails. Only the first 15 header characters are compared, because the prefix has 15
         * characters.
         */
        private boolean verifySqlite(InputStream fis)
        {
    		try {
    			byte[] header = new byte[16];
    			int bytesRead = fis.read(header, 0, 16);
    			if (bytesRead == 0) return true;	// empty file case
    			if (bytesRead < 0) return false;
    			if (bytesRead < 16) {
    				return false; }
    			String s = new String(header, 0, 16);
    			if (s.startsWith("SQLite format 3"))
    			{
    				return verifyRegularFile(fis);
    			}
    			else
    			{
    				return false;
    			} 
    		} catch(Exception e) { return false; }
        }
        private static final boolean DO_CONTENTS_ADV_REPAIR = false;
        private static final int PLIST_HEADER_BYTES = 20;
        private static final int SQLITE_HEADER_BYTES = 16;
        private static boolean IPOD_KEYCHAIN_BUG = false;
        /**
         * Any non-null array counts, including the empty one set by the two-argument constructor.
         */
        public boolean hasEncryptionKey()
        {
        	return unknown1 != null;
        }
        public boolean verifyEncryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException
        {
        	return getDecryptionKey(keybag) != null;
        }
        /**
         * unknown1 must hold at least four bytes. Everything after the first four is the wrapped
         * key, unwrapped using flags as the protection class; a 44-byte array yields a 40-byte
         * key.
         */
        public byte[] getDecryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException
        {
            if (unknown1 == null) return null;
            if (unknown1.length < 4) return null;
            short protection_class = flags;
            byte[] encryption_key = Arrays.copyOfRange(unknown1, 4, unknown1.length);
            return keybag.unwrapKeyForClass(protection_class, encryption_key);
        }
        public File createKeyAndEncrypt(File originalBackupLoc, Keybag keybag)
        {
        	return createKeyAndEncrypt(keybag, new File(originalBackupLoc, backupLocation()));
        }
        /**
         * Builds a 44-byte unknown1 with the low byte of flags first, three zero bytes, then up to
         * 40 bytes of the wrapped key. keys.right encrypts the file into a temp file. The new key
         * is then checked by unwrapping it. If that check fails, unknown1 becomes null and null is
         * returned, and any exception also returns null.
         */
        public File createKeyAndEncrypt(Keybag keybag, File toEncrypt)
        {
        	try {
	            byte[]newUnknown1 = new byte[44];
	            newUnknown1[0] = (byte)flags;
	            newUnknown1[1] = 0;
	            newUnknown1[2] = 0;
	            newUnknown1[3] = 0;
	            ImmutablePair<byte[], byte[]> keys = keybag.AESWrap(flags);
	            if (keys == null) return null;
	            File encryptedFile = File.createTempFile("encrypted", null);
	            Keybag.AESEncrypt(keys.right, toEncrypt, encryptedFile);
	            // A wrapped key shorter than 40 bytes leaves the trailing bytes zero;
	            // getDecryptionKey still passes all 40 bytes after the first four to the keybag.
	            System.arraycopy(keys.left, 0, newUnknown1, 4, Math.min(40, keys.left.length));
	            unknown1 = newUnknown1;
	            if (verifyEncryptionKey(keybag))
	            	return encryptedFile;
	            unknown1 = null;
	            System.out.println("our encryption failed for the new encryption");
	            return null;
        	} catch(Exception e) { e.printStackTrace(); return null; }
        }
		/**
		 * Treats app documents, camera roll, SMS files and HomeDomain notes as standard user data.
		 * A HomeDomain record with a null path also counts.
		 */
		public boolean isStandardData() {
        	if (domain == null) return false;
			if (domain.startsWith("AppDomain-")) return true;
			if (domain.startsWith("CameraRollDomain")) return true;
			if (isSMSFile()) return true;
			if (domain.startsWith("HomeDomain"))
			{
				if (path == null)
					return true;
				if (path.startsWith("Library/Notes"))
					return true;
			}
        	return false;
		}
		/**
		 * Checks run in order and the first match wins. A null or empty domain, a few fixed domain
		 * and path pairs, and AppDomain cache folders and files all count as spurious. Some
		 * matches print a log line.
		 */
		public boolean isKnownSpuriousSystemFile() {
			if (domain == null || domain.length() == 0) return true;
	    	if (IPOD_KEYCHAIN_BUG && domain != null && domain.equals("KeychainDomain") && path != null && path.equals("keychain-backup.plist"))
	    		return true;
	    	if (domain != null && domain.equals("HomeDomain") && path != null && path.equals("Library/CallLog/call_history.db"))
	    	{
	    		System.out.println("Call history error");
	    		return true;
	    	}
	    	if (domain != null && domain.startsWith("AppDomain"))
	    	{
	    		if (path.equals("Library/Caches") && isDirectory())
	    		{
	    			System.out.println("Cache folder" + this);
	    			return true;
	    		}
	    		if (path.startsWith("Library/Caches/"))
	    		{
	    			System.out.println("Cache file" + this);
	    			return true;
	    		}
	    	}
	    	if (domain != null && domain.equals("KeyboardDomain") && path != null && path.equals("Library/Keyboard/Lexierra_ja_JP-dynamic-text.dat"))
	    		return true;
	    	// These additional matches apply only when iOSBetaStepDown has been set.
	    	if (MBDB.iOSBetaStepDown && domain != null)
	    	{
		    	if (domain.equals("HomeKitDomain"))
		    		return true;
		    	if (domain.equals("HomeDomain") && path != null)
		    	{
		    		if (path.startsWith("Library/DuetExpertCenter")) return true;
		    		if (path.startsWith("Library/CallHistory") || path.startsWith("Library/SMS"))
		    			return true;
		    	}
		    	if (domain.equals("RootDomain") && path != null && path.startsWith("Library/Caches/locationd/significantVisit"))
		    		return true;
		    	if (domain.equals("MediaDomain") && path != null && path.startsWith("Library/SMS"))
		    		return true;
	    	}
	    	if (domain != null)
	    	{	
	    		if (domain.equals("HomeKitDomain") && path != null && path.contains("transaction-journal")) return true;
	    		if (domain.startsWith("AppDomainPlaceholder")) return true;
	        	if (domain.equals("TonesDomain")) return true;
	    		if (domain.equals("HomeDomain") && path.equals("Library/Preferences/com.apple.coreduetd.batterysaver.state.plist"))
	    			return true;
	    	}
			return false;
		}
		/**
		 * Entries without a domain or path, and entries that are not backed-up files, are never
		 * deletable. After that the first matching domain prefix decides. In HomeDomain, listed
		 * path prefixes decide in order and anything else is deletable.
		 * "Library/SpringBoard/IconState.plist" is kept because of the IconState test. Unlisted
		 * domains are logged and kept.
		 */
		public boolean isDeletableSettingsFile() {
			if (domain == null || path == null) return false;
			if (!isBackedUpFile()) return false;
			if (domain.startsWith("AppDomain")) return false;
			if (domain.startsWith("CameraRollDomain")) return false;
			if (domain.startsWith("MobileDeviceDomain")) return true;
			if (domain.startsWith("RootDomain")) return true;
			if (domain.startsWith("MediaDomain")) return false;
			if (domain.startsWith("DatabaseDomain")) return true;
			if (domain.startsWith("SystemPreferences")) return true;
			if (domain.startsWith("WirelessDomain"))
			{
				if (path != null && path.startsWith("Library/CallHistory")) return true;
				return true;
			}
			if (domain.startsWith("ManagedPreferences")) return true;
			if (domain.startsWith("HomeDomain"))
			{
				if (path.startsWith("Library/com.apple.itunesstored/")) return true;
				if (path.startsWith("Library/Caches")) return true;
				if (path.startsWith("Library/CallHistory")) return true;
				if (path.startsWith("Library/Preferences/")) return true;
				if (path.startsWith("Library/Keyboard")) return true;
				if (path.startsWith("Library/ConfigurationProfiles")) return true;
				if (path.startsWith("Library/Voicemail")) return false;
				if (path.startsWith("Library/Calendar")) return false;
				if (path.startsWith("Library/Notes")) return false;
				if (path.startsWith("Library/SMS")) return false;
				if (path.startsWith("Library/AddressBook")) return false;
				if (path.startsWith("Library/Safari")) return false;
				if (path.startsWith("Library/TCC/TCC.db")) return true;
				if (path.startsWith("Library/SpringBoard/")) return !path.contains("IconState");
				if (path.startsWith("Library/BackBoard/applicationState.plist")) return true;
				if (path.startsWith("Library/Passes/")) return false;
				return true;
			}
			if (domain.startsWith("KeychainDomain"))
				return true;
			System.out.println("domain: " + domain + "\npath: " + path + "\nreported size: " + length + "\n");
			return false;
		}
		/**
		 * SMS content can live under either MediaDomain or HomeDomain, with the same path prefix
		 * in both.
		 */
		public boolean isSMSFile() {
			if (domain == null || path == null) return false;
			if (domain.startsWith("MediaDomain"))
				return path.startsWith("Library/SMS");
			if (domain.startsWith("HomeDomain"))
				return path.startsWith("Library/SMS");
			return false;
		}
		/**
		 * Measures the stored file once and caches the size; File.length gives 0 for a missing
		 * file, and that 0 is cached too. Later calls return the cached value whatever
		 * backupFolder they pass.
		 */
		public long getRealFileSize(File backupFolder)
		{
			if (realFileSize < 0)
				realFileSize = new File(backupFolder, backupLocation()).length();
			return realFileSize;
		}
    }
    
    /**
     * Writes only the low 8 bits.
     */
    public static void writeu8(OutputStream fos, short anUnsignedByte) throws IOException
    {
        fos.write(anUnsignedByte & 0xFF);
    }
    /**
     * Big-endian: 0x41C9 is written as 0x41 then 0xC9.
     */
    public static void writeu16(OutputStream fos, int anUnsignedShort) throws IOException
    {
        fos.write((anUnsignedShort & 0xFF00) >> 8);
        fos.write(anUnsignedShort & 0xFF);
    }
    /**
     * Writes the low 32 bits, most significant byte first, mirroring readu32.
     */
    public static void writeu32(OutputStream fos, long anUnsignedInt) throws IOException
    {
        fos.write((int)((anUnsignedInt & 0xFF000000L) >> 24));
        fos.write((int)((anUnsignedInt & 0x00FF0000L) >> 16));
        fos.write((int)((anUnsignedInt & 0x0000FF00L) >> 8));
        fos.write((int)(anUnsignedInt & 0x000000FFL));
    }
    /**
     * Each mask is built from nine bytes whose leading zero keeps it positive. Each byte is
     * isolated, shifted down and written most significant first, so 258 becomes six zero bytes
     * followed by 01 02. Bits above 64 are dropped.
     */
    public static void writeu64(OutputStream fos, java.math.BigInteger bi) throws IOException
    {
        BigInteger byte1 = bi.and(new BigInteger(new byte[]{0, (byte)0xFF, 0, 0, 0, 0, 0, 0, 0}));
        BigInteger byte2 = bi.and(new BigInteger(new byte[]{0, 0, (byte)0xFF, 0, 0, 0, 0, 0, 0}));
        BigInteger byte3 = bi.and(new BigInteger(new byte[]{0, 0, 0, (byte)0xFF, 0, 0, 0, 0, 0}));
        BigInteger byte4 = bi.and(new BigInteger(new byte[]{0, 0, 0, 0, (byte)0xFF, 0, 0, 0, 0}));
        BigInteger byte5 = bi.and(new BigInteger(new byte[]{0, 0, 0, 0, 0, (byte)0xFF, 0, 0, 0}));
        BigInteger byte6 = bi.and(new BigInteger(new byte[]{0, 0, 0, 0, 0, 0, (byte)0xFF, 0, 0}));
        BigInteger byte7 = bi.and(new BigInteger(new byte[]{0, 0, 0, 0, 0, 0, 0, (byte)0xFF, 0}));
        BigInteger byte8 = bi.and(new BigInteger(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, (byte)0xFF}));
        writeu8(fos, byte1.shiftRight(56).shortValue());
        writeu8(fos, byte2.shiftRight(48).shortValue());
        writeu8(fos, byte3.shiftRight(40).shortValue());
        writeu8(fos, byte4.shiftRight(32).shortValue());
        writeu8(fos, byte5.shiftRight(24).shortValue());
        writeu8(fos, byte6.shiftRight(16).shortValue());
        writeu8(fos, byte7.shiftRight(8).shortValue());
        writeu8(fos, byte8.shortValue());
    }
    /**
     * Mirrors readBinStr: null becomes the 0xFFFF marker with no data. Otherwise a 16-bit length
     * is written followed by the bytes, and only the low 16 bits of the length are kept.
     */
    private static void writeBinStr(OutputStream fos, byte[] bytes) throws IOException
    {
    	if (bytes == null) writeu16(fos, 0xFFFF);
    	else
    	{
	    	int length = bytes.length;
	        writeu16(fos, length);
	        fos.write(bytes, 0, bytes.length);
    	}
    }
    /**
     * Strings are stored as UTF-8, matching the decoding in Record's parsing constructor.
     */
    private static void writeBinStr(OutputStream fos, String aString) throws IOException
    {
    	if (aString == null)
    		writeBinStr(fos, (byte[])null);
    	else
    		writeBinStr(fos, aString.getBytes("UTF-8"));
    }
    /**
     * Writes the fixed header, then each record field in the exact order readDBRecord reads them.
     * An IOException is rethrown as a RuntimeException, and the stream is also closed in finally.
     */
    public static void writeDB(ArrayList<Record> records, File toWriteFile)
    {
        BufferedOutputStream bos = null;
        try{
        bos = new BufferedOutputStream(new FileOutputStream(toWriteFile));
        // Fixed six-byte header; parsing starts at offset 6 because of it.
        byte[] header = new byte[]{109, 98, 100, 98, 5, 0};
        bos.write(header, 0, 6);
        for(int i=0;i<records.size();i++)
        {
            Record r = records.get(i);
            writeBinStr(bos, r.domain);
            writeBinStr(bos, r.path);
            writeBinStr(bos, r.linkTarget);
            writeBinStr(bos, r.dataHash);
            writeBinStr(bos, r.unknown1);
            writeu16(bos, r.mode);
            writeu32(bos, r.unknown2);
            writeu32(bos, r.unknown3);
            writeu32(bos, r.user);
            writeu32(bos, r.group);
            writeu32(bos, r.time1);
            writeu32(bos, r.time2);
            writeu32(bos, r.time3);
            writeu64(bos, r.length);
            writeu8(bos, r.flags);
            // A null props list is written as a count of zero with no pairs, so it reads back as
            // an empty list.
            writeu8(bos, (short)(r.props == null ? 0 : r.props.size()));
            if (r.props != null)
            {
	            for(int j=0;j<r.props.size();j++)
	            {
	                byte[][]prop = r.props.get(j);
	                writeBinStr(bos, prop[0]);
	                writeBinStr(bos, prop[1]);
	            }
            }
        }
        bos.close();
        }catch(IOException ioe) { throw new RuntimeException(ioe); }
        finally { IOUtils.closeQuietly(bos); }
    }
    /**
     * Two nulls are equal; one null and one non-null value are not.
     */
    public static boolean equalOrBothNull(String s1, String s2)
    {
    	if (s1 == null || s2 == null)
    	{
    		return (s1 == null && s2 == null);
    	}
    	return s1.equals(s2);
    }
    /**
     * Every record with a non-zero length must have its hashed file inside backupFolder.
     * Zero-length and null-length entries are skipped, and a null list passes.
     */
    public static boolean verifyBackup(File backupFolder, ArrayList<Record> mbdbRecords)
    {
    	if (mbdbRecords == null) return true;
    	for(Record record : mbdbRecords)
    	{
    		if (record.isDirectoryOrEmpty()) continue;
        	File loc = new File(backupFolder, record.backupLocation());
    	   	if (!loc.exists()) return false;
    	}
    	return true;
    }
	/**
	 * Same insertion as addFakeRecord but keeps the record's existing dataHash.
	 */
	public static void addRealRecord(ArrayList<MBDB.Record> mbdb, Record r, HashSet<Long> idents) {
		addFakeRecord(mbdb, r, idents, false);
	}
	/**
	 * Inserts the record with a placeholder five-byte dataHash.
	 */
	public static void addFakeRecord(ArrayList<MBDB.Record> mbdb, Record r, HashSet<Long> idents) {
		addFakeRecord(mbdb, r, idents, true);
	}
	/**
	 * Adds the domain root record at index 0 if missing. It then walks from the nearest parent
	 * upward, inserting each missing ancestor before its first existing descendant, and appends r
	 * last. For "a/b/c.txt" in an empty domain, "a/b" is appended, "a" goes before it, and r
	 * follows. Each new record takes a fresh identifier in unknown3, which is also added to
	 * idents.
	 */
	public static void addFakeRecord(ArrayList<MBDB.Record> mbdb, Record r, HashSet<Long> idents, boolean dummyData) {
		if (dummyData)
			r.dataHash = new byte[5];
        if (r.domain != null)
        {
        	if (findRecordIndex(mbdb, r.domain, "") < 0)
        	{
        		Record domainRec = new Record(r.domain, "", true);
        		domainRec.unknown3 = getUnusedIdent(idents);
        		mbdb.add(0, domainRec);
	        	System.out.println("Adding new domain record: " + r.domain);
        	}
        }
    	ArrayList<Record> parents = new ArrayList<Record>();
    	File f = new File(r.path);
    	while(true)
    	{
    		File p = f.getParentFile();
    		if (p == null) break;
    		String path = p.getPath();
    		if (path == null) break;
    		if (!Util.isMac())
    			path = path.replace("\\", "/");
        	if (findRecordIndex(mbdb, r.domain, path) < 0)
        	{
        		Record aParent = new Record(r.domain, path, false);
        		aParent.unknown3 = getUnusedIdent(idents);
        		int insertionAt = findFirstRecordPrefix(mbdb, aParent.domain, aParent.path);
	        	System.out.println("Adding new parent record [" + insertionAt + "]: " + aParent.domain + " -- " + aParent.path);
        		mbdb.add(insertionAt, aParent);
        	}
    		f = p;
    	}
    	// If a record with the same domain and path already exists, r is not added and no
    	// identifier is consumed.
    	if (findRecordIndex(mbdb, r.domain, r.path) < 0)
    	{
    		r.unknown3 = getUnusedIdent(idents);
        	mbdb.add(r);
        	System.out.println("Adding new record [end]: " + r.domain + " -- " + r.path);
    	}
	}
	/**
	 * Collects the unknown3 value of every record, which is the set getUnusedIdent draws from.
	 */
	public static HashSet<Long> getUsedIdents(ArrayList<MBDB.Record> mbdb) {
		HashSet<Long> idents = new HashSet<Long>();
		for(MBDB.Record r : mbdb)
		{
			idents.add(new Long(r.unknown3));
		}
		return idents;
	}
	/**
	 * Returns the smallest value from 10169 upward that is not in the set, and adds it so that
	 * later calls get different values; with {10169, 10170} the result is 10171.
	 */
	public static long getUnusedIdent(HashSet<Long> idents) {
		long l = 10169;
		while(true)
		{
			Long ll = new Long(l);
			if (!idents.contains(ll))
			{
				idents.add(ll);
				return l;
			}
			++l;
		}
	}
	public static boolean getRestoreFileIfiTunesRequired(Record r)
	{
		return false;
	}
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Uppercase hex, two characters per byte; {0x0F, 0xA0} gives "0FA0".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	/**
	 * Orders newer time3 values first: when r1 is newer, r2.time3 - r1.time3 is negative, so r1
	 * sorts ahead.
	 */
	public static class MBDBDateNewestComparator implements Comparator<Record>
	{
		public int compare(Record r1, Record r2) {
			return (int)(r2.time3 - r1.time3);
		}
	}
	/**
	 * Compares every record with each later one by null-aware domain and path, in quadratic time,
	 * and returns true at the first repeat.
	 */
	public static boolean hasDuplicates(ArrayList<Record> mbdb) {
		for(int r1 = 0; r1 < mbdb.size(); r1++)
		{
			Record r = mbdb.get(r1);
			if (MBDB.findRecordIndexStartingAt(mbdb, r.domain, r.path, r1+1) >= 0)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Each pair of records is compared once, because the inner search starts just past the outer
	 * index.
	 */
	public static boolean hasDuplicateIdentifiers(ArrayList<Record> mbdb) {
		for(int i1 = 0; i1 < mbdb.size(); i1++)
		{
			Record r1 = mbdb.get(i1);
			if (hasDuplicateIdentifiers(r1, mbdb, i1+1)) return true;
		}
		return false;
	}
	/**
	 * Domains in which non-file entries may share an identifier.
	 */
	private static String[] duplicateDomainsOK = {"MediaDomain", "HomeDomain", "KeyboardDomain", "CameraRollDomain", "HealthDomain", "HomeKitDomain"};
	/**
	 * Allowed only when both domains are listed and neither record is a backed-up file.
	 */
	private static boolean isOKDuplicateIdents(Record r1, Record r2) {
		if (r1.domain == null || r2.domain == null) return false;
		if (!(ArrayUtils.contains(duplicateDomainsOK, r1.domain))) return false;
		if (!(ArrayUtils.contains(duplicateDomainsOK, r2.domain))) return false;
		if (r1.isBackedUpFile()) return false;
		if (r2.isBackedUpFile()) return false;
		return true;
	}
	/**
	 * Prints every matching pair, including allowed ones, and returns true at the first pair that
	 * is not allowed.
	 */
	public static boolean hasDuplicateIdentifiers(Record r1,
			ArrayList<Record> mbdb, int startAt) {
		for(int i2=startAt;i2<mbdb.size();i2++)
		{
			Record r2 = mbdb.get(i2);
			if (r1.unknown3 == r2.unknown3)
			{
				System.out.print("duplicate ids:\n\t" + r1 + "\n\t" + r2);
				// these are the domains we allow duplicated non-real records (non-backed up files) for
				if (isOKDuplicateIdents(r1, r2))
				{
					continue;
				}
				else return true;
			}
		}
		return false;
	}
	/**
	 * Satisfied by a Library/Keyboard record in either KeyboardDomain or HomeDomain.
	 */
	public static boolean hasNeededKeyboardDirectories(ArrayList<Record> mbdb) {
		Record iOS8 = findRecord(mbdb, "KeyboardDomain", "Library/Keyboard");
		if (iOS8 != null) return true;
		Record iOS7 = findRecord(mbdb, "HomeDomain", "Library/Keyboard");
		if (iOS7 != null) return true;
		return false;
	}
	/**
	 * Chooses KeyboardDomain when a KeyboardDomain or HealthDomain root record exists, otherwise
	 * HomeDomain. It returns a new directory record only if that exact record is absent. The
	 * record is not added to mbdb; the caller must insert it.
	 */
	public static Record computeNeededKeyboardDirectories(ArrayList<Record> mbdb) {
		boolean hasiOS8Domains = false;
		String[] domains = new String[]{"KeyboardDomain", "HealthDomain"};
		for(String d : domains)
		{
			if (findRecord(mbdb, d, "") != null) { hasiOS8Domains = true; break; }
		}
		Record retVal;
		if (hasiOS8Domains)
			retVal = new Record("KeyboardDomain", "Library/Keyboard", false);
		else
			retVal = new Record("HomeDomain", "Library/Keyboard", false);
		if (findRecord(mbdb, retVal.domain, retVal.path) == null)
			return retVal;
		return null;
	}
    /**
     * Brute-force search for the first index at or after from where smallerArray occurs. Returns
     * -1 when there is no match or when fewer bytes remain than the pattern length.
     */
    public static int indexOf(byte[] outerArray, byte[] smallerArray, int from) {
        for(int i = from; i < outerArray.length - smallerArray.length+1; ++i) {
            boolean found = true;
            for(int j = 0; j < smallerArray.length; ++j) {
               if (outerArray[i+j] != smallerArray[j]) {
                   found = false;
                   break;
               }
            }
            if (found) return i;
         }
       return -1;  
    } 
}
