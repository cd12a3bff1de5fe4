package zalderex.transfer.client.mdesign;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* A MenuBar class.
* It contains 'File' and 'Help' menus.
* If no open item label is configured, the 'File' menu is replaced by a single open item.
* The 'Help' menu contains an 'about' item that display a message dialog.
* The open item is disabled while a transfer or a filter is running.
*/
public class MenuBar extends JMenuBar implements ActionListener, TransferListener, FilterListener {
  private final static Log log = LogFactory.getLog(MenuBar.class);

   /**
   * The controller class.
   */
  private TransferController controller = null;

  /**
   * The open item.
   */
  private JMenuItem openItem = null;

  /**
   * The file menu.
   */
  private JMenu fileMenu = null;

  /**
   * The main conf.
   */
  private Conf conf = null;

  /**
   * The file browser.
   */
  private FileBrowser fbrowser = null;

  /**
   * Constructor. Performs the whole GUI construction.
   */
  public MenuBar(Conf conf) {
    super();
    this.conf = conf;

    // Create the file browser
    fbrowser = new FileBrowser(this.conf);
    fbrowser.setParent(this);

    // Get the style parameter
    Color fg = this.conf.getColor(this.conf.getProperty("menu.color.foreground"));
    if(fg == null)
      fg = this.conf.getColor(this.conf.getResource("menu.color.foreground"));
    Color bg = this.conf.getColor(this.conf.getProperty("menu.color.background"));
    if(bg == null)
      bg = this.conf.getColor(this.conf.getResource("menu.color.background"));

    // Create the file menu
    fileMenu = null;
    openItem = null;
    String fres = this.conf.getResource("menu.file");
    // Without a "menu.file" resource neither the file menu nor the open item exists, so openItem
    // stays null and setOpenItemEnabled does nothing.
    if(fres != null) {
      fileMenu = new JMenu(fres);

      // Add the open menu item
      String ores = this.conf.getResource("menu.file.open");
      if(ores != null) {
        openItem = new JMenuItem(ores);
        openItem.addActionListener(this);
        fileMenu.add(openItem);

        // Add the file menu
        add(fileMenu);
      }
      else {
        // With no "menu.file.open" label the open item reuses the "menu.file" label, which is why
        // actionPerformed also matches that label.
        openItem = new JMenuItem(fres);
        openItem.addActionListener(this);
        add(openItem);
      }
    }

    // Create the help menu
    JMenu helpMenu = null;
    JMenuItem aboutItem = null;
    String hres = this.conf.getResource("menu.help");
    // The help menu is added even when it has no about item, leaving it empty.
    if(hres != null) {
      helpMenu = new JMenu(hres);

      // Add the about menu item
      String ares = this.conf.getResource("menu.help.about");
      if(ares != null) {
        aboutItem = new JMenuItem(ares);
        aboutItem.addActionListener(this);
        helpMenu.add(aboutItem);
      }
      
      // Add the help menu
      add(helpMenu);
    }

    // Set the foreground color
    if(fg != null) {
      // Colors are applied only to components that were actually created, since each may be null
      // depending on the configured labels.
      setForeground(fg);
      if(fileMenu != null)
        fileMenu.setForeground(fg);
      if(helpMenu != null)
        helpMenu.setForeground(fg);
      if(openItem != null)
        openItem.setForeground(fg);
      if(aboutItem != null)
        aboutItem.setForeground(fg);
    }

    // Set the background color
    if(bg != null) {
      setBackground(bg);
      if(fileMenu != null)
        fileMenu.setBackground(bg);
      if(helpMenu != null)
        helpMenu.setBackground(bg);
      if(openItem != null)
        openItem.setBackground(bg);
      if(aboutItem != null)
        aboutItem.setBackground(bg);
    }
  }

