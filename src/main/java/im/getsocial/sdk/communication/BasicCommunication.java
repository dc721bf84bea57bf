package im.getsocial.sdk.communication;

/**
 * Represents a generic HTTP communication with a fixed URL.
 */
public class BasicCommunication extends Communication {
  private String url;

  public BasicCommunication(String url) {
    super();

    this.url = url;
  }

  /**
   * Returns the URL, which will be called.
   */
  @Override
  public String getUrl() {
    return this.url;
  }

  /**
   * Overridden only to widen access: the base class declares setMethod protected, and this makes
   * it public.
   */
  @Override
  public void setMethod(Method method) {
    super.setMethod(method);
  }
}
