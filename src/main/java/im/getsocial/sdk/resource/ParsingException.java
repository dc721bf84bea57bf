/*
 * Checked exception that wraps the cause of a failed resource parse.
 */
package im.getsocial.sdk.resource;

public class ParsingException extends Exception {

  private static final long serialVersionUID = 6495098033470132691L;


  public ParsingException(Throwable t) {
    super(t);
  }
}
