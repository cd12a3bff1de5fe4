package zalderex.transfer.client.core;

import java.io.File;
import java.io.IOException;

/**
 * A filter that turns a file, or the list of a batch, into a new file.
 */
public interface Filter {

  /**
   * Returns the filter extension.
   */
  String getExtension();

  /**
   * Filters the source.
   * @param source a File for a plain filter, the List of files for a preprocessing filter.
   * @param folder the folder of the output.
   * @return the output file.
   */
  File filter(Object source, File folder) throws IOException;
}
