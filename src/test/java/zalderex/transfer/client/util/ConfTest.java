/*
 * Checks Conf's resource loading, the preferences round trip in plain and pbe modes, base64 and
 * PBE value decoding, JRE version comparison, and the error text for each known failure. Tests
 * that change the static preferences folder rely on restorePreferencesFolder to reset it after
 * each test.
 */
package zalderex.transfer.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalderex.transfer.client.Recorder;
import zalderex.transfer.client.core.ClientException;

class ConfTest {

  @AfterEach
  void restorePreferencesFolder() {
    // PREFERENCESFOLDER is static, so resetting it keeps one test's folder from leaking into later
    // tests.
    Conf.PREFERENCESFOLDER = "";
  }

  @Test
  void resourcesLoadThroughBundleOrPropertiesFile() {
    Conf conf = Recorder.conf();
    assertEquals("File", conf.getResource("menu.file"));
    // With locale resources off, loadResources reads the named properties file. In custom,
    // menu.file is Files and menu.help is absent.
    conf.getProperties().setProperty("localeresources", "false");
    conf.loadResources("custom");
    assertEquals("Files", conf.getResource("menu.file"));
    assertNull(conf.getResource("menu.help"));
    // The test expects a name that matches no resources to bring back the default texts.
    conf.loadResources("no/such/resources");
    assertEquals("Help", conf.getResource("menu.help"));
    assertNull(conf.getResource("no.such.key"));
  }

  @Test
  void preferencesReadBackPlainAndEnciphered() throws Exception {
    // A nanoTime suffix gives this run its own folder under java.io.tmpdir.
    Conf.PREFERENCESFOLDER = "zalderex-test-" + System.nanoTime();
    for (String mode : new String[] {"plain", "pbe"}) {
      // Saves through one Conf and loads through a second, so the value must come from the file
      // and not from memory.
      Conf conf = Recorder.conf("preferences", mode);
      conf.getPreferences().setProperty("startdir", "/data/" + mode);
      conf.savePreferences();
      Conf other = Recorder.conf("preferences", mode);
      other.loadPreferences();
      assertEquals("/data/" + mode, other.getPreferences().getProperty("startdir"));
    }
    File file = new File(System.getProperty("java.io.tmpdir"), Conf.PREFERENCESFOLDER + "/" + Conf.PREFERENCESFILE);
    // The pbe mode ran last, so the file on disk must not contain the key in readable form.
    assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("startdir"));
    Conf plain = Recorder.conf("preferences", "plain");
    plain.loadPreferences();
    // Reading that enciphered file in plain mode must not give back the value.
    assertNull(plain.getPreferences().getProperty("startdir"));
  }

  @Test
  void base64AndPbeValuesAreDecoded() throws Exception {
    Conf conf = Recorder.conf();
    String encoded = conf.encodeBase64("http://host/upload");
    // One or two pairs of brackets around the base64 text must both decode to the same URL.
    assertEquals("http://host/upload", conf.decodeBase64("[" + encoded + "]"));
    assertEquals("http://host/upload", conf.decodeBase64("[[" + encoded + "]]"));
    byte[] secret = new PBE(conf).cipher(null, "s3cret".getBytes(StandardCharsets.UTF_8), 0, 6);
    StringBuilder hex = new StringBuilder();
    for (byte b : secret) {
      // Each byte is masked to 0–255 and written as two lowercase hex digits, so the 6 ciphered
      // bytes become 12 characters inside the braces.
      hex.append(String.format("%02x", b & 0xff));
    }
    assertEquals("s3cret", conf.decodePBE("{" + hex + "}"));
    // Hex that is not a valid ciphertext must decode to null.
    assertNull(conf.decodePBE("{0102}"));
    conf.getProperties().setProperty("base64", "off");
    // With base64 off, the bracketed text is returned unchanged.
    assertEquals("[" + encoded + "]", conf.decodeBase64("[" + encoded + "]"));
  }

  @Test
  void jreVersionsCompareNumberByNumber() {
    String running = System.getProperty("java.version");
    try {
      // The version is compared number by number: 17 beats the 1 in 1.8, but 17 is below 21. The
      // finally block restores the real value for other code.
      System.setProperty("java.version", "17.0.1");
      assertTrue(Recorder.conf().checkJREVersion("1.8"));
      assertFalse(Recorder.conf().checkJREVersion("21"));
    } finally {
      System.setProperty("java.version", running);
    }
  }

  @Test
  void errorMessagesOfTheKnownFailures() {
    // These limits appear in the expected messages: 100, 50 and 10 bytes.
    Conf conf = Recorder.conf("maxsize", "100", "zipmaxsize", "50", "minsize", "10");
    String[][] cases = {
      {"server error", "500 Internal Server Error", "Upload failed, server error: 500 Internal Server Error"},
      {"max size exceeded", "a.txt", "Upload failed: the size limit is 100 bytes"},
      {"compressed max size exceeded", "a.txt", "Upload failed: the size limit is 50 bytes"},
      {"min size no reached", "a.txt", "Upload failed: files must have at least 10 bytes"},
      {"extension not allowed", "a.exe", "Upload failed: the extension of a.exe is not allowed"},
      {"hidden file not allowed", ".a", "Upload failed: the hidden file .a is not allowed"},
      {"directories not allowed", "docs", "Upload failed: the folder docs is not allowed"},
      {"max files exceeded", "3", "Upload failed: at most 3 files at once"},
      {"overwrite not allowed", "a.txt", "Upload failed: a.txt already exists on the server"},
      {"Connection refused", null, "Upload failed: Connection refused"}};
    for (String[] c : cases) {
      assertEquals(c[2], conf.getErrorMessage(new ClientException(c[0], c[1])));
    }
  }
}
