/*
 * The example of the library: a window with the menu bar and the progress panel of one controller.
 * Run: java -cp "target/classes:target/dependency/*" example/UploadExample.java key=value... [files...]
 * Each key=value argument is a Conf property (url, mode, chunksize...); the files are sent at once.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.mdesign.MenuBar;
import zalderex.transfer.client.mdesign.ProgressPanel;
import zalderex.transfer.client.util.Conf;

public class UploadExample {
  public static void main(String[] args) {
    Conf conf = new Conf("zalderex.transfer.client.util.resources");
    List<File> files = new ArrayList<>();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      // Only an argument whose first '=' comes after at least one character sets a property; the
      // value keeps any later '=' signs, and every other argument is taken as a file.
      if (eq > 0) {
        conf.getProperties().setProperty(arg.substring(0, eq), arg.substring(eq + 1));
      } else {
        files.add(new File(arg));
      }
    }
    // A desktop host with full access to the user's files: folder monitoring is allowed.
    Conf.SAFE = false;
    TransferController controller = conf.getTransferController(null);
    MenuBar menuBar = new MenuBar(conf);
    ProgressPanel panel = new ProgressPanel(conf);
    menuBar.setController(controller);
    panel.setController(controller);
    // Both are registered as event handlers, so each gets the controller's events for the listener
    // types it implements.
    controller.addEventHandler(menuBar);
    controller.addEventHandler(panel);
    JFrame frame = new JFrame(Conf.PRODUCT + " " + Conf.VERSION);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setJMenuBar(menuBar);
    frame.getContentPane().add(panel);
    frame.setSize(420, 160);
    frame.setVisible(true);
    // With no files, no batch runs and the window stays open for the menu.
    if (!files.isEmpty()) {
      controller.transfer(files);
    }
  }
}
