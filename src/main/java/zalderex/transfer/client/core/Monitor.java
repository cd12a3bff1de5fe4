package zalderex.transfer.client.core;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs, every period, the bytes and files sent so far.
 */
public class Monitor implements Runnable, TransferListener {
  private final static Log log = LogFactory.getLog(Monitor.class);

  /**
   * The period in seconds.
   */
  private int period = 0;

  /**
   * The bytes read for sending.
   */
  private volatile long bytes = 0;

  /**
   * The files sent.
   */
  private volatile long files = 0;

  /**
   * Constructor: registers the monitor with the controller.
   * @param controller the controller.
   * @param period the period in seconds.
   */
  public Monitor(TransferController controller, int period) {
    this.period = period;
    // Registered in the constructor, so counting starts before the logging thread runs.
    controller.addEventHandler(this);
  }

  /**
   * Logs until the thread is interrupted.
   */
  public void run() {
    try {
      while(!Thread.currentThread().isInterrupted()) {
        // Sleeps first, so the first line is logged after one period.
        Thread.sleep(period * 1000L);
        log.info(bytes+" bytes and "+files+" files sent");
      }
    }
    catch(InterruptedException e) {
      log.debug("Monitor stopped");
    }
  }

  public void transferTriggered(List common, int numSource) {}

  public void transferDone(List common) {}

  public void transferStarted(Object destination, long size) {}

  public void dataRead(long size) {
    bytes += size;
  }

  public void transferCompleted(Object destination, byte[] datas) {
    // Fired once for each send, so every part of a split file and every target counts as one file.
    files++;
  }

  public void transferCancelled() {}

  public void transferFailed(ClientException e) {}
}