  /**
   * Called when an action is performed.
   */
  public void actionPerformed(ActionEvent event) {
    // Items are told apart by their label text rather than by source, so two items configured with
    // the same label would trigger the same action.
    if(event.getActionCommand().equals(conf.getResource("menu.file.open"))
      || event.getActionCommand().equals(conf.getResource("menu.file"))) {

      // Browse to get a file
      fbrowser.browse(true);
    }
    else if(event.getActionCommand().equals(conf.getResource("menu.help.about"))) {
      String about = conf.getResource("menu.help.about.msg");
      // An empty message is treated like a missing one and replaced by the built-in text.
      if(about == null || about.length() == 0)
        about = Conf.PRODUCT + " " + Conf.VERSION + Conf.CR + "http://www.transfer-client.example";
      JOptionPane.showMessageDialog(this, about);
    }
  }

  /**
   * Called when a transfer is triggered.
   * @param common the triggered items.
   * @param numSource the number of the source.
   */
  public void transferTriggered(List common, int numSource) {
    // Triggering a transfer re-enables the open item.
    setOpenItemEnabled(true);
  }

  /**
   * Called when a transfer is done.
   * @param common the transferred items.
   */
  public void transferDone(List common) {}

  /**
   * Called when a new transfer starts.
   * @param destination the transfer destination.
   * @param size the transfer length in bytes.
   */
  public void transferStarted(Object destination, long size) {
    // The open item stays disabled from transfer start until completion, cancellation or failure
    // re-enables it.
    setOpenItemEnabled(false);
  }

  /**
   * Called when a data packet is read. 
   * @param size the read size in bytes. 
   */
  public void dataRead(long size) {}

  /**
   * Called when data transfer is completed. 
   * @param destination the transfer destination.
   * @param datas the transfered datas. 
   */
  public void transferCompleted(Object destination, byte []datas) {
    setOpenItemEnabled(true);
  }
   
  /**
   * Called when data transfer is cancelled. 
   */
  public void transferCancelled() {
    setOpenItemEnabled(true);
  }
   
  /**
   * Called when data transfer failed. 
   * @param e the failure. 
   */
  public void transferFailed(ClientException e) {
    setOpenItemEnabled(true);
  }

  /**
   * Called when a data packet is filtered. 
   *  @param size the filtered size in bytes. 
   */
  public void dataFiltered(long size) {}

  /**
   * Called when a filter is starting. 
   * @param source the source to filter. 
   * @param extension the filter extension. 
   * @param destination the destination of the filter. 
   */
  public void filterStarting(Object source, String extension, Object destination) {
    // Both filter start callbacks disable the open item; completion or failure re-enables it.
    setOpenItemEnabled(false);
  }

  /**
   * Called when a filter begins. 
   * @param source the source to filter. 
   * @param extension the filter extension. 
   * @param destination the destination of the filter. 
   */
  public void filterStarted(Object source, String extension, Object destination) {
    setOpenItemEnabled(false);
  }

  /**
   * Called when a filter is completed. 
   * @param destination the destination of the filter. 
   * @param extension the filter extension. 
   */
  public void filterCompleted(Object destination, String extension) {
    setOpenItemEnabled(true);
  }

  /**
   * Called when a filter has failed. 
   * @param e the failure. 
   */
  public void filterFailed(ClientException e) {
    setOpenItemEnabled(true);
  }

  /**
   * Sets the controller.
   * @param controller the controller.
   */
  public void setController(TransferController controller) {
    this.controller = controller;
    // The file browser receives the same controller, so it must be set before browsing.
    fbrowser.setController(controller);
  }

  /**
   * Returns the open item.
   */
  public JMenuItem getOpenItem() {
    return openItem;
  }

  /**
   * Returns the file menu.
   */
  public JMenu getFileMenu() {
    return fileMenu;
  }

  /**
   * Sets the open item enabled status.
   * @param status true to enable, false to disable.
   */
  public void setOpenItemEnabled(boolean status) {
    // Safe to call when no open item was configured.
    if(openItem != null)
      openItem.setEnabled(status);
  }
}
