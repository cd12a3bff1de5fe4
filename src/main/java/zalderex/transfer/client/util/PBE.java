package zalderex.transfer.client.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Password-based encryption of the preferences and of the {hex} values.
 */
public class PBE {
  private final static Log log = LogFactory.getLog(PBE.class);

  /**
   * Changing the algorithm, salt, count or passphrase makes data enciphered before unreadable.
   */
  private final static String ALGORITHM = "PBEWithMD5AndDES";
  private final static byte[] SALT = {(byte) 0x5a, (byte) 0x41, (byte) 0x4c, (byte) 0x44, (byte) 0x45, (byte) 0x52, (byte) 0x45, (byte) 0x58};
  /**
   * COUNT is the iteration count of the key derivation.
   */
  private final static int COUNT = 20;

  /**
   * The passphrase used when none is given.
   */
  private final static String PASSPHRASE = Conf.PRODUCT+" "+Conf.VERSION;

  /**
   * The main conf.
   */
  private Conf conf = null;

  /**
   * Constructor.
   * @param conf the main conf.
   */
  public PBE(Conf conf) {
    this.conf = conf;
  }

  /**
   * Enciphers bytes.
   * @param password the password, or null for the built-in passphrase.
   */
  public byte[] cipher(String password, byte[] data, int offset, int length) throws Exception {
    return run(Cipher.ENCRYPT_MODE, password, data, offset, length);
  }

  /**
   * Deciphers bytes.
   * @param password the password, or null for the built-in passphrase.
   */
  public byte[] decipher(String password, byte[] data, int offset, int length) throws Exception {
    return run(Cipher.DECRYPT_MODE, password, data, offset, length);
  }

  /**
   * Deciphers a hex string into text in the "encoding" property, UTF-8 when unset.
   * @return the text, or null on failure.
   */
  public String decipherHexString(String hex) {
    try {
      // Two hex digits per byte; an odd last digit is dropped, e.g. 5 digits give 2 bytes. A
      // non-hex pair throws and gives null.
      byte[] data = new byte[hex.length() / 2];
      for(int i = 0; i < data.length; i++)
        data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      // The text must be decoded in the encoding it was enciphered in.
      String encoding = conf.getProperty("encoding");
      // Always the built-in passphrase.
      return new String(decipher(null, data, 0, data.length), (encoding != null) ? encoding : "UTF-8");
    }
    catch(Exception e) {
      log.error("Cannot decipher "+hex, e);
      return null;
    }
  }

  /**
   * Runs the cipher in a mode.
   */
  private byte[] run(int mode, String password, byte[] data, int offset, int length) throws Exception {
    // A new key and cipher on every call, so calls share no state.
    PBEKeySpec spec = new PBEKeySpec(((password != null) ? password : PASSPHRASE).toCharArray());
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec), new PBEParameterSpec(SALT, COUNT));
    // A wrong passphrase or changed data normally throws here on the padding check.
    return cipher.doFinal(data, offset, length);
  }
}
