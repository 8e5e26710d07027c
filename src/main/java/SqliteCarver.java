import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads what deleted rows leave in a SQLite file, from the raw bytes rather than through SQL:
 * the freelist pages and the free space (freeblocks, unallocated area) of the b-tree pages.
 * Serves PDB.recoverFromFile and WhatsAppRecoverySummary.recoverWAFromFile.
 */
public class SqliteCarver {
	/** value of a column whose bytes were overwritten */
	public static final Object LOST = new Object();

	private static int u16(byte[] b, int i) {
		return ((b[i] & 0xff) << 8) | (b[i+1] & 0xff);
	}

	private static int u32(byte[] b, int i) {
		return (u16(b, i) << 16) | u16(b, i+2);
	}

	/** each chunk of free space in the file, in file order; none if it is not a SQLite file */
	public static ArrayList<byte[]> freeChunks(String path) throws IOException {
		ArrayList<byte[]> chunks = new ArrayList<byte[]>();
		byte[] f = Files.readAllBytes(new File(path).toPath());
		if (f.length < 100 || !new String(f, 0, 15, "US-ASCII").equals("SQLite format 3")) return chunks;
		// A stored page size of 1 stands for 65536, which does not fit in the two-byte field.
		int pageSize = u16(f, 16) == 1 ? 65536 : u16(f, 16);
		// Byte 20 is the reserved space at the end of each page; only the first "usable" bytes
		// hold b-tree or freelist data.
		int usable = pageSize - (f[20] & 0xff);
		int pages = f.length / pageSize;

		// freelist: trunk pages list leaf pages, all of which are free
		HashSet<Integer> free = new HashSet<Integer>();
		// free.add returning false ends the walk when a trunk repeats, so a looping chain cannot
		// run forever.
		for (int trunk = u32(f, 32); trunk > 0 && trunk <= pages && free.add(trunk); ) {
			int t = (trunk - 1) * pageSize;
			// The leaf count is clamped so the list stays inside the usable area, e.g. 4096 usable
			// bytes allow at most (4096 - 8) / 4 = 1022 leaves.
			int n = Math.max(0, Math.min(u32(f, t + 4), (usable - 8) / 4));
			for (int i = 0; i < n; i++) {
				int leaf = u32(f, t + 8 + 4 * i);
				if (leaf > 0 && leaf <= pages && free.add(leaf))
					chunks.add(slice(f, (leaf - 1) * pageSize, leaf * pageSize));
			}
			// The rest of the trunk page after its leaf list holds no live data either.
			chunks.add(slice(f, t + 8 + 4 * n, t + usable));
			trunk = u32(f, t);
		}

		// b-tree pages: unallocated area and freeblocks
		for (int pg = 1; pg <= pages; pg++) {
			if (free.contains(pg)) continue;
			int base = (pg - 1) * pageSize;
			// Page 1 starts with the 100-byte file header, so its b-tree header comes after it.
			int h = base + (pg == 1 ? 100 : 0);
			int type = f[h];
			if (type != 2 && type != 5 && type != 10 && type != 13) continue;
			// Interior page headers (types 2, 5) are 12 bytes and leaf headers (10, 13) are 8; the
			// cell pointer array of two bytes per cell follows.
			int cells = h + (type < 8 ? 12 : 8) + 2 * u16(f, h + 3);
			// A content start of 0 means 65536.
			int content = u16(f, h + 5) == 0 ? 65536 : u16(f, h + 5);
			if (base + content > cells) chunks.add(slice(f, cells, base + Math.min(content, usable)));
			// guard caps the chain at usable steps, so a freeblock list that loops still ends.
			for (int fb = u16(f, h + 1), guard = 0; fb > 0 && fb + 4 <= usable && guard < usable; fb = u16(f, base + fb), guard++) {
				// Skips the 4-byte freeblock header (next offset, block size), which overwrote the
				// start of the deleted cell.
				chunks.add(slice(f, base + fb + 4, base + Math.min(fb + u16(f, base + fb + 2), usable)));
			}
		}
		return chunks;
	}

