package zalderex.transfer.client.core;

/**
 * Receives the events of a file sent in parts.
 */
public interface SplitListener {

  /**
   * Called before the parts of a file are written.
   * @param file the file.
   * @param length the file length in bytes.
   * @param chunkSize the part size in bytes.
   * @param amount the number of parts.
   * @param id the identifier of the split.
   */
  void splitTriggered(Object file, long length, long chunkSize, long amount, String id);

  /**
   * Called when a part starts.
   * @param index the part index, from 1.
   * @param length the part length in bytes.
   */
  void splitStarted(int index, long length);

  /**
   * Called when a data packet of a part is written.
   * @param size the written size in bytes.
   */
  void dataSplit(long size);

  /**
   * Called when a part is written.
   * @param index the part index.
   */
  void splitCompleted(int index);

  /**
   * Called when a part could not be written.
   * @param index the part index.
   * @param e the failure.
   */
  void splitFailed(int index, ClientException e);
}
