/*
 * Base for summaries built from one property-list record: getHTMLForSummary decrypts and parses
 * plistRecord, then hands the result to the subclass's getHTMLForPlistContents. If parsing throws
 * UnsupportedOperationException or StringIndexOutOfBoundsException, the subclass is still called,
 * with null contents.
 */
import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;

abstract class PListScavengerSummary extends ScavengerHTMLSummary
{
	protected MBDB.Record plistRecord;
	    
    @Override
    public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException
    {
        try
        {
            NSObject plistContents = EncryptionReader.parsePlist(keybag,backupFolder,plistRecord);
            return getHTMLForPlistContents(keybag, trial, backupFolder, actualUDID, plistContents);
        }
        catch (UnsupportedOperationException uoe) 
        {
            return getHTMLForPlistContents(keybag, trial, backupFolder, actualUDID, null);
        } 
        catch (StringIndexOutOfBoundsException iob)
        {
            return getHTMLForPlistContents(keybag, trial, backupFolder, actualUDID, null);
        }
        catch (Exception plfe) 
        {
            // This also wraps an IOException thrown by getHTMLForPlistContents inside the try,
            // while the fallback calls let theirs propagate.
            throw new RuntimeException(plfe);
        }
    }
    
    /**
     * plistContents may be null when parsing failed.
     */
    public abstract File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupFolder, String actualUDID, NSObject plistContents) throws IOException;
}
