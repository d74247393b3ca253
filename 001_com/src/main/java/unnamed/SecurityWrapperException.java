/*
 * Unchecked exception carrying a message and, optionally, the exception that caused it.
 */
package unnamed;

public final class SecurityWrapperException extends RuntimeException {
  public SecurityWrapperException(String message, Exception cause) {
    super(message, cause);
  }
  
  public SecurityWrapperException(String message) {
	    super(message);
	  }
}
