/*
 * Test listener for every event interface, recording each event as a "name argument" string in
 * arrival order, a file argument reduced to its name. It also keeps each response text and the
 * last failure. The static helpers build a Conf over the default resources and run a batch through
 * a controller with a fresh recorder attached. Calling steps leaves out the events whose names
 * start with "data", so tests compare the stage sequence without per-buffer counts.
 */
package zalderex.transfer.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zalderex.transfer.client.core.ChecksumListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

/** Records the events of a transfer as "name argument" texts, and makes the test confs. */
public class Recorder implements TransferListener, FilterListener, SplitListener, CompressListener, ChecksumListener {
  /**
   * Synchronized lists, since events may come from transfer threads while the test reads them.
   */
  public final List<String> events = Collections.synchronizedList(new ArrayList<>());
  public final List<String> responses = Collections.synchronizedList(new ArrayList<>());
  /**
   * Holds the most recent failure only; null when no batch failed.
   */
  public ClientException failure;

  /** A conf on the default resources with the given key, value pairs. */
  public static Conf conf(String... pairs) {
    Conf conf = new Conf("zalderex.transfer.client.util.resources");
    // Arguments are read as key, value pairs; an odd count makes the last key overflow the array.
    for (int i = 0; i < pairs.length; i += 2) {
      conf.getProperties().setProperty(pairs[i], pairs[i + 1]);
    }
    return conf;
  }

  /** Sends the files through the controller and returns what a new recorder saw. */
  public static Recorder send(TransferController controller, File... files) {
    Recorder recorder = new Recorder();
    // The recorder is attached before the batch starts, so the first event is captured.
    controller.addEventHandler(recorder);
    // Copied into an ArrayList so the controller gets a resizable list, which Arrays.asList alone
    // does not give.
    controller.transfer(new ArrayList(Arrays.asList(files)));
    return recorder;
  }

  /** The events, without the per-buffer data events. */
  public List<String> steps() {
    List<String> steps = new ArrayList<>();
    // Iterating a synchronized list needs its lock held; its own methods lock only each single
    // call.
    synchronized (events) {
      for (String e : events) {
        // Drops dataRead, dataFiltered, dataSplit and dataCompressed, whose counts depend on
        // buffer sizes.
        if (!e.startsWith("data")) {
          steps.add(e);
        }
      }
    }
    return steps;
  }

  private void add(String event, Object arg) {
    // Example: a File "/x/a.txt" records "transferStarted a.txt"; an empty argument leaves a
    // trailing space, as in "transferCancelled ".
    events.add(event + " " + (arg instanceof File ? ((File) arg).getName() : arg));
  }

  /**
   * Batches are recorded by item count, e.g. "transferTriggered 3" for three files.
   */
  public void transferTriggered(List common, int numSource) { add("transferTriggered", common.size()); }
  public void transferDone(List common) { add("transferDone", common.size()); }
  public void transferStarted(Object destination, long size) { add("transferStarted", destination); }
  public void dataRead(long size) { add("dataRead", size); }
  public void transferCompleted(Object destination, byte[] datas) {
    // Decoded with the platform charset; tests search it for "key=value" lines.
    responses.add(new String(datas));
    add("transferCompleted", destination);
  }
  public void transferCancelled() { add("transferCancelled", ""); }
  public void transferFailed(ClientException e) {
    failure = e;
    add("transferFailed", e.getMessage());
  }
  public void dataFiltered(long size) { add("dataFiltered", size); }
  /**
   * Starting records the source, while started and completed record the extension, e.g.
   * "filterStarting a.txt" then "filterStarted .up".
   */
  public void filterStarting(Object source, String extension, Object destination) { add("filterStarting", source); }
  public void filterStarted(Object source, String extension, Object destination) { add("filterStarted", extension); }
  public void filterCompleted(Object destination, String extension) { add("filterCompleted", extension); }
  public void filterFailed(ClientException e) { add("filterFailed", e.getMessage()); }
  /**
   * Recorded by number of parts, e.g. 2500 bytes at 1000 per part gives "splitTriggered 3".
   */
  public void splitTriggered(Object file, long length, long chunkSize, long amount, String id) { add("splitTriggered", amount); }
  public void splitStarted(int index, long length) { add("splitStarted", index); }
  public void dataSplit(long size) { add("dataSplit", size); }
  public void splitCompleted(int index) { add("splitCompleted", index); }
  public void splitFailed(int index, ClientException e) { add("splitFailed", index); }
  public void compressStarted(Object file, long length) { add("compressStarted", file); }
  public void dataCompressed(long size) { add("dataCompressed", size); }
  public void compressCompleted(Object file, long length) { add("compressCompleted", file); }
  public void compressFailed(ClientException e) { add("compressFailed", e.getMessage()); }
  public void compressCancelled() { add("compressCancelled", ""); }
  public void checksumStarted(String name) { add("checksumStarted", name); }
  public void checksumCompleted(String name) { add("checksumCompleted", name); }
}
