/*
 * Opens SQLite JDBC connections, either directly on a file path or on a temporary copy of a
 * database stored in a backup folder. The backup variant copies or AES-decrypts the record's file
 * into the temp directory, and optionally its write-ahead log too. The log copy is named after the
 * temp database plus -wal so that SQLite finds it, and then the copy is opened. The static block
 * loads the driver class once, before any connection is attempted. getEmojiSafeString decodes
 * column bytes as UTF-8.
 */
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig;

public class SqliteJDBC {
    public static Charset UTF8_CHARSET;
	static {
		try {
			// Loading org.sqlite.JDBC registers the driver with DriverManager; if it fails, class
			// initialization fails and no connection method can be used.
			System.out.println(Class.forName("org.sqlite.JDBC"));
		} catch(Exception e) {
			throw new RuntimeException("Unable to load sqlite jdbc driver.", e);
		}

		UTF8_CHARSET = Charset.forName("UTF-8");
	}


    /**
     * connects to a db file given its path
     */
    public static Connection connectToDB(String filename) {
        Connection con = null;
        String url = "jdbc:sqlite:" + filename;
        SQLiteConfig config = new SQLiteConfig();
        // SQLite applies the encoding setting only when a database is created, so existing files
        // keep their own encoding.
        config.setEncoding(SQLiteConfig.Encoding.UTF8);

        try {
            con = DriverManager.getConnection(url, config.toProperties());
            if( con == null ) {
            	throw new RuntimeException("Failed to connect to db: " + url);
            }

            return con;
        } catch (SQLException ex) {
        	throw new RuntimeException("error connecting to db: ", ex);
        }
    }

    /**
     * connects to a db made from a given backup file and record
     */
    public static Connection connectToDB(MBDB.Record r, File backupFolder, Keybag keybag) {
    	// Same as the four-argument form, but with no write-ahead log record.
    	return connectToDB( r, null, backupFolder, keybag);
    }

    public static Connection connectToDB(MBDB.Record r, MBDB.Record walRecord, File backupFolder, Keybag keybag) { 
        Connection con = null;
        try {
        	File backupFile = new File(backupFolder, r.backupLocation());

        	// The temporary copy is deleted when the JVM exits, not when the connection closes.
        	File tempFile = File.createTempFile("dbbtemp",  "sqlite");

        	tempFile.deleteOnExit();
        	File maybeWalFile = null;
        	File tempWalFile = null;
        	if( walRecord != null ) {
        		maybeWalFile = new File(backupFolder, walRecord.backupLocation());
        		if( maybeWalFile.exists() ) {        			
        			// The name is the temp file's name plus -wal in the same directory, which is
        			// where SQLite looks for a database's log.
        			tempWalFile = new File( tempFile.getParent(), tempFile.getName() + "-wal");
        			tempWalFile.deleteOnExit();
        		} else {
        			// A log record whose file is missing is ignored, so the database opens without
        			// it.
        			maybeWalFile = null;
        		}
        	}
        	if( keybag != null ) {
        		try {
        			// A null key means the record's file is not encrypted, so it is copied byte
        			// for byte.
        			byte[] dkey = r.getDecryptionKey(keybag);
        			if( dkey == null ) {
        				PDB.copyFile(backupFile, tempFile);
        			} else {
          				Keybag.AESDecrypt(dkey, backupFile, tempFile);
        			}
        			
        			// if we have a db walfile, aes decrypt it too
        			if( walRecord != null && maybeWalFile != null ) {
            			byte[] wkey = walRecord.getDecryptionKey(keybag);
            			if( wkey == null ) {
            				PDB.copyFile(maybeWalFile, tempWalFile);
            			} else {
            				// NOTE: the wal file has a key of its own
              				Keybag.AESDecrypt(wkey, maybeWalFile, tempWalFile);
            			}
        			}
        			
        		} catch (Keybag.InvalidPasswordException ipe) {
        			System.out.println("encrypted with the wrong password?");
        			ipe.printStackTrace();
        			return null;
        		}
        	} else {
        		PDB.copyFile(backupFile, tempFile);
        		if( walRecord != null && maybeWalFile != null ) {
        			PDB.copyFile(maybeWalFile, tempWalFile);
        		}
        	}
            System.out.println("Connecting to: " + tempFile);
            con = connectToDB( tempFile.getAbsolutePath() );
            return con;
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        	return null;
        }
    }

	public static String getEmojiSafeString(ResultSet rs, int index) throws SQLException {
        byte[] bytes = rs.getBytes(index);
        // Null and zero-length column values both map to null.
        if( bytes == null || bytes.length == 0) return null;
        
        // Decoding the raw bytes as UTF-8 keeps characters outside the Basic Multilingual Plane,
        // such as emoji, as surrogate pairs. Charset.decode replaces malformed bytes instead of
        // rejecting them.
        CharBuffer original = SqliteJDBC.UTF8_CHARSET.decode(ByteBuffer.wrap(bytes));
        return original.toString();
	}
}
