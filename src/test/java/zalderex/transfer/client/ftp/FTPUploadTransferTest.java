/*
 * Runs FTP and FTPS uploads against an in-process Apache FtpServer started fresh before each test
 * on a free loopback port, with one account whose home holds the remote folder. Each test writes
 * local files of seeded random bytes, builds a controller whose defaults point at that server,
 * sends the files and compares them byte for byte with what reached the remote folder. A ftplet
 * writes the secure field when an upload starts, so the FTPS test can check the connections
 * afterwards. The tests cover chunked parts, refused overwrites and resumed uploads.
 */
package zalderex.transfer.client.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.ServerDataConnectionFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalderex.transfer.client.Recorder;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

class FTPUploadTransferTest {
  @TempDir
  File dir;
  /**
   * Folder home/dir under the temp folder, which is where the ftp URL's /dir/ lands for the
   * account whose home is home.
   */
  File remote;
  FtpServer server;
  int port;
  /**
   * Written by the server's ftplet when an upload starts and read by the test once the upload is
   * over.
   */
  boolean secure;

  @BeforeEach
  void startServer() throws Exception {
    start(null);
  }

  /** Starts the server, with explicit TLS when ssl is given; an upload tells whether both connections were secure. */
  private void start(SslConfiguration ssl) throws Exception {
    remote = new File(dir, "home/dir");
    remote.mkdirs();
    // Binding to port 0 asks the system for a free port. The socket is closed before the listener
    // takes that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(port);
    // A null configuration leaves the listener in plain FTP. A non-null one enables explicit TLS.
    listener.setSslConfiguration(ssl);
    factory.addListener("default", listener.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName("tester");
    user.setPassword("secret");
    user.setHomeDirectory(new File(dir, "home").getPath());
    user.setAuthorities(Arrays.asList(new WritePermission()));
    users.save(user);
    factory.setUserManager(users);
    factory.getFtplets().put("secure", new DefaultFtplet() {
      public FtpletResult onUploadStart(FtpSession session, FtpRequest request) {
        // True only when both the control session and the data connection of this upload are
        // encrypted.
        secure = session.isSecure() && ((ServerDataConnectionFactory) session.getDataConnection()).isSecure();
        return null;
      }
    });
    server = factory.createServer();
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.stop();
  }

  private File file(String name, int length) throws Exception {
    byte[] data = new byte[length];
    // Seeding with the length gives the same bytes for the same length, so the test data is
    // repeatable.
    new Random(length).nextBytes(data);
    File file = new File(dir, name);
    Files.write(file.toPath(), data);
    return file;
  }

  private TransferController controller(String... pairs) {
    Conf conf = Recorder.conf(pairs);
    for (String[] p : new String[][] {{"mode", "ftp"}, {"url", "ftp://127.0.0.1:" + port + "/dir/"},
      {"username", "tester"}, {"password", "secret"}, {"threaded", "false"}}) {
      // The second argument to getProperty is a default, so a pair the test passed to controller
      // keeps its value. Only keys the test left unset get these defaults.
      conf.getProperties().setProperty(p[0], conf.getProperties().getProperty(p[0], p[1]));
    }
    return conf.getTransferController(null);
  }

  private void assertSame(File file) throws Exception {
    // The local file and the file of the same name in the remote folder must match byte for byte.
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(remote, file.getName()).toPath()));
  }

  @Test
  void uploadsTwoFilesWithPartsAppended() throws Exception {
    File a = file("a.bin", 3000);
    File b = file("b.bin", 20000);
    // With chunksize 7000, a (3000 bytes) fits in 1 part and b (20000 bytes) needs
    // ceil(20000/7000) = 3 parts. Matching content afterwards shows that the parts were appended
    // in order.
    Recorder recorder = Recorder.send(controller("chunksize", "7000"), a, b);
    assertEquals(Arrays.asList("splitTriggered 1", "splitTriggered 3", "transferDone 2"),
      recorder.steps().stream().filter(e -> e.startsWith("splitTriggered") || e.startsWith("transferDone")).collect(java.util.stream.Collectors.toList()));
    assertSame(a);
    assertSame(b);
  }

  @Test
  void existingNameIsRefusedWithoutOverwrite() throws Exception {
    File a = file("a.bin", 3000);
    // Puts a 10-byte a.bin in the remote folder first, so the upload meets a name that already
    // exists.
    Files.write(new File(remote, "a.bin").toPath(), new byte[10]);
    Recorder recorder = Recorder.send(controller("overwrite", "false"), a);
    assertEquals("overwrite not allowed", recorder.failure.getMessage());
    assertEquals("a.bin", recorder.failure.getExtMessage());
    // The remote file still has its 10 bytes, so it was not touched.
    assertEquals(10, new File(remote, "a.bin").length());
  }

  @Test
  void resumeSendsTheRestOfAShorterRemoteFile() throws Exception {
    File a = file("a.bin", 30000);
    // The remote copy holds the first 12000 of the 30000 bytes, which is a true prefix of the
    // local file.
    Files.write(new File(remote, "a.bin").toPath(), Arrays.copyOf(Files.readAllBytes(a.toPath()), 12000));
    TransferController controller = controller("resume", "true", "overwrite", "false");
    List<Long> offsets = new ArrayList<>();
    // Records the controller's resume offset at every dataRead event.
    Recorder recorder = new Recorder() {
      public void dataRead(long size) {
        super.dataRead(size);
        offsets.add(controller.getResumeOffset());
      }
    };
    controller.addEventHandler(recorder);
    controller.transfer(new ArrayList(Arrays.asList(a)));
    assertSame(a);
    // The third recorded event must report the 12000 bytes that already exist remotely.
    assertEquals("dataRead 12000", recorder.events.get(2));
    // Every dataRead during the transfer must see offset 12000. Afterwards the offset must be back
    // to 0.
    assertEquals(Collections.singleton(12000L), new HashSet<>(offsets));
    assertEquals(0, controller.getResumeOffset());
  }

  @Test
  void ftpsModeSecuresControlAndDataConnections() throws Exception {
    // Stops the plain server from startServer. start then assigns a new server, which stopServer
    // shuts down after the test.
    server.stop();
    File keystore = new File(dir, "keystore.p12");
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
      "-keyalg", "RSA", "-alias", "ftp", "-dname", "CN=127.0.0.1", "-storepass", "secret", "-keystore", keystore.getPath())
      .inheritIO().start();
    assertEquals(0, keytool.waitFor());
    SslConfigurationFactory ssl = new SslConfigurationFactory();
    ssl.setKeystoreFile(keystore);
    ssl.setKeystorePassword("secret");
    start(ssl.createSslConfiguration());
    File a = file("a.bin", 30000);
    Recorder.send(controller("mode", "ftps"), a);
    assertSame(a);
    assertTrue(secure);
  }
}
