package zalderex.transfer.client.core;

import java.util.List;

/**
 * Receives the events of a transfer batch.
 */
public interface TransferListener {

  /**
   * Called when a batch is triggered for a target.
   * @param common the items of the batch.
   * @param numSource the index of the target.
   */
  void transferTriggered(List common, int numSource);

  /**
   * Called when a batch is done for a target.
   * @param common the items of the batch.
   */
  void transferDone(List common);

  /**
   * Called when a file or part starts.
   * @param destination the file.
   * @param size the length in bytes.
   */
  void transferStarted(Object destination, long size);

  /**
   * Called when bytes are read for sending.
   * @param size the read size in bytes.
   */
  void dataRead(long size);

  /**
   * Called when a file or part is sent.
   * @param destination the file.
   * @param datas the server response.
   */
  void transferCompleted(Object destination, byte[] datas);

  /**
   * Called when a batch is cancelled.
   */
  void transferCancelled();

  /**
   * Called when a batch fails.
   * @param e the failure.
   */
  void transferFailed(ClientException e);
}
