/*
 * Runs batches through the conf's controller against the local upload server and checks the
 * processing stages: a preprocessing archiver sending one zip, filters chained in configured
 * order, zipping on the fly with an ignore list and a size cap, splitting into parts the server
 * joins, a checksum field, and the progress panel's labels. Upper and Reverse are small text
 * filters used to show the order of the chain. Each test checks the saved files and the recorded
 * steps.
 */
package zalderex.transfer.client.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import zalderex.transfer.client.Recorder;
import zalderex.transfer.client.ServerTest;
import zalderex.transfer.client.mdesign.ProgressPanel;
import zalderex.transfer.client.util.Conf;

public class ProcessingStepsTest extends ServerTest {

  /** Writes the changed text of a file, the filter's extension added to its name. */
  public abstract static class TextFilter implements Filter {
    /**
     * Subclasses supply the text change; the extension comes from getExtension.
     */
    abstract String change(String text);

    public File filter(Object source, File folder) throws IOException {
      File file = (File) source;
      // Example: a.txt through a filter with ".up" becomes a.txt.up in the given folder.
      File out = new File(folder, file.getName() + getExtension());
      Files.write(out.toPath(), change(new String(Files.readAllBytes(file.toPath()))).getBytes());
      return out;
    }
  }

  public static class Upper extends TextFilter {
    public String getExtension() {
      return ".up";
    }

    String change(String text) {
      return text.toUpperCase();
    }
  }

  public static class Reverse extends TextFilter {
    public String getExtension() {
      return ".rev";
    }

    String change(String text) {
      return new StringBuilder(text).reverse().toString();
    }
  }

