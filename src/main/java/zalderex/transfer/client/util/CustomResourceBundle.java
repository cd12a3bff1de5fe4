package zalderex.transfer.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a resource bundle class to load resources from class path or with
 * java.util.ResourceBundle.getBundle method.
 * @see java.util.ResourceBundle
 */
public class CustomResourceBundle {
  private final static Log log = LogFactory.getLog(CustomResourceBundle.class);

  /**
   * The default file extension.
   */
  public final static String EXT = ".properties";

  /**
   * The file extension.
   */
  private String extension = EXT;

  /**
   * The java resources bundle.
   */
  private ResourceBundle bundle = null;

  /**
   * The alternative resources bundle properties.
   */
  private Properties bundleProps = null;

  /**
   * The i18n flag
   */
  private boolean i18n = true;

  /**
   * Constructor.
   */
  public CustomResourceBundle(boolean i18n) {
    // The flag fixes the lookup source for the object's lifetime: ResourceBundle when true, a
    // class path properties file when false.
    this.i18n = i18n;
  }

  /**
   * Returns the alternative extension.
   * @return the alternative extension.
   */
  public String getExtension() {
    return extension;
  }

  /**
   * Sets the alternative extension.
   * @param extension the alternative extension.
   */
  public void setExtension(String extension) {
    this.extension = extension;
  }

  /**
   * Gets the ResourcesBundle specified by the baseName.
   * @param baseName the basename of the java resource bundle..
   */
  public void getBundle(String baseName) {
    if(i18n)
      bundle = ResourceBundle.getBundle(baseName);
    else {
      bundleProps = new Properties();

      // The extension
      if(!baseName.endsWith(extension)) {
        // Names under "zalderex/" get the default ".properties" extension, whatever extension
        // was set, unless they already end with it.
        if(baseName.startsWith("zalderex/")) {
          if(!baseName.endsWith(EXT))
            baseName += EXT;
        }
        else
          baseName += extension;
      }
      
      // Load the properties, falling back to the default resources
      InputStream input = null;
      try {
        input = getClass().getClassLoader().getResourceAsStream(baseName);
        // A missing file is logged and replaced by the default resources; if those are also
        // missing, the properties stay empty.
        if(input == null) {
          log.error("Cannot load "+baseName);
          input = getClass().getClassLoader().getResourceAsStream("zalderex/transfer/client/util/resources"+EXT);
        }
        if(input != null)
          bundleProps.load(input);
      }
      catch(IOException e) {
        // A read failure is only logged, so lookups may then find only part of the keys or none.
        log.error("Cannot load "+baseName,e);
      }
      finally {
        try {
          if(input != null)
            input.close();
        }
        catch(IOException e) {
          log.error(e);
        }
      }
    }
  }

  /**
   * Returns the resource for the given key.
   * @param name the key.
   */
  public String getString(String name) throws MissingResourceException {
    // A null key returns null instead of throwing.
    String value = null;

    // Check the name
    if(name == null)
      return value;

    // Lookup for the resource
    if(i18n)
      value = bundle.getString(name);
    else {
      value = bundleProps.getProperty(name);
      // A missing key throws MissingResourceException in both modes, matching ResourceBundle
      // behaviour.
      if(value == null)
        throw new MissingResourceException("","MissingResourceException",name);
    }
    return value;
  }
}
