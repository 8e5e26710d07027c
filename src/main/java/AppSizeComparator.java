/*
 * Sorts app property dictionaries by total disk usage, static plus dynamic, largest first. A
 * missing key counts as zero, so an entry with neither key sorts after every app with a nonzero
 * total.
 */
import com.dd.plist.NSDictionary;

import java.util.Comparator;

class AppSizeComparator implements Comparator<NSDictionary> {
	@Override
	public int compare(NSDictionary d1, NSDictionary d2) {
		long static1 = BrowserUI.getLongOrDefault(d1, "StaticDiskUsage", 0);
		long static2 = BrowserUI.getLongOrDefault(d2, "StaticDiskUsage", 0);
		long dynamic1 = BrowserUI.getLongOrDefault(d1, "DynamicDiskUsage", 0);
		long dynamic2 = BrowserUI.getLongOrDefault(d2, "DynamicDiskUsage", 0);
		long l1 = static1 + dynamic1;
		long l2 = static2 + dynamic2;
		if(l1 == l2)
			return 0;
		if(l1 > l2)
			return -1;
		else
			return 1;
	}
}