	private static byte[] slice(byte[] f, int from, int to) {
		byte[] r = new byte[Math.max(0, to - from)];
		System.arraycopy(f, from, r, 0, r.length);
		return r;
	}

	private static boolean fits(String decl, long st) {
		// Serial types 10 and 11 are reserved and never appear in a valid record.
		if (st == 10 || st == 11) return false;
		decl = decl == null ? "" : decl.toUpperCase();
		if (decl.contains("INT")) return st <= 9;
		// Text serial types are odd and at least 13; 0 is NULL.
		if (decl.contains("CHAR") || decl.contains("CLOB") || decl.contains("TEXT")) return st == 0 || (st >= 13 && st % 2 == 1);
		return true;
	}

	private static int length(long st) {
		// For example, text type 25 is (25 - 12) / 2 = 6 bytes and blob type 18 is 3 bytes.
		if (st >= 12) return (int)((st - 12) / 2);
		return new int[]{0, 1, 2, 3, 4, 6, 8, 8, 0, 0}[(int)st];
	}

	/**
	 * Reads a record of a table whose declared column types are decl (column 0 being the INTEGER PRIMARY KEY,
	 * whose bytes the freeblock header may have overwritten) with the serial type of column 1 at c[pos].
	 * Fills values (Long, Double, byte[] for text and blob, null, or LOST where the chunk ends) and returns
	 * the end of what was read, or -1 if no such record starts there.
	 */
	public static int readRecord(byte[] c, int pos, String[] decl, Object[] values) {
		long[] st = new long[decl.length];
		int p = pos;
		for (int i = 1; i < decl.length; i++) {
			long v = 0;
			int k = 0;
			for (; k < 9; k++) {
				if (p >= c.length) return -1;
				int b = c[p++] & 0xff;
				// The ninth varint byte contributes all 8 bits, with no continuation flag.
				if (k == 8) { v = (v << 8) | b; break; }
				v = (v << 7) | (b & 0x7f);
				if (b < 0x80) break;
			}
			if (v < 0 || v > Integer.MAX_VALUE || !fits(decl[i], v)) return -1;
			st[i] = v;
		}
		values[0] = null;
		for (int i = 1; i < decl.length; i++) {
			int len = length(st[i]);
			if (p + len > c.length) {
				// Setting p to the end makes every later column that needs bytes LOST as well;
				// zero-length types (NULL, 0, 1) are still read.
				values[i] = LOST;
				p = c.length;
				continue;
			}
			if (st[i] == 0) values[i] = null;
			else if (st[i] == 8 || st[i] == 9) values[i] = Long.valueOf(st[i] - 8);
			else if (st[i] >= 12) values[i] = slice(c, p, p + len);
			else {
				// The first byte is sign-extended, so big-endian integers of any width come out as
				// two's complement.
				long v = c[p];
				for (int k = 1; k < len; k++) v = (v << 8) | (c[p + k] & 0xff);
				values[i] = st[i] == 7 ? (Object)Double.longBitsToDouble(v) : (Object)Long.valueOf(v);
			}
			p += len;
		}
		return p;
	}

	/** runs of at least min bytes of printable text (UTF-8) in c[from..to) */
	public static ArrayList<byte[]> textRuns(byte[] c, int from, int to, int min) {
		ArrayList<byte[]> runs = new ArrayList<byte[]>();
		int start = from;
		for (int i = from; i <= to; i++) {
			// Treating i == to as a 0 byte flushes a run that reaches the end of the range.
			int b = i < to ? c[i] & 0xff : 0;
			// Bytes from 0x80 to 0xf7 count as UTF-8 lead or continuation bytes; control bytes and
			// 0x7f end a run.
			if (b >= 0x20 && b != 0x7f && b < 0xf8) continue;
			if (i - start >= min) runs.add(slice(c, start, i));
			start = i + 1;
		}
		return runs;
	}
}