  private List<String> unzip(File zip) throws Exception {
    List<String> entries = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
        // Reads at most 100 bytes of each entry, enough for the test texts; an empty entry returns
        // -1, clamped to 0.
        byte[] content = new byte[100];
        int n = Math.max(0, in.read(content));
        entries.add(e.getName() + "=" + new String(content, 0, n, StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  private static List<String> sorted(String[] names) {
    // Sorted because File.list gives no fixed order.
    Arrays.sort(names);
    return Arrays.asList(names);
  }

  @Test
  void archiverSendsOneZipOfAllFiles() throws Exception {
    Recorder recorder = send(conf("preprocessingfilter", "archiver", "tmpfolder", dir.getPath()),
      file("a.txt", "alpha"), file("b.txt", "bravo"), file("c.txt", "charlie"));
    String[] names = saved.list();
    assertEquals(1, names.length);
    // Only the prefix and suffix of the archive name are checked.
    assertTrue(names[0].startsWith("archive") && names[0].endsWith(".zip"), names[0]);
    assertEquals(Arrays.asList("a.txt=alpha", "b.txt=bravo", "c.txt=charlie"), unzip(new File(saved, names[0])));
    assertEquals("filterCompleted .zip", recorder.steps().get(3));
    // The folder must hold only "in" and "saved", so the archive made in tmpfolder is gone after
    // sending.
    assertEquals(Arrays.asList("in", "saved"), sorted(dir.list()));
  }

  @Test
  void filterThatCannotBeCreatedEndsTheBatchBeforeSending() throws Exception {
    // A filter class that cannot be loaded fails the whole batch with only transferFailed, its
    // name as extended message, and nothing saved.
    Recorder recorder = send(conf("preprocessingfilter", "no.such.Archiver"), file("a.txt", "alpha"), file("b.txt", "bravo"));
    assertEquals(Arrays.asList("transferFailed filter not found"), recorder.steps());
    assertEquals("no.such.Archiver", recorder.failure.getExtMessage());
    assertEquals(0, saved.list().length);
  }

  @Test
  void filtersRunInTheirOrder() throws Exception {
    // The second filter is enabled by additionalfilterid "second" and read from "secondfilter";
    // each takes the previous output: "alpha" becomes "ALPHA", then "AHPLA", saved as
    // a.txt.up.rev.
    Recorder recorder = send(conf("filter", Upper.class.getName(), "additionalfilterid", "second",
      "secondfilter", Reverse.class.getName()), file("a.txt", "alpha"));
    assertArrayEquals(new String[] {"a.txt.up.rev"}, saved.list());
    assertEquals("AHPLA", read(new File(saved, "a.txt.up.rev")));
    assertEquals(Arrays.asList("transferTriggered 1", "filterStarting a.txt", "filterStarted .up", "filterCompleted .up",
      "filterStarting a.txt.up", "filterStarted .rev", "filterCompleted .rev", "transferStarted a.txt.up.rev"),
      recorder.steps().subList(0, 8));
  }

  @Test
  void zipOnTheFlyWithIgnoreListAndMaxSize() throws Exception {
    // The ignore list entry PNG matches b.png, so that file goes unzipped.
    send(conf("ziponfly", "true", "zipignorelist", "PNG"), file("a.txt", "alpha"), file("b.png", "image"));
    assertEquals(Arrays.asList("a.txt.zip", "b.png"), sorted(saved.list()));
    assertEquals(Arrays.asList("a.txt=alpha"), unzip(new File(saved, "a.txt.zip")));
    // With zipmaxsize 10 the zipped c.txt is too large, so compression completes, then fails, and
    // the batch fails naming c.txt.
    Recorder recorder = send(conf("ziponfly", "true", "zipmaxsize", "10"), file("c.txt", "charlie"));
    assertEquals(Arrays.asList("transferTriggered 1", "compressStarted c.txt", "compressCompleted c.txt.zip",
      "compressFailed compressed max size exceeded", "transferFailed compressed max size exceeded"), recorder.steps());
    assertEquals("c.txt", recorder.failure.getExtMessage());
  }

  @Test
  void partsArePutBackTogetherByTheServer() throws Exception {
    // 2500 bytes at chunksize 1000 give parts of 1000, 1000 and 500 bytes.
    byte[] data = new byte[2500];
    new Random(7).nextBytes(data);
    File big = new File(dir, "big.bin");
    Files.write(big.toPath(), data);
    Recorder recorder = send(conf("chunksize", "1000"), big);
    assertArrayEquals(data, Files.readAllBytes(new File(saved, "big.bin").toPath()));
    assertEquals(Arrays.asList("transferTriggered 1", "splitTriggered 3",
      "splitStarted 1", "splitCompleted 1", "transferStarted big.bin", "transferCompleted big.bin",
      "splitStarted 2", "splitCompleted 2", "transferStarted big.bin", "transferCompleted big.bin",
      "splitStarted 3", "splitCompleted 3", "transferStarted big.bin", "transferCompleted big.bin",
      "transferDone 1"), recorder.steps());
    // The third response, for the last part, must echo chunkid 3 of chunkamount 3.
    assertTrue(recorder.responses.get(2).contains("chunkid=3\n") && recorder.responses.get(2).contains("chunkamount=3\n"));
  }

  @Test
  void checksumIsSentAsHexDigest() throws Exception {
    Recorder recorder = send(conf("checksum", "MD5"), file("a.txt", "alpha"));
    // %032x pads the digest to 32 hex digits, keeping leading zeros.
    String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("alpha".getBytes())));
    assertTrue(recorder.responses.get(0).contains("checksum=" + md5 + "\n"), recorder.responses.get(0));
    // The checksum steps come right after transferTriggered.
    assertEquals(Arrays.asList("checksumStarted MD5", "checksumCompleted MD5"), recorder.steps().subList(1, 3));
  }

  @Test
  void panelShowsCompressAndSplitLabels() throws Exception {
    // A part size above the file size still gives one part, hence "Part 1 of 1 written".
    Conf conf = conf("ziponfly", "true", "chunksize", "100000");
    TransferController controller = conf.getTransferController(null);
    ProgressPanel panel = new ProgressPanel(conf);
    panel.setController(controller);
    // The panel is added first; the hooks below read its label expecting it already updated for
    // the same event.
    controller.addEventHandler(panel);
    List<String> seen = new ArrayList<>();
    controller.addEventHandler(new Recorder() {
      public void compressStarted(Object file, long length) {
        seen.add(panel.getFileProgressBar().getString());
      }
      public void compressCompleted(Object file, long length) {
        seen.add(panel.getFileProgressBar().getString());
      }
      public void splitCompleted(int index) {
        seen.add(panel.getFileProgressBar().getString());
      }
    });
    controller.transfer(new ArrayList(Arrays.asList(file("a.txt", "alpha"))));
    assertEquals(Arrays.asList("Compressing a.txt", "Compression done", "Part 1 of 1 written"), seen);
  }
}
