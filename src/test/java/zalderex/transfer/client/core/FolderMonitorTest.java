/*
 * Checks that with folder monitoring on, each file dropped into the watched start folder is sent
 * once, and a file replaced with a newer modification time is sent again. Files are moved in
 * atomically so the monitor only ever sees complete content, and the test polls the recorder with
 * a ten-second limit. Conf.SAFE is turned off for the test, then restored with startdir removed
 * afterwards.
 */
package zalderex.transfer.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalderex.transfer.client.Recorder;
import zalderex.transfer.client.ServerTest;
import zalderex.transfer.client.util.Conf;

class FolderMonitorTest extends ServerTest {
  private Conf conf;

  @AfterEach
  void restore() {
    // Restores the static flag so later tests in the same JVM see it set again.
    Conf.SAFE = true;
    conf.getProperties().remove("startdir");
  }

  /** Puts a file in the folder whole, at once. */
  private void drop(File folder, String name, String content, long modified) throws Exception {
    File file = file(name, content);
    file.setLastModified(modified);
    // The file is written outside the folder, then moved in atomically, replacing any older copy.
    Files.move(file.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private void await(BooleanSupplier condition) throws Exception {
    // Polls every 50 ms and fails with "timed out" once 10000 ms pass without the condition
    // holding.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
    }
  }

  private long count(Recorder recorder, String event) {
    // Exact match, so "transferCompleted a.txt" never counts events for other files.
    return recorder.events.stream().filter(event::equals).count();
  }

  @Test
  void newAndChangedFilesOfTheFolderAreSent() throws Exception {
    File watched = new File(dir, "watched");
    watched.mkdir();
    Conf.SAFE = false;
    conf = conf("dirmonitor", "1", "startdir", watched.getPath());
    Recorder recorder = new Recorder();
    conf.getTransferController(null).addEventHandler(recorder);
    // Times are set a minute in the past; the replacement is 5 seconds newer, so its change can be
    // seen.
    long now = System.currentTimeMillis() - 60000;
    drop(watched, "a.txt", "one", now);
    drop(watched, "b.txt", "bee", now);
    await(() -> count(recorder, "transferCompleted a.txt") == 1 && count(recorder, "transferCompleted b.txt") == 1);
    assertEquals("one", read(new File(saved, "a.txt")));
    drop(watched, "a.txt", "two", now + 5000);
    await(() -> count(recorder, "transferCompleted a.txt") == 2);
    assertEquals("two", read(new File(saved, "a.txt")));
    // Waits 2.5 s to show that unchanged files are not sent again.
    Thread.sleep(2500);
    assertEquals(2, count(recorder, "transferStarted a.txt"));
    assertEquals(1, count(recorder, "transferStarted b.txt"));
  }
}
