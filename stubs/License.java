// Stand-in for the licence-server client and its offline code check, which can't be had here.
// It refuses everything: no code is valid, nothing is verified, and the server is never reached.
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

public class License {
	public enum CodeCheckResult { OK, INVALID }

	public static CodeCheckResult check(String code, byte pc) {
		return CodeCheckResult.INVALID;
	}

	public static Byte getProductCode(String code) {
		return null;
	}

	public static boolean verify(String code, byte pc, String subject, byte[] signature) throws GeneralSecurityException {
		return false;
	}

	public static byte[] register(String host, String code, byte pc, String udid, String commonName) throws IOException {
		throw new IOException("licensing unavailable");
	}

	public static byte[] registerOLD(String host, String code, byte pc, String deviceInfo) throws IOException {
		throw new IOException("licensing unavailable");
	}

	public static int remainingActivations(String host, String code, byte pc) {
		return 0;
	}

	public static ArrayList<String[]> getActivations(String host, String code, byte pc) {
		return null;
	}

	public static String lookup(String host, String code, byte pc) throws IOException {
		throw new IOException("licensing unavailable");
	}
}
