/**
 * Thrown by PFile when the plone_sync tool cannot be reached or gives an unexpected answer.
 */
public class PFileException extends Exception {
	private static final long serialVersionUID = 1L;
	public PFileException(String message) {
		super(message);
	}
}
