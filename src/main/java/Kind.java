public class Kind {
	public enum SoftwareKind { TEXTMESSAGE, VOICEMAIL, TMATTACH, SCAVENGER, ADDRESSBOOK, WHATSAPP, REPAIR, CLEANER, BATTERY }

	// the product is picked with -Dkind=NAME; program arguments turn webkit off (Main.check_webkit)
	public static final SoftwareKind softwareKind = SoftwareKind.valueOf(System.getProperty("kind", "TEXTMESSAGE"));
}
