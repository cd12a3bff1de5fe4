package zalderex.transfer.client.core;

/**
 * Receives the events of the zip on the fly.
 */
public interface CompressListener {

  /**
   * Called when the compression starts.
   * @param file the file to compress.
   * @param length its length in bytes.
   */
  void compressStarted(Object file, long length);

  /**
   * Called when a data packet is compressed.
   * @param size the compressed size in bytes.
   */
  void dataCompressed(long size);

  /**
   * Called when the compression is completed.
   * @param file the zip file.
   * @param length the zip length in bytes.
   */
  void compressCompleted(Object file, long length);

  /**
   * Called when the compression failed.
   * @param e the failure.
   */
  void compressFailed(ClientException e);

  /**
   * Called when the compression is cancelled.
   */
  void compressCancelled();
}
