/**
 * Represents a file tree summary for a particular directory in the decrypted
 * filesystem.
 * 
 */
class ScavengerFileTreeSummary extends ScavengerSummary {
	/**
	 * Record at the top of the tree, set once by the constructor.
	 */
	private MBDB.Record root;
	private String title = "File Tree";
	private String icon = "appdata.png";

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getImageName() {
		return icon;
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Files";
	}

	@Override
	public String getLoadingMessage() {
		return "Computing files...";
	}

	/**
	 * Always enabled, unlike the backup-driven summaries. The given title and icon replace the
	 * field defaults, and the root record is kept for getRoot.
	 */
	public ScavengerFileTreeSummary(MBDB.Record aRoot, String title, String icon) {
		System.out.println("file tree rooted at: " + aRoot);
		root = aRoot;
		isEnabled = true;
		this.title = title;
		this.icon = icon;
	}

	public MBDB.Record getRoot() {
		return root;
	}
}
