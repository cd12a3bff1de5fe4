package zalderex.transfer.client.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text, in MIME lines.
 */
public class Base64 {

  /**
   * Encodes the text in MIME lines ending in CRLF.
   * @param data the text.
   */
  public String encodeBase64(String data) {
    // The MIME encoder breaks lines at 76 characters with CRLF but ends with none, hence the added
    // CRLF.
    return java.util.Base64.getMimeEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8))+"\r\n";
  }

  /**
   * Decodes base64 into text.
   * @param data the base64 text.
   */
  public String decode(String data) {
    // The MIME decoder ignores line breaks and other characters outside the alphabet.
    return new String(java.util.Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
  }
}
