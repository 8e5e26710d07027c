public class PDBException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDBException(String message) {
		super(message);
	}
}
