/*
 * Checked exception that carries a message and an integer code, set once at construction and read
 * through getCode.
 */
package im.getsocial.sdk;

/**
 * An error reported by the API or by a login provider, with its code (-1 when there is none).
 */
public class GetSocialApiException extends Exception {

  private final int code;

  public GetSocialApiException(String message, int code) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
