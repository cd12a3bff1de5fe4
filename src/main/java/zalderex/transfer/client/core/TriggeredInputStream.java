package zalderex.transfer.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * An input stream that tells the transfer listeners of each read.
 */
public class TriggeredInputStream extends FilterInputStream {

  /**
   * The event handlers.
   */
  private List eventHandlerList = null;

  /**
   * Constructor.
   * @param in the stream to read.
   * @param eventHandlerList the event handlers.
   */
  public TriggeredInputStream(InputStream in, List eventHandlerList) {
    super(in);
    this.eventHandlerList = eventHandlerList;
  }

  /**
   * Reads one byte.
   */
  public int read() throws IOException {
    int b = super.read();
    // End of stream (-1) fires no event.
    if(b >= 0)
      dataRead(1);
    return b;
  }

  /**
   * Reads bytes into a buffer.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    // Only positive counts are reported: -1 at end of stream and 0 for a zero-length request fire
    // nothing.
    if(n > 0)
      dataRead(n);
    return n;
  }

  /**
   * Calls dataRead on every transfer listener.
   * @param n the read size.
   */
  private void dataRead(long n) {
    for(Iterator it = eventHandlerList.iterator(); it.hasNext();) {
      Object handler = it.next();
      // The list may hold handlers of other kinds; only transfer listeners get dataRead.
      if(handler instanceof TransferListener)
        ((TransferListener) handler).dataRead(n);
    }
  }
}
