import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** BATTERY (Decipher Battery Status) on the phone the device stand-in serves. */
public class BatteryStatusTest {
	/**
	 * This phone's folder under TestPages.phones() holds its DeviceInfo.plist.
	 */
	static final String UDID = "5e1f2a3b4c5d6e7f8091a2b3c4d5e6f708192a3b";
	static TestPages pages;

	@BeforeClass
	public static void open() throws Exception {
		TestPages.setUp("BATTERY");
		pages = new TestPages(new BatteryStatusUI(TestPages.display));
	}

	/**
	 * Run before and after each test, since tests add and delete phone folders.
	 */
	@Before
	@After
	public void phone() throws Exception {
		TestPages.resetPhones();
	}

	private void deviceList() {
		pages.load("res/battery/welcome.html");
		pages.waitFor("location.href.endsWith('welcome.html') && $('#update_available').length");
		pages.click("a[href='device_select.html']");
		// A hidden #loading_info means the device scan has finished.
		pages.waitFor("location.href.endsWith('device_select.html') && $('#loading_info').is(':hidden')");
	}

	/** welcome, the device list with the phone's name and model, then its battery figures */
	@Test
	public void scanShowsBattery() {
		deviceList();
		String list = pages.text("#device_list");
		assertTrue(list, list.contains("Test iPhone") && list.contains("iPhone 6") && list.contains(UDID));
		pages.click("#device_list a[href*='" + UDID + "']");
		pages.waitFor("location.href.endsWith('battery_scan.html') && $('#analysis_results').is(':visible')");
		assertEquals("Test iPhone", pages.text("#device_name"));
		assertEquals("iPhone 6", pages.text("#device_model"));
		String results = pages.text("#analysis_results");
		// Figures from the battery answer served for this phone.
		assertTrue(results, results.contains("CycleCount: 312") && results.contains("Design Capacity: 1810") && results.contains("Capacity Now: 1642"));
	}

	/** a phone whose battery answer holds no GasGauge (an iOS too old to give it) */
	@Test
	public void phoneWithoutGasGauge() throws Exception {
		// A second phone: the copied DeviceInfo.plist makes it listed, and its Battery.plist is an
		// empty dictionary.
		File old = new File(TestPages.phones(), "00000000000000000000000000000000000000aa");
		FileUtils.copyFile(new File(TestPages.phones(), UDID + "/DeviceInfo.plist"), new File(old, "DeviceInfo.plist"));
		Files.writeString(new File(old, "Battery.plist").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict/></plist>");
		deviceList();
		pages.click("#device_list a[href*='" + old.getName() + "']");
		pages.waitFor("location.href.endsWith('battery_scan.html') && $('#analysis_results').is(':visible')");
		assertTrue(pages.text("#analysis_results").contains("iOS version too old"));
	}

	/** with no phone connected the list says so instead of stopping half way */
	@Test
	public void noPhoneConnected() throws Exception {
		// Removing the only phone folder leaves no phone connected.
		FileUtils.deleteDirectory(new File(TestPages.phones(), UDID));
		deviceList();
		assertTrue(pages.visible("#nodevice"));
		assertEquals(0, pages.count("#device_list a"));
	}

	/** the licence-management link is handled by the program (the rundll32 stand-in), not loaded as a page */
	@Test
	public void licenseManagementLink() {
		pages.load("res/battery/welcome.html");
		pages.waitFor("location.href.endsWith('welcome.html') && $('#update_available').length");
		pages.click("a[href='licmgmt.html']");
		// Passes only when the program handles the link and no page is loaded for it.
		pages.waitHandled("licmgmt.html");
	}
}
