package zalderex.transfer.client.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates the transfer controllers by class name.
 */
public class TransferFactory {
  private final static Log log = LogFactory.getLog(TransferFactory.class);

  /**
   * The single instance.
   */
  private final static TransferFactory instance = new TransferFactory();

  /**
   * Returns the single instance.
   */
  public static TransferFactory getInstance() {
    return instance;
  }

  /**
   * Creates a controller with its no-argument constructor.
   * @param className the controller class name.
   * @return the controller, or null when it cannot be created.
   */
  public TransferController getTransferController(String className) {
    // Any failure, such as a class that cannot be found, one with no public no-argument
    // constructor, or one that is not a TransferController, is logged and gives null, so callers
    // must check for null.
    try {
      return (TransferController) Class.forName(className).newInstance();
    }
    catch(Exception e) {
      log.error("Cannot create "+className, e);
      return null;
    }
  }
}
