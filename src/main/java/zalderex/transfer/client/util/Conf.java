/*
 * Holds the transfer client's configuration: the raw parameter Properties, a resource bundle for
 * messages and Swing settings, and a preferences store saved to the temp directory. The main path
 * is getTransferController. It applies process-wide settings (PBE delimiters and SOCKS proxy
 * system properties), reloads resources and preferences, and picks and creates the transfer class.
 * It then decodes each parameter into the controller, calls init, and may start monitor threads.
 * Wrapped values are passed through decodePBE first and then decodeBase64, so a deciphered value
 * can itself carry Base64 delimiters. Several static fields are changed at run time and are shared
 * by every instance.
 */
package zalderex.transfer.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FolderMonitor;
import zalderex.transfer.client.core.Monitor;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferFactory;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Conf 
{
	private static final Log log = LogFactory.getLog(Conf.class);
	public static final String PRODUCT = "ZaldeRex";
	public static final String VERSION = "2.5";
	public static final String BUILD = "FINAL.001";
	public static final String HOMEPAGE = "http://www.uploader.example";
	/**
	 * Static and mutable, like most constants below, so a change made through one instance is seen
	 * by all.
	 */
	public static String CR = "\n";                      // line separator
	/**
	 * Only when this is false does getTransferController read dirmonitor and create a
	 * FolderMonitor.
	 */
	public static boolean SAFE = true;
	/**
	 * Delimiters that decodeBase64 looks for around a value. A doubled pair on both ends is also
	 * accepted.
	 */
	public static String BASE64BEGIN = "[", BASE64END = "]";
	/**
	 * Delimiters that decodePBE looks for. getTransferController replaces them from a
	 * two-character pbedelimiter property, which changes them for every instance.
	 */
	public static String PBEBEGIN = "{", PBEEND = "}";
	/**
	 * The default transfer class. It is used when the mode parameter is absent or is http or
	 * https.
	 */
	public static String HTTPUPLOADMODE = "zalderex.transfer.client.http.HTTPUploadTransfer";
	public static String FTPUPLOADMODE = "zalderex.transfer.client.ftp.FTPUploadTransfer";
	/**
	 * Substituted for the preprocessingfilter parameter when that parameter's value is "archiver".
	 */
	public static String ARCHIVER = "zalderex.transfer.client.core.ArchiveFilter";
	/**
	 * System property names that getTransferController sets, or removes when the matching
	 * parameter is an empty string.
	 */
	public static String SOCKSPROXYPORT = "socksProxyPort", SOCKSPROXYHOST = "socksProxyHost";
	/**
	 * An empty folder places the preferences file directly in java.io.tmpdir.
	 */
	public static String PREFERENCESFOLDER = "", PREFERENCESFILE = "zalderex.ini";
	public static String TEMPLATEFILTER = "additionalfilterid";
	public static String TEMPLATEITEM = "item";
	/**
	 * Recognised parameter names grouped by feature. The numbered families run from 1 to 16 as
	 * name/value pairs, matching the 16-pass param/value loop in getTransferController.
	 */
	public static String[] PARAMS = {"base64", "hidebar", "hideprogress", "hideinfo", "resetprogressbar", "startdir", "startfilename", "authentication",
		"url", "tmpfolder", "whitelist", "maxsize", "minsize", "maxfiles", "regfile", "locale", "resources", "hiddenfile",
		"ziponfly", "username", "password", "source", "target", "ext", "template", "zipmaxsize", "dirmonitor", "blacklist",
		"zipignorelist", "zipfolder", "threaded", "freezeui", "monitor", "inputstream", "retry", "retrydelay",
		"preprocessingfilter", "preprocessingfilterproperties", 
		"preprocessingfilterparam1", "preprocessingfiltervalue1", "preprocessingfilterparam2", "preprocessingfiltervalue2",
		"preprocessingfilterparam3", "preprocessingfiltervalue3", "preprocessingfilterparam4", "preprocessingfiltervalue4",
		"preprocessingfilterparam5", "preprocessingfiltervalue5", "preprocessingfilterparam6", "preprocessingfiltervalue6",
		"preprocessingfilterparam7", "preprocessingfiltervalue7", "preprocessingfilterparam8", "preprocessingfiltervalue8",
		"preprocessingfilterparam9", "preprocessingfiltervalue9", "preprocessingfilterparam10", "preprocessingfiltervalue10",
		"preprocessingfilterparam11", "preprocessingfiltervalue11", "preprocessingfilterparam12", "preprocessingfiltervalue12",
		"preprocessingfilterparam13", "preprocessingfiltervalue13", "preprocessingfilterparam14", "preprocessingfiltervalue14",
		"preprocessingfilterparam15", "preprocessingfiltervalue15", "preprocessingfilterparam16", "preprocessingfiltervalue16",
		"filter", "filterproperties", 
		"filterparam1", "filtervalue1", "filterparam2", "filtervalue2",
		"filterparam3", "filtervalue3", "filterparam4", "filtervalue4",
		"filterparam5", "filtervalue5", "filterparam6", "filtervalue6",
		"filterparam7", "filtervalue7", "filterparam8", "filtervalue8",
		"filterparam9", "filtervalue9", "filterparam10", "filtervalue10",
		"filterparam11", "filtervalue11", "filterparam12", "filtervalue12",
		"filterparam13", "filtervalue13", "filterparam14", "filtervalue14",
		"filterparam15", "filtervalue15", "filterparam16", "filtervalue16",
		TEMPLATEFILTER, "filterchain",
		"preferences", "mjv", "mjvforward", "mjvforwardtarget", "mjvmac", "mjvforwardmac", "mjvforwardtargetmac",
		"menu.color.foreground", "menu.color.background",
		"browse", "overwrite", "resume", "checksum", "localeresources", "localeresourcesextension",
		"pbedelimiter", "identifierinit",
		"transferui", "transferuiresources", "transferuiproperties",
		"transferuiparam1", "transferuivalue1", "transferuiparam2", "transferuivalue2",
		"transferuiparam3", "transferuivalue3", "transferuiparam4", "transferuivalue4",
		"transferuiparam5", "transferuivalue5", "transferuiparam6", "transferuivalue6",
		"transferuiparam7", "transferuivalue7", "transferuiparam8", "transferuivalue8",
		"transferuiparam9", "transferuivalue9", "transferuiparam10", "transferuivalue10",
		"transferuiparam11", "transferuivalue11", "transferuiparam12", "transferuivalue12",
		"transferuiparam13", "transferuivalue13", "transferuiparam14", "transferuivalue14",
		"transferuiparam15", "transferuivalue15", "transferuiparam16", "transferuivalue16",
		"uihelper", "uihelperresources", 
		"uihelperparam1", "uihelpervalue1", "uihelperparam2", "uihelpervalue2",
		"progress.bar.color.background", "progress.bar.color.foreground", "width", "height",
		"progress.button.cancel.color.background", "progress.button.cancel.color.foreground",
		"taskoutput.color.foreground", "taskoutput.color.background",
		"socksproxyport", "socksproxyhost",
		"concurrency", "auto", "sm", "encoder", "buffersize", "cancelonstop", "paramfile", "encoding",
		"chunksize", "chunkmode", "post", "postparameters", "policy", "hidden", "status", "statusparameters",
		"mode", "splitinfo", "folderdepth", "timeout", "forward", "forwardtarget", "forwardparameters",
		"param1", "value1", "param2", "value2", "param3", "value3", "param4", "value4",
		"param5", "value5", "param6", "value6", "param7", "value7", "param8", "value8",
		"param9", "value9", "param10", "value10", "param11", "value11", "param12", "value12",
		"param13", "value13", "param14", "value14", "param15", "value15", "param16", "value16"};
	/**
	 * Repeats the filter family from PARAMS as a separate array.
	 */
	public static String[] TEMPLATEFILTERPARAMS = {"filter", "filterproperties", 
		"filterparam1", "filtervalue1", "filterparam2", "filtervalue2",
		"filterparam3", "filtervalue3", "filterparam4", "filtervalue4",
		"filterparam5", "filtervalue5", "filterparam6", "filtervalue6",
		"filterparam7", "filtervalue7", "filterparam8", "filtervalue8",
		"filterparam9", "filtervalue9", "filterparam10", "filtervalue10",
		"filterparam11", "filtervalue11", "filterparam12", "filtervalue12",
		"filterparam13", "filtervalue13", "filterparam14", "filtervalue14",
		"filterparam15", "filtervalue15", "filterparam16", "filtervalue16"};
	/**
	 * Overwritten by the redirect.paramname resource whenever loadResources finds that key.
	 */
	public static String REDIRECTPARAMNAME = "filename";
	public static String SIZEPARAMNAME = "filesize";
	public static String DATEPARAMNAME = "filedate";
	public static String STATUSPARAMNAME = "status";
	/**
	 * props holds the raw parameters. preferences holds persisted user state that loadPreferences
	 * and savePreferences read and write.
	 */
	private Properties props = null, preferences = null;
	private CustomResourceBundle bundle = null;
	private Font font = null;
	private Base64 base64 = null;
	private URL codebase = null, documentbase = null;
	/**
	 * Maps each container seen by a store pass of freezeUI to its enabled state at that time, so a
	 * later unfreeze can restore it.
	 */
	private HashMap uistatus = null;
	private Monitor monitor = null;
	private FolderMonitor dirMonitor = null;
	/**
	 * Returned by reference from getShared, so entries put by one caller are visible to every
	 * holder of this Conf.
	 */
	private HashMap shared = null;
	/**
	 * Counter handed out by getNextIdentifier. identifierinit can reset it.
	 */
	private long identifier = 0;	
	
	/**
	 * loadResources runs before props exists, so its getProperty("localeresources") returns null
	 * and the locale-aware bundle is always chosen here. A null argument leaves bundle null until
	 * loadResources is called, and props starts empty.
	 */
	public Conf(String properties)
	{
		if (properties != null)
		{
			loadResources(properties);
		}
		props = new Properties();
		preferences = new Properties();
		uistatus = new HashMap();
		base64 = new Base64();
		shared = new HashMap();
	}	
	
	/**
	 * Returns null for a null key or an absent parameter, never a default.
	 */
	public String getProperty(String key)
	{
		String ret = null;
		if (props != null && key != null)
		{
			ret = props.getProperty(key);
		}
		return ret;
	}
	
	public Properties getProperties()
	{
		return props;
	}
	
	public Properties getPreferences()
	{
		return preferences;
	}
	
	public HashMap getShared()
	{
		return shared;
	}
	
	/**
	 * Reads the whole preferences file into memory, deciphers it when the preferences parameter is
	 * "pbe", and merges it into the preferences Properties. Any failure is logged and the method
	 * returns normally.
	 */
	public void loadPreferences()
	{
		File preferencesFile = getPreferencesFile();
		if (preferencesFile != null && preferencesFile.exists())
		{
			InputStream is = null;
			try
			{
				// The buffer is sized to the file length, so the whole file is read as one block.
				byte[] pbef = new byte[(int) preferencesFile.length()];
				is = new FileInputStream(preferencesFile);
				is.read(pbef);
				// The preferences parameter must be set here. getTransferController calls this
				// only in that case.
				if (getProperty("preferences").equalsIgnoreCase("pbe"))
				{
					PBE pbe = new PBE(this);
					pbef = pbe.decipher(null, pbef, 0, pbef.length);
				}
				preferences.load(new ByteArrayInputStream(pbef));
				// Content without a version key counts as unusable, and everything is cleared,
				// including entries loaded earlier. savePreferences always writes this key.
				if (preferences.getProperty("version") == null)
				{
					preferences.clear();
				}
			} 
			catch (Exception e) 
			{
				log.error(e);
			}
			finally
			{
				try
				{
					if (is != null)
					{
						is.close();
					}
				}
				catch (IOException ioe)
				{
					log.error(ioe);
				}				
			}
		}
	}
	
	/**
	 * Does nothing when the preferences parameter is absent or no temp directory is known. The
	 * file is fully rewritten each time.
	 */
	public void savePreferences()
	{
		File preferencesFile = getPreferencesFile();
		if (preferencesFile != null && getProperty("preferences") != null)
		{
			FileOutputStream fos = null;
			try
			{
				// Stamps the current version so that loadPreferences will accept the file later.
				preferences.setProperty("version", VERSION);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Serialised to memory first, because the whole byte image must exist before it
				// can be enciphered.
				preferences.store(bos, null);
				byte[] buffer = bos.toByteArray();
				if (getProperty("preferences").equalsIgnoreCase("pbe"))
				{
					PBE pbe = new PBE(this);
					buffer = pbe.cipher(null, buffer, 0, buffer.length);
				}
				fos = new FileOutputStream(preferencesFile);
				fos.write(buffer);
			} 
			catch (Exception e) 
			{
				log.error(e);
			}
			finally
			{
				try
				{
					if (fos != null)
					{
						fos.close();
					}
				}
				catch (IOException ioe)
				{
					log.error(ioe);
				}				
			}
		}
	}
	
	/**
	 * Builds the path from java.io.tmpdir, the optional PREFERENCESFOLDER and PREFERENCESFILE. For
	 * example, tmpdir "C:\Temp" with folder "app" gives "C:/Temp/app/" followed by the file name.
	 * Returns null when tmpdir is unset or empty.
	 */
	private File getPreferencesFile()
	{
		File ret = null;
		String tmp = System.getProperty("java.io.tmpdir");
		if (tmp != null && tmp.length() > 0)
		{
			// Backslashes are normalised so that the slash checks below work on every platform.
			tmp = tmp.replace('\\', '/');
			if (tmp.endsWith("/") == false)
			{
				tmp += "/";
			}
			if (PREFERENCESFOLDER != null && PREFERENCESFOLDER.length() > 0)
			{
				tmp += PREFERENCESFOLDER;
				if (tmp.endsWith("/") == false)
				{
					tmp += "/";
				}
				File tmpFile = new File(tmp);
				if (tmpFile.exists() == false)
				{
					// The subfolder is created eagerly so that savePreferences can open the file
					// without a missing parent directory.
					tmpFile.mkdirs();
				}
			}
			ret = new File(tmp + PREFERENCESFILE);
		}
		return ret;
	}
	
	/**
	 * Post-increment: returns the current value and then advances it. After identifierinit "100"
	 * the first call returns 100 and the next returns 101. The method is not synchronized.
	 */
	public long getNextIdentifier()
	{
		return identifier++;
	}
	
	/**
	 * Parses a hex RGB string. "FF0000" gives 0xFF0000, which is red. Malformed or null input
	 * yields null rather than an exception.
	 */
	public Color getColor(String value)
	{
		Color color = null;
		try
		{
			if (value != null)
			{
				color = new Color(Integer.parseInt(value, 16));
			}
		} 
		catch (NumberFormatException e) {}
		return color;
	}
	
	/**
	 * The file is a class-loader resource path without a leading slash. A size of zero or less
	 * becomes 12; this covers the -1 that getLong returns when font.size is missing. Format and
	 * I/O errors are logged at debug level and give null.
	 */
	public Font loadFont(String file, int dflt)
	{
		Font font = null;
		if (file != null)
		{
			if (dflt <= 0)
			{
				dflt = 12;
			}
			try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(file))
			{
				font = Font.createFont(Font.TRUETYPE_FONT, is);
				font = font.deriveFont(dflt * 1.0f);
			} 
			catch (FontFormatException e) 
			{
				log.debug("Cannot load font", e);
			} 
			catch (IOException e) 
			{
				log.debug("Cannot load font", e);
			}
		}
		return font;
	}
	
	/**
	 * Replaces every UIManager default whose value is a FontUIResource with this one font, so
	 * components that later read the defaults all use it. Null does nothing.
	 */
	public void loadFontUIResource(Font font)
	{
		if (font != null)
		{
			FontUIResource fui = new FontUIResource(font);
			for (Enumeration e = UIManager.getDefaults().keys(); e.hasMoreElements();) 
			{
				Object key = e.nextElement();
				Object value = UIManager.get(key);
				if (value instanceof FontUIResource) 
				{
					UIManager.put(key, fui);
				}
			}
		}
	}	
	
	/**
	 * Applies optional look-and-feel, colour and file-chooser text settings from the bundle. Keys
	 * that are absent leave the Swing defaults untouched.
	 */
	public void loadUIResources()
	{
		String lookAndFeel = getResource("lookandfeel");
		if (lookAndFeel != null)
		{
			try
			{
				// "auto" selects the platform's system look and feel. Any other value is treated
				// as a look-and-feel class name, and failures are only logged.
				if (lookAndFeel.equalsIgnoreCase("auto"))
				{
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
				else
				{
					UIManager.setLookAndFeel(lookAndFeel);
				}
			}
			catch (Exception e) 
			{
				log.error(e);
			}
		}
		String selected = getResource("progress.bar.color.selection.background");
		if (selected != null)
		{
			UIManager.put("ProgressBar.selectionBackground", getColor(selected));
		}
		selected = getResource("progress.bar.color.selection.foreground");
		if (selected != null)
		{
			UIManager.put("ProgressBar.selectionForeground", getColor(selected));
		}
		selected = getResource("progress.button.cancel.disabled.color");
		// The cancel-button key takes precedence, and the select-button key is the fallback for
		// the same Swing setting.
		if (selected == null)
		{
			selected = getResource("progress.button.select.disabled.color");
		}
		if (selected != null)
		{
			UIManager.put("Button.disabledText", getColor(selected));
		}
		selected = getResource("menu.color.selection.background");
		if (selected != null)
		{
			UIManager.put("Menu.selectionBackground", getColor(selected));
			UIManager.put("MenuItem.selectionBackground", getColor(selected));
		}
		selected = getResource("filechooser.dialog.open.button");
		if (selected != null)
		{
			UIManager.put("FileChooser.openButtonText", selected);
		}
		selected = getResource("filechooser.dialog.open.button.tooltip");
		if (selected != null)
		{
			UIManager.put("FileChooser.openButtonToolTipText", selected);
		}
		selected = getResource("filechooser.dialog.cancel.button");
		if (selected != null)
		{
			UIManager.put("FileChooser.cancelButtonText", selected);
		}	
		selected = getResource("filechooser.dialog.cancel.button.tooltip");
		if (selected != null)
		{
			UIManager.put("FileChooser.cancelButtonToolTipText", selected);
		}				
	}
	
	/**
	 * Returns -1 for null or unparsable input. Callers such as the maxsize handling therefore pass
	 * -1 on when a value is malformed.
	 */
	public long getLong(String value)
	{
		long ret = -1;
		if (value != null)
		{
			try
			{
				ret = Long.parseLong(value);
			}
			catch (NumberFormatException e) {}
		}
		return ret;
	}
	
	/**
	 * Case-insensitive "right" or "center". Anything else, including null, gives LEFT.
	 */
	public int getAlignment(String value)
	{
		int ret = SwingConstants.LEFT;
		if (value != null)
		{
			if (value.equalsIgnoreCase("right"))
			{
				ret = SwingConstants.RIGHT;
			}
			else if (value.equalsIgnoreCase("center"))
			{
				ret = SwingConstants.CENTER;
			}
			else
			{
				ret = SwingConstants.LEFT;
			}
		}
		return ret;
	}
	
	/**
	 * Maps a ClientException's fixed message text to a bundle pattern and fills {0} with a
	 * relevant value. For example, "max size exceeded" with maxsize "1000" formats the maxsize
	 * pattern with "1000". Returns null for a null exception or a missing pattern.
	 */
	public String getErrorMessage(ClientException clientException)
	{
		String msg = null;
		if (clientException != null)
		{
			Object[] params = new Object[1];
			String key = getResource("taskoutput.upload.failed");
			if (clientException.getMessage().equals("server error"))
			{
				key = getResource("taskoutput.upload.failed.server.error");
				params[0] = clientException.getExtMessage();
			}
			else if (clientException.getMessage().equals("max size exceeded"))
			{
				key = getResource("taskoutput.upload.failed.maxsize.error");
				params[0] = getProperty("maxsize");
			}
			else if (clientException.getMessage().equals("compressed max size exceeded"))
			{
				// Shares the max-size pattern with the case above but reports the zipmaxsize
				// limit.
				key = getResource("taskoutput.upload.failed.maxsize.error");
				params[0] = getProperty("zipmaxsize");
			}
			else if (clientException.getMessage().equals("min size no reached"))
			{
				key = getResource("taskoutput.upload.failed.minsize.error");
				params[0] = getProperty("minsize");
			}
			else if (clientException.getMessage().equals("extension not allowed"))
			{
				key = getResource("taskoutput.upload.failed.whitelist.error");
				params[0] = clientException.getExtMessage();
			}
			else if (clientException.getMessage().equals("hidden file not allowed"))
			{
				key = getResource("taskoutput.upload.failed.hidden.error");
				params[0] = clientException.getExtMessage();
			}
			else if (clientException.getMessage().equals("directories not allowed"))
			{
				key = getResource("taskoutput.upload.failed.filesonly.error");
				params[0] = clientException.getExtMessage();
			}
			else if (clientException.getMessage().equals("max files exceeded"))
			{
				key = getResource("taskoutput.upload.failed.maxfiles.error");
				params[0] = clientException.getExtMessage();
			}
			else if (clientException.getMessage().equals("overwrite not allowed"))
			{
				key = getResource("taskoutput.upload.failed.overwrite.error");
				params[0] = clientException.getExtMessage();
			}			
			else
			{
				// Unrecognised messages keep the generic failure pattern, with the raw message as
				// its argument.
				params[0] = clientException.getMessage();
			}
			if (key != null)
			{
				msg = MessageFormat.format(key, params);
			}
		}
		return msg;
	}
	
	/**
	 * Missing keys give null. bundle must already have been created by loadResources.
	 */
	public String getResource(String key)
	{
		String ret = null;
		try
		{
			ret = bundle.getString(key);
		} 
		catch (MissingResourceException e) {}
		return ret;
	}
	
	public Font getFont()
	{
		return font;
	}
	
	/**
	 * Picks the bundle type from the localeresources parameter: only "false" selects the
	 * non-locale variant, with an optional extension. It then loads the bundle and applies the
	 * font, the Swing defaults and the redirect parameter name from it.
	 */
	public void loadResources(String resource)
	{
		String localeResources = getProperty("localeresources");
		if (localeResources != null && localeResources.equalsIgnoreCase("false"))
		{
			bundle = new CustomResourceBundle(false);
			String localeResourcesExtension = getProperty("localeresourcesextension");
			if (localeResourcesExtension != null)
			{
				bundle.setExtension(localeResourcesExtension);
			}
		}
		else
		{
			bundle = new CustomResourceBundle(true);
		}
		bundle.getBundle(resource);
		if (bundle != null)
		{
			// getLong returns -1 for a missing font.size, and loadFont turns that into 12.
			font = loadFont(getResource("font.face"), (int) getLong(getResource("font.size")));
			loadFontUIResource(font);
			loadUIResources();
			String tmp = getResource("redirect.paramname");
			if (tmp != null)
			{
				REDIRECTPARAMNAME = tmp;
			}
		}
	}
	
	public ImageIcon loadIcon(String file)
	{
		ImageIcon ii = null;
		if (file != null)
		{
			// The leading slash makes the path absolute from the classpath root. A missing
			// resource returns null instead of an icon.
			URL iurl = this.getClass().getResource("/" + file);
			if (iurl != null)
			{
				ii = new ImageIcon(iurl);
			}
		}
		return ii;
	}

	public CustomResourceBundle getBundle()
	{
	
		return bundle;
	}

	public Base64 getBase64()
	{
	
		return base64;
	}
	
	/**
	 * Synchronized on this Conf because it rewrites shared static fields, system properties, the
	 * bundle, the preferences and the identifier. The steps run in this order so that delimiters,
	 * resources and preferences are in place before any value is decoded or the controller is
	 * built.
	 */
	public synchronized TransferController getTransferController(String  transferClass)
	{
		String delimiter = getProperty("pbedelimiter");
		if (delimiter != null && delimiter.length() == 2)
		{
			PBEBEGIN = delimiter.substring(0, 1);
			PBEEND = delimiter.substring(1, 2);
		}
		String socksProxyHost = getProperty("socksproxyhost");
		String socksProxyPort = getProperty("socksproxyport");
		if (socksProxyHost != null)
		{
			// An empty string explicitly clears a previously set proxy. An absent parameter leaves
			// the current system property as it is.
			if (socksProxyHost.equals(""))
			{
				System.getProperties().remove(SOCKSPROXYHOST);
			}
			else
			{
				System.setProperty(SOCKSPROXYHOST, socksProxyHost);
			}
		}
		if (socksProxyPort != null)
		{
			if (socksProxyPort.equals(""))
			{
				System.getProperties().remove(SOCKSPROXYPORT);
			}
			else
			{
				System.setProperty(SOCKSPROXYPORT, socksProxyPort);
			}
		}
		String resources = getProperty("resources");
		if (resources != null)
		{
			loadResources(resources);
		}
		if (getProperty("preferences") != null)
		{
			loadPreferences();
		}
		String tc = null;
		// A null class argument means the class is chosen from mode: ftp or ftps gives the FTP
		// class, http or https gives the HTTP class, and any other value is used as a class name.
		// A missing mode gives HTTP.
		if (transferClass == null)
		{
			tc = Conf.HTTPUPLOADMODE;
			String mode = getProperty("mode");
			if (mode != null)
			{
				if (mode.equalsIgnoreCase("ftp"))
				{
					tc = Conf.FTPUPLOADMODE;
				}
				else if (mode.equalsIgnoreCase("ftps"))
				{
					tc = Conf.FTPUPLOADMODE;
				}
				else if (mode.equalsIgnoreCase("http"))
				{
					tc = Conf.HTTPUPLOADMODE;
				}
				else if (mode.equalsIgnoreCase("https"))
				{
					tc = Conf.HTTPUPLOADMODE;
				}
				else
				{
					tc = mode;
				}
			}
		}
		else
		{
			tc = transferClass;
		}
		TransferController tci = TransferFactory.getInstance().getTransferController(tc);
		tci.setRawConf(this);
		String url = getProperty("url");
		// Parameters take precedence, and the bundle supplies url, username and password when the
		// parameters lack them.
		if (url == null)
		{
			url = getResource("url");
		}
		String source = getProperty("source");
		String target = getProperty("target");
		String ext = getProperty("ext");
		String username = getProperty("username");
		String password = getProperty("password");
		if (username == null)
		{
			username = getResource("username");
		}
		if (password == null)
		{
			password = getResource("password");
		}
		String tmpFolder = getProperty("tmpfolder");
		String whiteList = getProperty("whitelist");
		String blackList = getProperty("blacklist");
		String zipIgnoreList = getProperty("zipignorelist");
		String zipFolder = getProperty("zipfolder");
		String policy = getProperty("policy");
		String hiddenFile = getProperty("hiddenfile");
		String zipOnFly = getProperty("ziponfly");
		String preProcessingFilter = getProperty("preprocessingfilter");
		if (preProcessingFilter != null && preProcessingFilter.equalsIgnoreCase("archiver"))
		{
			preProcessingFilter = Conf.ARCHIVER;
		}
		String filter = getProperty("filter");
		String templateFilter = getProperty(TEMPLATEFILTER);
		String filterChain = getProperty("filterchain");
		String template = getProperty("template");
		String overwrite = getProperty("overwrite");
		String resume = getProperty("resume");
		String authentication = getProperty("authentication");
		try
		{
			url = decodeBase64(decodePBE(url));
			if (url != null && url.toLowerCase().startsWith("ftps://"))
			{
				url = "ftp://" + url.substring(7, url.length());
			}
			if (url != null && url.toLowerCase().startsWith("sftp://"))
			{
				url = "ftp://" + url.substring(7, url.length());
			}			
			tci.setServerUrl(new URL(url));
		} 
		catch (MalformedURLException mfue) 
		{
			log.error(mfue);
		}
		ArrayList targets = new ArrayList();
		// A comma-separated list, each entry trimmed and decoded. Without a target parameter the
		// single target is the url.
		if (target != null)
		{
			for (StringTokenizer st = new StringTokenizer(target, ","); st.hasMoreTokens();)
			{
				String t = st.nextToken().trim();
				targets.add(decodeBase64(decodePBE(t)));
			}
		}
		else
		{
			targets.add(decodeBase64(decodePBE(url)));
		}
		tci.setTarget(targets);
		ArrayList sources = new ArrayList();
		if (source != null)
		{
			for (StringTokenizer st = new StringTokenizer(source, ","); st.hasMoreTokens();)
			{
				String s = st.nextToken().trim();
				// Each source entry is the decoded url followed by the trimmed token.
				sources.add(decodeBase64(decodePBE(url)) + s);
			}
			tci.setSource(sources);
		}
		tci.setExt(decodeBase64(decodePBE(ext)));
		// Credentials are only Base64-decoded here. PBE delimiters are not removed from them.
		tci.setUsername(decodeBase64(username));
		tci.setPassword(decodeBase64(password));
		tci.setTmpDir(tmpFolder);
		tci.setWhiteList(whiteList);
		tci.setBlackList(blackList);
		tci.setZipIgnoreList(zipIgnoreList);
		tci.setZipFolder(zipFolder);
		tci.setPolicy(policy);
		tci.setTemplate(template);
		tci.setOverwrite(overwrite);
		tci.setResume(resume);
		tci.setAuthentication(authentication);
		tci.setHidden(hiddenFile);
		tci.setZipOnFly(zipOnFly);
		tci.setPreProcessingFilterImpl(preProcessingFilter);
		tci.setFilterImpl(filter);
		ArrayList filterIDs = new ArrayList();
		if (filter != null)
		{
			filterIDs.add("");
		}
		if (templateFilter != null)
		{
			for (StringTokenizer st = new StringTokenizer(templateFilter, ","); st.hasMoreTokens();)
			{
				String id = st.nextToken().trim();
				if (id != null && id.length() > 0)
				{
					String filterID = getProperty(id + "filter");
					if (filterID != null)
					{
						filterIDs.add(id);
						tci.setFilterImpl(filterID, id);
					}
				}
			}
		}
		tci.setFilterIDs(filterIDs);
		tci.setFilterChain(filterChain);
		String threaded = getProperty("threaded");
		// Only the exact word "false" (any case) changes threading. Any other value leaves the
		// controller's default.
		if (threaded != null && threaded.equalsIgnoreCase("false"))
		{
			tci.setThreaded(false);
		}
		String value = getProperty("maxsize");
		if (value != null)
		{
			tci.setMaxSize(getLong(value));
		}
		value = getProperty("minsize");
		if (value != null)
		{
			tci.setMinSize(getLong(value));
		}	
		value = getProperty("maxfiles");
		if (value != null)
		{
			tci.setMaxFiles(getLong(value));
		}	
		// folderdepth is the only numeric limit with an explicit fallback, 0, when absent. The
		// others are set only when present, and all of them go through getLong.
		value = getProperty("folderdepth");
		if (value != null)
		{
			tci.setMaxDepth(getLong(value));
		}
		else
		{
			tci.setMaxDepth(0);
		}
		value = getProperty("chunksize");
		if (value != null)
		{
			tci.setChunkSize(getLong(value));
		}
		value = getProperty("timeout");
		if (value != null)
		{
			tci.setTimeOut(getLong(value));
		}
		value = getProperty("retry");
		if (value != null)
		{
			tci.setRetry((int) getLong(value));
		}
		value = getProperty("retrydelay");
		if (value != null)
		{
			tci.setRetryDelay((int) getLong(value));
		}		
		value = getProperty("zipmaxsize");
		if (value != null)
		{
			tci.setZipMaxSize(getLong(value));
		}		
		String tmp = getProperty("identifierinit");
		if (tmp != null)
		{
			identifier = getLong(tmp);
		}
		HashMap hm = new HashMap();
		// Exactly 16 slots are read. A pair is used only when both name and value exist, and only
		// the value is decoded.
		for (int i = 1; i <= 16; i++)
		{
			String paramName = getProperty("param" + i);
			String paramValue = getProperty("value" + i);
			if (paramName != null && paramValue != null)
			{
				hm.put(paramName, decodeBase64(decodePBE(paramValue)));
			}
		}
		tci.setParameters(hm);
		String paramFile = getProperty("paramfile");
		if (paramFile != null)
		{
			tci.setParamFile(paramFile);
		}
		String encoding = getProperty("encoding");
		if (encoding != null)
		{
			tci.setEncoding(encoding);
		}
		try
		{
			// An init failure is logged and the controller is still returned and may still be
			// monitored.
			tci.init();
		} 
		catch (ClientException e) 
		{
			log.error(e);
		}
		String monitorValue = getProperty("monitor");
		if (monitorValue != null)
		{
			// A positive period starts a Monitor on its own thread, kept in monitor. Zero,
			// negative or unparsable values start nothing.
			int period = (int) getLong(monitorValue);
			if (period > 0)
			{
				monitor = new Monitor(tci, period);
				new Thread(monitor).start();				
			}
		}
		if (SAFE == false)
		{
			monitorValue = getProperty("dirmonitor");
			if (monitorValue != null)
			{
				int period = (int) getLong(monitorValue);
				// Zero or an unparsable value creates no folder monitor.
				if (period > 0)
				{
					dirMonitor = new FolderMonitor(tci, period);
					new Thread(dirMonitor).start();				
				}
				else if (period < 0)
				{
					// negative value: create the folder monitor without starting it
					dirMonitor = new FolderMonitor(tci, -period);
				}
			}
		}
		return tci;
	}
	
	public FolderMonitor getFolderMonitor()
	{
		return dirMonitor;
	}
	
	/**
	 * The class must have a public no-argument constructor. Any failure is logged and null is
	 * returned.
	 */
	public TransferUI getTransferUI(String  className)
	{
		TransferUI tui = null;
		if (className != null)
		{
			try 
			{
				Class cls = Class.forName(className);
				Constructor constructor = cls.getConstructor();
				tui = (TransferUI) constructor.newInstance();
				log.info("TransferUI instantiated : " + className);
			} 
			catch (Exception e) 
			{
				log.error(e);
			}
		}
		return tui;
	}
	
	/**
	 * A configured class must offer a public (InputStream, List) constructor. If that fails, null
	 * is returned and the default stream is not used. With no inputstream parameter the base
	 * TriggeredInputStream wraps the stream.
	 */
	public TriggeredInputStream getTriggeredInputStream(InputStream is, List eventHandlerList)
	{
		TriggeredInputStream result = null;
		String className = getProperty("inputstream");
		if (className != null)
		{
			try 
			{
				Class cls = Class.forName(className);
				Class[] paramTypes = {InputStream.class, List.class};
				Constructor constructor = cls.getConstructor(paramTypes);
				Object[] args = {is, eventHandlerList};
				result = (TriggeredInputStream) constructor.newInstance(args);
				log.debug("TriggeredInputStream instantiated : " + className);
			} 
			catch (Exception e) 
			{
				log.error(e);
			}
		}
		else
		{
			result = new TriggeredInputStream(is, eventHandlerList);
		}
		return result;
	}
	
	/**
	 * An explicit event of "true" or "false" freezes or restores at once. Otherwise the freezeui
	 * parameter decides, and the first such call stores a snapshot of the enabled states before
	 * changing anything. Other event values do nothing.
	 */
	public void freezeUI(Container container, String event)
	{
		if (event != null)
		{
			if (event.equalsIgnoreCase("true"))
			{
				freezeUI(container, true, false);
			}
			else if (event.equalsIgnoreCase("false"))
			{
				freezeUI(container, false, false);
			}
		}
		else if (getProperty("freezeui") != null)
		{
			if (uistatus.isEmpty())
			{
				freezeUI(container, true, true);
			}
			if (getProperty("freezeui").equalsIgnoreCase("true"))
			{
				freezeUI(container, true, false);
			}
			else if (getProperty("freezeui").equalsIgnoreCase("false"))
			{
				freezeUI(container, false, false);
			}
		}
	}
	
	/**
	 * Walks the container tree depth-first. A store pass records states without changing them, a
	 * freeze pass disables each container, and a restore pass re-enables only containers that have
	 * a recorded state.
	 */
	public void freezeUI(Container container, boolean freeze, boolean store)
	{
		if (container != null)
		{
			if (store == true)
			{	
				uistatus.put(container, new Boolean(container.isEnabled()));
			}
			else if (freeze == true)
			{
				container.setEnabled(false);
			}
			else
			{
				Boolean status = (Boolean) uistatus.get(container);
				if (status != null)
				{
					container.setEnabled(status.booleanValue());
				}
			}
			Component[] co = container.getComponents();
			if (co != null)
			{
				for (int i = 0; i < co.length; i++)
				{
					if (co[i] instanceof Container)
					{
						freezeUI((Container) co[i], freeze, store);
					}
				}
			}
		}
	}	
	
	/**
	 * A value wrapped in BASE64BEGIN and BASE64END has its inner text decoded, unless the base64
	 * parameter is set to any value. "[X]" and "[[X]]" both decode X. Unwrapped values are
	 * returned unchanged, and null stays null.
	 */
	public String decodeBase64(String data)
	{
		String ret = null;
		if (data != null)
		{
			if (data.startsWith(BASE64BEGIN) && data.endsWith(BASE64END) && getProperty("base64") == null)
			{
				// A doubled delimiter pair selects the other branch, which trims two characters
				// from each end instead of one.
				if (data.startsWith(BASE64BEGIN + BASE64BEGIN) && data.endsWith(BASE64END + BASE64END))
				{
					ret = getBase64().decode(data.substring(2, data.length() - 2));
				}
				else
				{
					ret = getBase64().decode(data.substring(1, data.length() - 1));
				}
			}
			else
			{
				ret = data;
			}
		}
		return ret;
	}
	
	/**
	 * A value wrapped in the current PBE delimiters has its inner text deciphered as a hex string.
	 * Any other value, including null, is returned as is.
	 */
	public String decodePBE(String data)
	{
		String ret = data;
		if (data != null && data.startsWith(PBEBEGIN) && data.endsWith(PBEEND))
		{
			PBE pbe = new PBE(this);
			ret = pbe.decipherHexString(data.substring(1, data.length() - 1));
		}
		return ret;
	}
	
	/**
	 * Strips one trailing CRLF that the encoder may append, so the result fits on a single line.
	 */
	public String encodeBase64(String data)
	{
		String ret = getBase64().encodeBase64(data);
		if (ret.endsWith("\r\n"))
		{
			ret = ret.substring(0, ret.length() - 2);
		}
		return ret;
	}
	
	public boolean checkJREVersion(String version)
	{
		boolean ret = false;
		String current = System.getProperty("java.version");
		if (current != null && version != null)
		{
			// The numbers between the dots and underscores are compared in turn, a missing one
			// counting as 0. For example, current "17.0.1" against required "1.8" compares 17 with
			// 1 and returns true; "1.8.0_202" against "1.6" compares 1 with 1, then 8 with 6.
			String[] currents = current.split("[^0-9]+");
			String[] versions = version.split("[^0-9]+");
			long c = 0;
			long r = 0;
			for (int i = 0; i < Math.max(currents.length, versions.length) && c == r; i++)
			{
				c = (i < currents.length) ? getLong(currents[i]) : 0;
				r = (i < versions.length) ? getLong(versions[i]) : 0;
			}
			// If every part is equal the loop ends with c equal to r, so equal versions such as
			// "1.8" against "1.8" also pass.
			if (c >= r)
			{
				ret = true;
			}
			else
			{
				log.debug("Current JRE version is " +  current + ", minimum JRE version required is " + version);
			}
		}
		return ret;
	}

	public URL getCodebase()
	{
		return codebase;
	}

	public void setCodebase(URL codebase)
	{
		this.codebase = codebase;
	}

	public URL getDocumentbase()
	{
		return documentbase;
	}

	public void setDocumentbase(URL documentbase)
	{
		this.documentbase = documentbase;
	}

	public Monitor getMonitor()
	{
		return monitor;
	}
}
