/*
 * Wires a MenuBar and a ProgressPanel to a transfer controller next to a recording handler, and
 * checks what the Swing controls show while an HTTP upload runs and after it ends. One test
 * follows a small upload from start to finish. The other clicks the panel's cancel button during
 * the first data event of a 4000000-byte upload and checks that the transfer stops and nothing is
 * saved.
 */
package zalderex.transfer.client.mdesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalderex.transfer.client.Recorder;
import zalderex.transfer.client.ServerTest;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

class ControlsTest extends ServerTest {

  /** Joins a menu bar, a panel and a recorder to the controller as the example does. */
  private TransferController join(Conf conf, MenuBar menuBar, ProgressPanel panel, Recorder recorder) {
    // The menu bar and panel get the controller and are registered as handlers before the
    // recorder. That puts them ahead of the recorder in the handler list.
    TransferController controller = conf.getTransferController(null);
    menuBar.setController(controller);
    panel.setController(controller);
    controller.addEventHandler(menuBar);
    controller.addEventHandler(panel);
    controller.addEventHandler(recorder);
    return controller;
  }

  @Test
  void menuBarAndPanelFollowATransfer() throws Exception {
    Conf conf = conf();
    MenuBar menuBar = new MenuBar(conf);
    ProgressPanel panel = new ProgressPanel(conf);
    List<String> seen = new ArrayList<>();
    // Takes a snapshot of the controls at transferStarted and at each dataRead. These overrides do
    // not call super, so these events are not stored in the recorder's own list.
    Recorder recorder = new Recorder() {
      public void transferStarted(Object destination, long size) {
        seen.add(menuBar.getOpenItem().isEnabled() + " " + panel.getFileProgressBar().getString());
      }
      public void dataRead(long size) {
        seen.add(panel.getFileProgressBar().getValue() + "% " + panel.getFileProgressBar().getString());
      }
    };
    TransferController controller = join(conf, menuBar, panel, recorder);
    assertEquals("File", menuBar.getFileMenu().getText());
    assertEquals("Open...", menuBar.getOpenItem().getText());
    controller.transfer(new ArrayList(Arrays.asList(file("a.txt", "alpha"))));
    // While sending, Open is disabled. Once all 5 bytes are read, the file bar shows 100% and
    // waits for the server's answer.
    assertEquals(Arrays.asList("false Starting a.txt", "100% Waiting for the server..."), seen);
    assertTrue(menuBar.getOpenItem().isEnabled());
    assertEquals("1 file(s) uploaded", panel.getFileProgressBar().getString());
    assertEquals(100, panel.getOverallProgressBar().getValue());
    assertEquals("File 1 of 1: 100%", panel.getOverallProgressBar().getString());
    assertFalse(panel.getCancelButton().isEnabled());
  }

  @Test
  void cancelButtonStopsALargeUpload() throws Exception {
    Conf conf = conf();
    ProgressPanel panel = new ProgressPanel(conf);
    Recorder recorder = new Recorder() {
      public void dataRead(long size) {
        super.dataRead(size);
        // Clicks cancel in the first dataRead, so the upload stops after one block.
        panel.getCancelButton().doClick();
      }
    };
    File big = new File(dir, "big.bin");
    Files.write(big.toPath(), new byte[4000000]);
    TransferController controller = join(conf, new MenuBar(conf), panel, recorder);
    controller.transfer(new ArrayList(Arrays.asList(big)));
    // transferCancelled carries empty text here.
    assertEquals(Arrays.asList("transferTriggered 1", "transferStarted big.bin", "transferCancelled "), recorder.steps());
    assertEquals(1, recorder.events.stream().filter(e -> e.startsWith("dataRead")).count());
    assertEquals("Upload cancelled", panel.getFileProgressBar().getString());
    assertFalse(new File(saved, "big.bin").exists());
  }
}
