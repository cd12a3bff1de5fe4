package zalderex.transfer.client.core;

/**
 * Receives the events of the filters.
 */
public interface FilterListener {

  /**
   * Called when a data packet is filtered.
   * @param size the filtered size in bytes.
   */
  void dataFiltered(long size);

  /**
   * Called when a filter is starting.
   * @param source the source to filter.
   * @param extension the filter extension.
   * @param destination the filter.
   */
  void filterStarting(Object source, String extension, Object destination);

  /**
   * Called when a filter begins.
   * @param source the source to filter.
   * @param extension the filter extension.
   * @param destination the filter.
   */
  void filterStarted(Object source, String extension, Object destination);

  /**
   * Called when a filter is completed.
   * @param destination the filter output.
   * @param extension the filter extension.
   */
  void filterCompleted(Object destination, String extension);

  /**
   * Called when a filter has failed.
   * @param e the failure.
   */
  void filterFailed(ClientException e);
}
