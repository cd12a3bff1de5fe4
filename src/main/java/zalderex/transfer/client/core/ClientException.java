package zalderex.transfer.client.core;

/**
 * The failure of a transfer step, with an optional detail such as the file name or the limit.
 */
@SuppressWarnings("serial")
public class ClientException extends Exception {

  /**
   * The extra message.
   */
  private String extMessage = null;

  /**
   * Constructor.
   * @param message the message.
   */
  public ClientException(String message) {
    super(message);
  }

  /**
   * Constructor.
   * @param message the message.
   * @param extMessage the extra message.
   */
  public ClientException(String message, String extMessage) {
    super(message);
    // Null when only the message is given; the controller puts the file name or the configured
    // limit here.
    this.extMessage = extMessage;
  }

  /**
   * Returns the extra message.
   */
  public String getExtMessage() {
    return extMessage;
  }
}
