/*
 * Tests HTTP uploads through the send, conf and file helpers of ServerTest, then checks the files
 * in its saved folder, the order of recorded events and the server's answer text. Each file-batch
 * rule is checked on its own and must fail before any file is sent. Other tests cover folder depth
 * when reading directories, a 500 answer reported as a server error, and retries when no server
 * listens.
 */
package zalderex.transfer.client.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import zalderex.transfer.client.Recorder;
import zalderex.transfer.client.ServerTest;

class HTTPUploadTransferTest extends ServerTest {

  @Test
  void uploadsFilesWithParametersInEventOrder() throws Exception {
    // The bracketed base64 value is decoded on the client side, so the server's answer must hold
    // the plain text "hi there".
    String note = "[" + Recorder.conf().encodeBase64("hi there") + "]";
    Recorder recorder = send(conf("param1", "user", "value1", "alice", "param2", "note", "value2", note),
      file("a.txt", "alpha"), file("b.txt", "bravo!"));
    assertEquals("alpha", read(new File(saved, "a.txt")));
    assertEquals("bravo!", read(new File(saved, "b.txt")));
    assertEquals(Arrays.asList("transferTriggered 2", "transferStarted a.txt", "transferCompleted a.txt",
      "transferStarted b.txt", "transferCompleted b.txt", "transferDone 2"), recorder.steps());
    // A dataRead of 6 matches the 6 bytes of b.txt.
    assertTrue(recorder.events.contains("dataRead 6"));
    String response = recorder.responses.get(0);
    // The first answer is checked for each field as a name=value line and for the saved file with
    // its size.
    assertTrue(response.contains("user=alice\n") && response.contains("note=hi there\n"), response);
    assertTrue(response.contains("filesize=5\n") && response.contains("saved a.txt (5 bytes)"), response);
  }

  @Test
  void eachRuleEndsTheBatchBeforeAnyFileIsSent() throws Exception {
    File a = file("a.txt", "alpha");
    File big = file("big.bin", "0123456789");
    File hidden = file(".h.txt", "x");
    // Each row is key, value, expected failure and expected detail. The files are a.txt (5 bytes),
    // big.bin (10 bytes) and .h.txt (1 byte). For example, maxsize 9 fails only big.bin, minsize 2
    // fails only .h.txt, and maxfiles 2 fails on 3 files with detail "2". The whitelist row
    // expects matching that ignores case and the space after the comma, since a.txt must pass
    // "TXT".
    String[][] cases = {
      {"maxfiles", "2", "max files exceeded", "2"},
      {"hiddenfile", "false", "hidden file not allowed", ".h.txt"},
      {"whitelist", "TXT, png", "extension not allowed", "big.bin"},
      {"blacklist", "jpg,Bin", "extension not allowed", "big.bin"},
      {"maxsize", "9", "max size exceeded", "big.bin"},
      {"minsize", "2", "min size no reached", ".h.txt"}};
    for (String[] c : cases) {
      Recorder recorder = send(conf(c[0], c[1]), a, big, hidden);
      // The steps stop at transferFailed with no transferStarted, so nothing was sent for any
      // rule.
      assertEquals(Arrays.asList("transferTriggered 3", "transferFailed " + c[2]), recorder.steps(), c[0]);
      assertEquals(c[3], recorder.failure.getExtMessage());
    }
    Recorder recorder = send(conf("policy", "filesonly"), a.getParentFile());
    assertEquals("directories not allowed", recorder.failure.getMessage());
    // After every case, the server's save folder is still empty.
    assertEquals(0, saved.list().length);
  }

  @Test
  void directoriesAreReadDownToFolderDepth() throws Exception {
    file("top.txt", "1");
    file("sub/deep.txt", "2");
    // The default depth reads only top.txt. Depth -1 also reaches sub/deep.txt, which is stored
    // under its bare name.
    send(conf(), new File(dir, "in"));
    assertArrayEquals(new String[] {"top.txt"}, saved.list());
    send(conf("folderdepth", "-1"), new File(dir, "in"));
    assertEquals("2", read(new File(saved, "deep.txt")));
  }

  @Test
  void serverAnswer500IsAServerError() throws Exception {
    // Removing the save folder makes the server's write fail, which gives a 500 answer.
    saved.delete();
    Recorder recorder = send(conf(), file("a.txt", "alpha"));
    assertEquals("server error", recorder.failure.getMessage());
    assertTrue(recorder.failure.getExtMessage().startsWith("500 "), recorder.failure.getExtMessage());
  }

  @Test
  void ioErrorIsTriedAgainThenFails() throws Exception {
    int port;
    // The free port is closed again, so nothing listens there and the connection is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Recorder recorder = send(conf("url", "http://127.0.0.1:" + port + "/", "retry", "2", "retrydelay", "10"),
      file("a.txt", "alpha"));
    // Retry 2 gives three transferStarted events: the first try plus two retries. After that comes
    // the failure.
    assertEquals(Arrays.asList("transferTriggered 1", "transferStarted a.txt", "transferStarted a.txt",
      "transferStarted a.txt", "transferFailed Connection refused"), recorder.steps());
  }
}
