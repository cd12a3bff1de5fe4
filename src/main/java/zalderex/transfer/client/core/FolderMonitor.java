package zalderex.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends, every period, the files of the "startdir" folder that are new or changed.
 */
public class FolderMonitor implements Runnable {
  private final static Log log = LogFactory.getLog(FolderMonitor.class);

  /**
   * The controller.
   */
  private TransferController controller = null;

  /**
   * The period in seconds.
   */
  private int period = 0;

  /**
   * The lastModified of each file handed on.
   */
  private HashMap sent = new HashMap();

  /**
   * Constructor.
   * @param controller the controller.
   * @param period the period in seconds.
   */
  public FolderMonitor(TransferController controller, int period) {
    this.controller = controller;
    this.period = period;
  }

  /**
   * Watches the folder until the thread is interrupted.
   */
  public void run() {
    try {
      // An interrupt during the sleep ends the loop through the catch; the flag is also checked
      // between rounds.
      while(!Thread.currentThread().isInterrupted()) {
        // Read again every round, so a new startdir applies from the next scan. An unset or
        // unreadable folder sends nothing.
        String folder = controller.getRawConf().getProperty("startdir");
        File[] files = (folder != null) ? new File(folder).listFiles() : null;
        List list = new ArrayList();
        for(int i = 0; files != null && i < files.length; i++) {
          Long modified = new Long(files[i].lastModified());
          // Only plain files at the top level are taken. A file is handed on again only when its
          // lastModified differs from the one recorded.
          if(files[i].isFile() && !modified.equals(sent.get(files[i]))) {
            sent.put(files[i], modified);
            list.add(files[i]);
          }
        }
        if(!list.isEmpty())
          controller.transfer(list);
        // The period is in seconds; a period of 0 scans again without pausing.
        Thread.sleep(period * 1000L);
      }
    }
    catch(InterruptedException e) {
      log.debug("Folder monitor stopped");
    }
  }
}
