package zalderex.transfer.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.UploadServer;
import zalderex.transfer.client.util.Conf;

/** Runs the stand-in upload server for each test, saving in the folder "saved". */
public abstract class ServerTest {
  /**
   * JUnit gives each test a new temporary folder and deletes it afterwards.
   */
  @TempDir
  protected File dir;
  protected File saved;
  protected HttpServer server;

  @BeforeEach
  void startServer() throws Exception {
    saved = new File(dir, "saved");
    saved.mkdir();
    // Port 0 lets the system pick a free port; url() reads it back.
    server = UploadServer.start(0, saved);
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  protected String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
  }

  /** A conf sending to the server without threads, with the given key, value pairs. */
  protected Conf conf(String... pairs) {
    Conf conf = Recorder.conf(pairs);
    // threaded is always forced to "false"; url is set only when the pairs give none.
    conf.getProperties().setProperty("threaded", "false");
    if (conf.getProperty("url") == null) {
      conf.getProperties().setProperty("url", url());
    }
    return conf;
  }

  /** Writes a file in the folder "in". */
  protected File file(String name, String content) throws Exception {
    // Inputs go in "in", apart from "saved", so a test can list either folder alone.
    File file = new File(dir, "in/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  protected String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** Sends the files through the conf's controller and returns what its listener saw. */
  protected Recorder send(Conf conf, File... files) {
    return Recorder.send(conf.getTransferController(null), files);
  }
}
