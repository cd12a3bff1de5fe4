package zalderex.transfer.client.mdesign;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;

import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

/**
 * Lets the user choose files and directories and hands them to the controller.
 */
public class FileBrowser {

  /**
   * The main conf.
   */
  private Conf conf = null;

  /**
   * The parent of the dialog.
   */
  private Component parent = null;

  /**
   * The controller.
   */
  private TransferController controller = null;

  /**
   * Constructor.
   * @param conf the main conf.
   */
  public FileBrowser(Conf conf) {
    this.conf = conf;
  }

  /**
   * Sets the parent of the dialog.
   */
  public void setParent(Component parent) {
    this.parent = parent;
  }

  /**
   * Sets the controller.
   */
  public void setController(TransferController controller) {
    this.controller = controller;
  }

  /**
   * Opens the chooser in "startdir" when set, then transfers the chosen files.
   * @param multiple true to allow several files.
   */
  public void browse(boolean multiple) {
    // A null "startdir" opens the chooser in the user's default directory.
    JFileChooser chooser = new JFileChooser(conf.getProperty("startdir"));
    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    chooser.setMultiSelectionEnabled(multiple);
    // Cancelling, or having no controller, does nothing.
    if(chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION && controller != null) {
      List files = new ArrayList();
      // In single mode getSelectedFiles is empty, so getSelectedFile is read instead.
      if(multiple)
        files.addAll(Arrays.asList(chooser.getSelectedFiles()));
      else
        files.add(chooser.getSelectedFile());
      // Directories are passed as chosen, not expanded.
      controller.transfer(files);
    }
  }
}
