/*
 * Keeps the license record for the running product kind: a HashMap written to a per-product file
 * in PDB.decipherAppDir with Java serialization and held in memory in cachedLicenseInfo. The map
 * holds the license code under "license", plus a single machine signature under "signature" on the
 * pre-7.0.0 path, or one signature per lower-cased device id on the 7.0.0+ path. getLicenseInfo
 * loads and caches the map, then reconciles its device entries with the server's activation list;
 * other methods change the cached map and call saveLicenseInfo to write it back. Trial checks
 * verify the stored signatures through License.verify. SWT dialogs take a license code, register
 * it with the server chosen by Util.WILL_UPDATE_TO_7, and report the outcome.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Registration {


    /**
     * Picked once when the class loads; every License server call in this class goes to this host.
     */
    private static final String host = Util.WILL_UPDATE_TO_7 ? "l2.softvendor.example" : "license.softvendor.example";
    /**
     * Device ids are stored as keys in the same map as this key, which is why usedActivations
     * subtracts one and updateActivations skips this key.
     */
    private static final String LICENSE_CODE_KEY = "license";
    /**
     * Only registerWithDialog writes this key and only isTrial reads it (pre-7.0.0 machine-wide
     * path).
     */
    private static final String SIGNATURE_KEY = "signature";

    /**
     * File.lastModified returns 0 when the file is missing or cannot be read, so callers get 0
     * before any license has been saved.
     */
    public static long getLicenseFileLastModified() {
        File liCodeFile = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
        final long modified = liCodeFile.lastModified();
        return modified;
    }


    /**
     * Any kind not listed in the switch throws unless Util.WILL_UPDATE_TO_5 is set, in which case
     * the name comes from the product code instead.
     */
    private static String getLicenseFile() {
        // The product code letter is placed in the name, so code 'E' gives "dmEinfo.dat"; this
        // path can still throw through getProductCode.
        if(Util.WILL_UPDATE_TO_5) return "dm"+((char)getProductCode()) +"info.dat";
        switch (Kind.softwareKind) {
            case TMATTACH:
            case TEXTMESSAGE:
                return "dtminfo.dat";
            case VOICEMAIL:
                return "dvminfo.dat";
            case SCAVENGER:
                return "dbbinfo.dat";
            case CLEANER:
                return "dpcinfo.dat";
            case REPAIR:
                return "dbrinfo.dat";
            default:
                throw new RuntimeException("Cannot get license file for this program");
        }
    }

    /**
     * Flags are tested in order, so WILL_UPDATE_TO_7 wins when both are set: TEXTMESSAGE gives 'E'
     * with it, 'A' with only WILL_UPDATE_TO_5, and 'T' with neither. The byte is sent to the
     * server and passed to License.check and License.verify.
     */
    public static byte getProductCode() {
        switch (Kind.softwareKind) {
            case TMATTACH:
            case TEXTMESSAGE:
                if(Util.WILL_UPDATE_TO_7) return  'E';
                if(Util.WILL_UPDATE_TO_5) return 'A';
                return 'T';
            case VOICEMAIL:
                if(Util.WILL_UPDATE_TO_7) return 'F';
                if(Util.WILL_UPDATE_TO_5) return 'B';
                return 'V';
            case SCAVENGER:
                if(Util.WILL_UPDATE_TO_7) return 'G';
                return 'C';
            case CLEANER:
                return 'J';
            case REPAIR:
                return 'K';
            case ADDRESSBOOK:
                if(Util.WILL_UPDATE_TO_7) return 'H';
                return 'D';
            case WHATSAPP:
                return 'L';
            case BATTERY:
                return 'M';
            default:
                throw new RuntimeException("No valid product code for this product.");
        }
    }

    /**
     * Returns {display name, download page} for a product code taken from a license code of
     * another product, with the page chosen by Util.isMac.
     */
    private static String[] infoForProductCode(byte pc) {
        switch(pc) {
            case 'T':
                return new String[] {"Decipher TextMessage 4",Util.isMac()?    "http://softvendor.example/dtm4-mac.html": "http://softvendor.example/dtm4-win.html"};
            case 'E':
                return new String[] {"Decipher TextMessage 7", Util.isMac()?   "http://softvendor.example/trial-mac.html" : "http://softvendor.example/trial-win.html"};
                case 'A':
                    return new String[] {"Decipher TextMessage 5",Util.isMac()? "http://softvendor.example/trial-mac.html": "http://softvendor.example/trial-win.html"};


        }
        // Only 'T', 'E' and 'A' are known; for any other code the dialog shows its generic "not a
        // code" message.
        return null;
    }

    /**
     * "Per-device trial" here means no license code is stored at all; a map that holds a code
     * returns false even when no device is activated.
     */
    public static boolean isPerDeviceTrial() {
        HashMap info = getLicenseInfo();
        if (info == null) {
            // This is a trial version and we do not have license info
            return true;
        }
        final String license = (String) info.get(LICENSE_CODE_KEY);
        if(license == null) return true;

        return false;

    }

    /**
     * Checks run in order: the HACKED_FULL flag, then the machine-wide isTrial check before 7.0.0,
     * then a missing code, then a missing signature for this device, and finally signature
     * verification.
     */
    public static boolean isTrialForUDID(String udid) {
        if(HACKED_FULL) return false;

        if(!Util.isAtLeastVersion("7.0.0")) return isTrial();
        if(isPerDeviceTrial()) return true;

        // isPerDeviceTrial has already loaded the map, so this normally returns the cached copy
        // without reading the file again.
        HashMap info = getLicenseInfo();
        if (info == null) {
            // This is a trial version and we do not have license info
            return true;
        }
        // registerUDID stores keys in lower case, so "ABC123" and "abc123" look up the same entry.
        udid = udid.toLowerCase();
        final byte[] signature = (byte[]) info.get(udid);
        if (signature == null) {
            // This device has not been registered yet
            return true;
        }
        final String license = (String) info.get(LICENSE_CODE_KEY);
        if(license == null) return true;

        byte pc = getProductCode();
        try {
            // Negated because a verified signature means the device is licensed; checked
            // verification exceptions become unchecked.
            return !License.verify(license, pc, udid, signature);
        } catch (Exception ike) {
            throw new RuntimeException(ike);
        }
    }

    /**
     * Changes only the in-memory map, creating it when none exists; the put always lands in
     * cachedLicenseInfo, so a following saveLicenseInfo() writes it.
     */
    public static void setLicenseInfo(String code) {
        HashMap info = getLicenseInfo();
        if (info == null) {
            cachedLicenseInfo = new HashMap();
            info = cachedLicenseInfo;
        }
        info.put(LICENSE_CODE_KEY, code);

    }

    /**
     * Any failure is logged and gives 0, so 0 means either no activations left or a lookup that
     * failed; with no map the code sent is "none".
     */
    public static int remainingActivations() {
        try {
            System.out.println("calling remaining activations");
            return License.remainingActivations(host,  getLicenseCode(), getProductCode());
        } catch (Exception e) {
            System.out.println("remainingActivations:" +e);
            e.printStackTrace();

        }
        return 0;
    }

    /**
     * Counts map keys other than the license key, e.g. {license, id1, id2} gives 2; it counts
     * locally and does not ask the server.
     */
    public static int usedActivations() {
        HashMap info = getLicenseInfo();
        if (info == null) return 0;
        return info.size()-1;
    }

    /**
     * Returns true only when the server's signature for this device verifies locally; the device
     * is then stored and saved, and the remaining count is shown. On failed verification it shows
     * used and remaining counts and offers license management; network errors get their own
     * dialogs.
     */
    public static boolean registerUDID(String udid, String commonName, final Shell parentShell, final Reloadable s) {
        System.out.println("registerUDID");
        if(Registration.isPerDeviceTrial()) {
            // No license code yet, so ask for one first

            System.out.println("registerUDID: per device trial");
            // The dialog opens and returns at once, so this returns false even if the user
            // registers; the dialog's Register handler then calls registerUDID again with the same
            // device.
            Registration.dialogForLicenseCode(parentShell,true, s, udid,commonName);
            return false;
        }
        System.out.println("registerUDID not per device trial");
        // Not null here, because isPerDeviceTrial returned false only when a map with a code
        // exists.
        HashMap info = Registration.getLicenseInfo();

        final String code = (String) info.get(LICENSE_CODE_KEY);
        if(commonName == null) {
            commonName = "Your device";
        }
        udid = udid.toLowerCase();
        try {
            byte[] signature = License.register(host, code, Registration.getProductCode(), udid, commonName);
            boolean ok = License.verify(code, Registration.getProductCode(), udid, signature);
            if (ok) {
                // Stored under the lower-cased id, the same key isTrialForUDID reads.
                info.put(udid, signature);
                // Saved before remainingActivations runs, so the local record persists even if the
                // count request fails.
                Registration.saveLicenseInfo();
                int remaining = remainingActivations();
                Main.dialogIt(commonName + " is successfully activated. You have " + remaining+ (remaining == 1?  " activation remaining after this one." : " activations remaining after this one."), "Success!", parentShell.getDisplay(), null,new Main.DialogResponder() {
                    public void okPressed() {
                        Util.openURLInBrowser("http://faq.softvendor.example/solution/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that-mean-", true);
                    }
                }, null);
                return true;
            } else {
                // Used is counted from the local map while remaining comes from the server.
                int used = usedActivations();
                int remaining = remainingActivations();
                Main.dialogIt("According to our records, you have activated " + used+ (used==1? " device" : " devices") + " and have " + remaining + " activations remaining. A web browser window will open with your license and activation information now.", "Need More Devices?", parentShell.getDisplay(), new Main.DialogResponder() {
                    public void okPressed() {
                        openLicenseManagement();
                    }
                }, null);
            }
        } catch (UnknownHostException uhe) {
            Main.dialogIt("Could not connect to " +host, "Contact us", parentShell.getDisplay(), null);
        } catch (SocketTimeoutException ste) {
            Main.dialogIt("Timeout while trying to register with " +host, "Contact us", parentShell.getDisplay(), null);
        } catch (Exception ioe) {
            System.out.println(ioe);
            ioe.printStackTrace();
            Main.dialogIt("Unknown registration error", "Contact us", parentShell.getDisplay(), null);
        }
        return false;
    }

    /**
     * Syncs local device entries with the server. Each server-listed id that is missing locally
     * gets a signature from a fresh register call. Local keys the server did not list are then
     * removed. The file is written only if something changed, a null server reply leaves
     * everything as is, and any exception is swallowed.
     */
    private static void updateActivations() {
        try {
	        // getLicenseInfo sets the cache before calling this method, so this call returns the
	        // cached map instead of loading it again.
	        HashMap info = getLicenseInfo();
	        String code = (String) info.get(LICENSE_CODE_KEY);
	        boolean needsSaved = false;
	        ArrayList<String> validUDIDs = new ArrayList<String>();
	        // With no code, validUDIDs stays empty and the loop below removes every key except
	        // "license".
	        if(code != null) {
		        ArrayList<String[]> activated = License.getActivations(host, code, getProductCode());
		        System.out.println("Activated is: " + activated);
		        if (activated == null) {
			        // no answer from the server - something went wrong
			        System.out.println("Aborting due to null response from server.");
			        return;
		        }
		        // Each pair is {device id, notes}; the notes are sent again as the device name
		        // when re-registering.
		        for (String[] pair : activated) {
			        String udid = pair[0];
			        String notes = pair[1];
			        validUDIDs.add(udid);
			        if (info.containsKey(udid) == false) {
				        byte[] signature = License.register(host, code, Registration.getProductCode(), udid, notes);
				        info.put(udid, signature);
				        needsSaved = true;
			        }
		        }
	        }

	        // Keys are collected first and removed afterwards, because removing from keySet during
	        // the for-each would throw ConcurrentModificationException.
	        ArrayList<String> invalidUDIDs = new ArrayList<String>();
	        for (Object oudid : info.keySet()) {
	            String udid = (String)oudid;

	            // Only the license key is kept unconditionally; any other key the server did not
	            // list, "signature" included, is marked for removal.
	            if (udid.equals(LICENSE_CODE_KEY)) continue;
	            if (validUDIDs.contains(udid)) continue;

	            invalidUDIDs.add(udid);
	        }

	        for (String udid : invalidUDIDs) {
		        info.remove(udid);
		        needsSaved = true;
	        }

	        if (needsSaved) saveLicenseInfo();
        } catch(Exception e) {
        }
    }

    // Machine-specific value that pre-7 licenses are signed against
    private static String getDeviceSpecificInfo() {
        // The value is the directory path itself, so the same license in a different application
        // directory fails verification.
        return PDB.decipherAppDir;
    }

    /**
     * Memoized result of isTrial: null until first computed, and nothing in this class resets it.
     */
    private static Boolean trial = null;
    /**
     * When true, isTrialForUDID returns false before any license check.
     */
    public static boolean HACKED_FULL = false;
    /**
     * Null means nothing is loaded or created yet; values are the String code and byte[]
     * signatures, reached through raw HashMap references.
     */
    private static HashMap<String,String> cachedLicenseInfo;

    /**
     * From 7.0.0 on this always returns true, so licensing there is decided per device by
     * isTrialForUDID. Before that, it verifies the stored signature against the product code and
     * application directory, and it caches the answer for the rest of the process.
     */
    public static boolean isTrial() {
        if(Util.isAtLeastVersion("7.0.0")) return true;
        if (trial == null) {
            HashMap info = Registration.getLicenseInfo();
            if (info == null) {
                // This is a trial version and we do not have license info
                trial = new Boolean(true);
            } else {
                final byte[] signature = (byte[]) info.get(SIGNATURE_KEY);
                final String license = (String) info.get(LICENSE_CODE_KEY);
                boolean ok = false;
                // Missing either value leaves ok false, so the result is trial.
                if (signature != null && license != null) {
                    try {
                        ok = License.verify(license, getProductCode(), Registration.getDeviceSpecificInfo(), signature);
                    } catch (GeneralSecurityException gse) {
                        throw new RuntimeException(gse);
                    }
                }
                trial = new Boolean(!ok);
            }
        }
        return trial.booleanValue();
    }

    /**
     * Returns "none" when there is no map and null when the map has no code; the result goes into
     * server calls and the license-management URL.
     */
    public static String getLicenseCode() {
        HashMap info = getLicenseInfo();
        if (info == null) return "none";
        final String license = (String) info.get(LICENSE_CODE_KEY);
        return license;
    }

    /**
     * Later getLicenseInfo calls return null, so the per-device checks report trial, but the
     * memoized isTrial value is left as it was.
     */
    private static void clearLicenseInfo() {
        cachedLicenseInfo = null;
        File liCodeFile = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
        liCodeFile.delete();
    }

    /**
     * The first successful call reads the file and caches the map; later calls return the cache. A
     * missing file caches nothing, so each call checks the disk again. Class-not-found becomes an
     * unchecked exception.
     */
    private static HashMap getLicenseInfo() {
        try {
            if(cachedLicenseInfo != null) return cachedLicenseInfo;
            File liCodeFile = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
            if (liCodeFile.exists() == false) return null;
            FileInputStream fis = new FileInputStream(liCodeFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            HashMap info = (HashMap) ois.readObject();
            // Must be set before updateActivations, which calls back into this method and would
            // otherwise read the file again and recurse.
            cachedLicenseInfo = info;
            ois.close();
            // Loading triggers a server sync, so the returned map may already have been changed
            // and saved.
            updateActivations();

			return info;
        } catch (IOException ioe) {
            // an unreadable license file is treated as missing
            return null;
        } catch (ClassNotFoundException cnfe) {
            throw new RuntimeException(cnfe);
        }
    }

    /**
     * Does nothing when no map has been loaded or created.
     */
    public static void saveLicenseInfo() {
        if(cachedLicenseInfo != null) saveLicenseInfo(cachedLicenseInfo);
    }

    /**
     * Replaces the file's whole contents with this map and does not touch cachedLicenseInfo; write
     * failures become unchecked exceptions.
     */
    public static void saveLicenseInfo(HashMap info) {
        try {
            File liCodeFile = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(liCodeFile));
            oos.writeObject(info);
            oos.close();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Passes no device, so accepting a code on 7.0.0+ only stores it and shows the initial device
     * count.
     */
    public static void dialogForLicenseCode(Shell parentShell, boolean pressed, Reloadable s) {
        dialogForLicenseCode(parentShell, pressed,s,null,null);
    }

    /**
     * Builds a window with a message, a code field and Register, Purchase and Cancel buttons, then
     * returns without waiting. Register trims the code and checks it with License.check. A valid
     * code is stored and synced on 7.0.0+, or registered for the machine before that. An invalid
     * code either points to the right product's download or shows a "not a code" message while the
     * window stays open.
     */
    public static void dialogForLicenseCode(Shell parentShell, boolean pressed, final Reloadable s, final String udid, final String commonName) {
        ResourceBundle res = Resources.getLocalizedStringsBundle();
        Display theDisplay = parentShell.getDisplay();
        // PRIMARY_MODAL blocks input to the parent shell while this window is open.
        final Shell codeWindow = new Shell(theDisplay, SWT.PRIMARY_MODAL | SWT.BORDER | SWT.TITLE);
        codeWindow.setText("Unlock the Full " + Util.getProductName() + "!");
        // Two columns let the label and field share a row, while the message and button row span
        // both.
        int gridColumns = 2;
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = gridColumns;
        codeWindow.setLayout(gridLayout);
        codeWindow.setImages(Main.icons);
        Text text = new Text(codeWindow, SWT.READ_ONLY | SWT.WRAP);
        // pressed selects the wording for a user-started registration versus a trial reminder.
        if (pressed) {
            text.append("Thank you for registering your copy of " + Util.getProductName());
            text.append(". Please enter your license code below.");
            text.append(" If you do not have a license code, you can purchase one from our website.");

        } else {
            text.append("Thank you for using the " + Util.getProductName() + " trial.");
            text.append(" We hope you'll consider registering the software.");
            text.append(" You can purchase a license code from our website.");
        }
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.horizontalSpan = gridColumns;
        gridData.grabExcessHorizontalSpace = true;
        text.setLayoutData(gridData);
        text.setBackground(theDisplay.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        final Label codeLabel = new Label(codeWindow, SWT.NONE);
        codeLabel.setText("License Code:");
        final Text codeText = new Text(codeWindow, SWT.BORDER);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = gridColumns - 1;
        codeText.setLayoutData(gridData);
        codeText.setText("");

        Composite buttonGroup = new Composite(codeWindow, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        buttonGroup.setLayout(gridLayout);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = gridColumns;
        buttonGroup.setLayoutData(gridData);


        Button b = new Button(buttonGroup, SWT.PUSH);
        b.setText("       " + res.getString("REGISTER") + "       ");
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String code = codeText.getText();
                // Trimming lets a pasted code with surrounding spaces pass the check.
                if (code != null) code = code.trim();
                if (License.check(code, Registration.getProductCode()) == License.CodeCheckResult.OK) {
                	if(Util.isAtLeastVersion("7.0.0")) {
                		Registration.setLicenseInfo(code);
                		Registration.saveLicenseInfo();
                        // The code is now in the cache, so this fetches the server's activation
                        // list and signatures for devices already activated under the code.
                        updateActivations();

		                if(udid != null) {
		                	// Now that a code is stored, registerUDID goes to the server instead
		                	// of reopening this dialog.
		                	codeWindow.close();
                            Registration.registerUDID(udid, commonName, parentShell, s);
			                s.reload();
			                // Returns early so codeWindow.close below is not reached a second
			                // time.
			                return;
		                } else {
			                Main.dialogIt("Thank you for registering! Your license code is initially valid for " + remainingActivations()+ " devices. Please activate the iPhones and iPads you are interested in viewing.", "Registration Complete!", theDisplay,null,new Main.DialogResponder() {
			                    public void okPressed() {
			                        Util.openURLInBrowser("http://faq.softvendor.example/solution/articles/166836-i-see-messages-that-my-phone-is-not-activated-what-does-that-mean-", true);
			                    }
			                },parentShell);
			                s.reload();
		                }
                	} else Registration.registerWithDialog(theDisplay, code);

                    codeWindow.close();
                } else {
                    // The code failed the check; if it carries a product code for a different,
                    // known product, the user is sent to that product's download instead.
                    Byte codePC = License.getProductCode(code);
                    if (codePC != null) {
                        byte pc = codePC.byteValue();
                        if (pc != getProductCode()) {
                            final String[] info = infoForProductCode(pc);
                            if (info != null) {
                                String dialogText = "This license code is for " + info[0] + " and this program is " + Util.getMajorVersionString() + ". Press OK to download the correct program.";
                                Main.dialogIt(dialogText, "License is For Another Program", theDisplay, new Main.DialogResponder() {
                                    public void okPressed() {
                                        Util.openURLInBrowser(info[1], true);
                                    }
                                },parentShell);
                                codeWindow.close();
                                return;
                            }
                        }
                    }
                    // The code window is passed as parent and left open, so the user can correct
                    // the code.
                    Main.dialogIt(res.getString("REGISTER_NOT_A_CODE"), res.getString("REGISTER_NOT_A_CODE_TITLE"), theDisplay, null, codeWindow, false, false, 350, 200);
                }
            }
        });
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        b.setLayoutData(gridData);

        b = new Button(buttonGroup, SWT.PUSH);
        b.setText("    " + res.getString("PURCHASE_CODE") + "    ");
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                codeWindow.close();
                openPurchasePage();
            }
        });
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        b.setLayoutData(gridData);

        b = new Button(buttonGroup, SWT.PUSH);
        b.setText("    " + res.getString("CANCEL") + "    ");
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                codeWindow.close();
            }
        });
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        b.setLayoutData(gridData);

        // Requests 500x150; Util decides the final size and position relative to the parent.
        Rectangle clientConstraints = Util.calculateWindowLocation(parentShell, theDisplay, 500, 150);
        codeWindow.setSize(clientConstraints.width, clientConstraints.height);
        codeWindow.setLocation(clientConstraints.x, clientConstraints.y);
        codeWindow.open();
    }

    /**
     * Maps the product kind to a localized purchase string; kinds not listed use the text-message
     * entry.
     */
    private static String getUpgradeLink() {
        ResourceBundle res = Resources.getLocalizedStringsBundle();
        switch (Kind.softwareKind) {
            case VOICEMAIL:
                return res.getString("PURCHASE_VOICEMAIL");
            case SCAVENGER:
                return res.getString("PURCHASE_SCAVENGER");
            case ADDRESSBOOK:
                return res.getString("PURCHASE_ADDRESSBOOK");
            default:
                return res.getString("PURCHASE_TEXTMESSAGE");
        }
    }

    /**
     * Scavenger and address-book kinds share a page; kinds not listed open the general shop.
     */
    public static void openPurchasePage() {
        Resources.getLocalizedStringsBundle();
        String url;
        switch (Kind.softwareKind) {
        	case TEXTMESSAGE:
        		url = "https://softvendor.example/purchase-text-message.html";
        		break;
            case VOICEMAIL:
            	url = "https://softvendor.example/purchase-voicemail.html";
            	break;
            case SCAVENGER:
            case ADDRESSBOOK:
            	url = "https://softvendor.example/purchase-backup-browser.html";
            	break;
            case REPAIR:
            	url = "https://softvendor.example/purchase-backup-repair.html";
            	break;
            case WHATSAPP:
            	url = "https://softvendor.example/purchase-whatsapp.html";
            	break;
            default:
            	url = "https://shop.softvendor.example/";
            	break;
        }

        Util.openURLInBrowser(url, true);
    }


    /**
     * Registers the machine on the pre-7.0.0 path while a progress window is shown. The server
     * call runs inside this method, and its signature is verified against the application
     * directory. On success a new map with the signature and code replaces the license file, and a
     * dialog exits the program on OK. Otherwise a message chosen by the failure is shown, and
     * unexpected exceptions go to the crash reporter.
     */
    private static void registerWithDialog(final Display display, final String code) {
        Shell myWindow = null;
        ResourceBundle res = Resources.getLocalizedStringsBundle();
        try {
            myWindow = new Shell(display, SWT.CLOSE | SWT.TITLE);
            myWindow.setText(res.getString("REGISTER_WORKING"));
            myWindow.setImages(Main.icons);
            Rectangle clientConstraints = Util.calculateWindowLocation(null, display, 400, 100);
            myWindow.setSize(clientConstraints.width, clientConstraints.height);
            myWindow.setLocation(clientConstraints.x, clientConstraints.y);
            myWindow.setLayout(new GridLayout());
            final ProgressBar myProgressBar = new ProgressBar(myWindow, SWT.INDETERMINATE | SWT.HORIZONTAL | SWT.SMOOTH);
            GridData pbgd = new GridData();
            pbgd.horizontalAlignment = GridData.FILL;
            myProgressBar.setLayoutData(pbgd);
            final Text myTextArea = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL);
            GridData gridData = new GridData();
            gridData.verticalAlignment = GridData.FILL;
            gridData.grabExcessVerticalSpace = true;
            gridData.horizontalAlignment = GridData.FILL;
            gridData.grabExcessHorizontalSpace = true;
            myTextArea.setLayoutData(gridData);
            myTextArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            myTextArea.append(res.getString("REGISTER_SENDING"));
            myWindow.pack();
            myWindow.open();
            // These defaults stay in place when the server answers but the signature does not
            // verify.
            String registerFailText = res.getString("REGISTER_CODE_MAXED");
            String registerFailTitle = res.getString("REGISTER_CODE_MAXED_TITLE");
            boolean ok = false;
            byte[] signature = null;
            try {
                signature = License.registerOLD(host, code, Registration.getProductCode(), getDeviceSpecificInfo());
	            ok = License.verify(code, Registration.getProductCode(), getDeviceSpecificInfo(), signature);
            } catch (UnknownHostException uhe) {
            	registerFailText = res.getString("REGISTER_CONN_FAILED");
                registerFailTitle = res.getString("REGISTER_CONN_FAILED_TITLE");
            } catch (SocketTimeoutException ste) {
            	registerFailText = res.getString("REGISTER_TIMEOUT");
                registerFailTitle = res.getString("REGISTER_TIMEOUT_TITLE");
            } catch (IOException ioe) {
                System.out.println(ioe);
                registerFailText = res.getString("REGISTER_CONN_UNKNOWN");
                registerFailTitle = res.getString("REGISTER_CONN_UNKNOWN_TITLE");
            }
            if (ok) {
                // A new map is written instead of the cached one; the cache is not updated, and
                // the success dialog ends the process.
                HashMap info = new HashMap();
                info.put(SIGNATURE_KEY, signature);
                info.put(LICENSE_CODE_KEY, code);
                Registration.saveLicenseInfo(info);
                Shell s = Main.dialogIt(res.getString("REGISTER_SUCCESS") + " " + Util.getProductName() + " " + res.getString("REGISTER_SUCCESS_MSG"), res.getString("REGISTER_SUCCESS"), display,
                        new Main.DialogResponder() {
                            public void okPressed() {
                                System.exit(0);
                            }
                        }, null);
                s.open();
            } else {
                Main.dialogIt(registerFailText + " " + res.getString("REGISTER_CONTACT_US"), registerFailTitle, display, null);
            }
        } catch (Exception e) {
            Main.runCrashReporter(display, e);
        }

    }

    /**
     * Asks the server for the latest version under the stored code. It returns null with no map,
     * no code or an I/O error. If the code fails the check or the server returns null, it deletes
     * the license, disables the shell, shows an invalid-license dialog that exits on OK, and
     * returns "0.0.0".
     */
    public static String getLatestVersionNumber(final Shell toErrorInto) {
        HashMap info = getLicenseInfo();
        if (info == null) {
            System.out.println("INFO IS NULL");
            return null;
        }
        final String license = (String) info.get(LICENSE_CODE_KEY);
        if(license == null) {
	        return null;
        }
        byte pc = getProductCode();
        final String[] version = new String[] { null };
        if (License.check(license, pc) == License.CodeCheckResult.OK) {
        	try {
        		version[0] = License.lookup(host, license, pc);
            } catch (IOException e) {
            	return null;
			}
        }
        if(version[0] == null) {
        	final Display display = toErrorInto.getDisplay();
        	ResourceBundle res = Resources.getLocalizedStringsBundle();
            clearLicenseInfo();
            toErrorInto.setEnabled(false);
            Main.dialogIt(res.getString("LICENSE_NOT_VALID"), res.getString("REGISTER_CODE_INVALID_TITLE"),display, new Main.DialogResponder() {
                public void okPressed() {
                    System.exit(0);
                }
            }, toErrorInto);
			// Returned while the invalid-license dialog is still open.
			return "0.0.0";
        }
        return version[0].trim();
    }

    /**
     * Reads the product's update page as one token ("\\A" matches only at input start), e.g. code
     * 'E' gives ".../updates/E.html". It returns whether the running version is at least that
     * text, and true on any failure, including an empty page.
     */
    public static boolean isLatestVersionUnregistered() {
        try {
            String out = new Scanner(new URL("http://softvendor.example/updates/" + Character.toString((char)getProductCode()) + ".html").openStream(), "UTF-8").useDelimiter("\\A").next();
            if (out == null) return true;
            return Util.isAtLeastVersion(out.trim());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The product code is sent as its decimal value, so 'E' becomes product=69; with no map the
     * code is "none".
     */
    public static void openLicenseManagement() {
        Util.openURLInBrowser("http://softvendor.example/license-management/info.php?licensecode="+getLicenseCode()+"&product="+((int)getProductCode()), true);
    }

}
