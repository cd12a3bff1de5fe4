package zalderex.transfer.client.core;

/**
 * Receives the events of the checksum computation.
 */
public interface ChecksumListener {

  /**
   * Called when the checksum starts.
   * @param name the digest name.
   */
  void checksumStarted(String name);

  /**
   * Called when the checksum is computed.
   * @param name the digest name.
   */
  void checksumCompleted(String name);
}
