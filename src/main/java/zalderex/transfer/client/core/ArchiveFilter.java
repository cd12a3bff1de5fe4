package zalderex.transfer.client.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The "archiver" preprocessing filter: zips every file of the list into one new archive.
 */
public class ArchiveFilter implements Filter {

  /**
   * Returns the archive extension.
   */
  public String getExtension() {
    return ".zip";
  }

  /**
   * Zips the files of the list into a new archive in the folder.
   * @param source the List of files.
   * @param folder the folder of the archive.
   */
  public File filter(Object source, File folder) throws IOException {
    // The source must be a List of File. A new temp name in the folder keeps separate batches from
    // writing the same archive.
    return archive((List) source, File.createTempFile("archive", getExtension(), folder));
  }

  /**
   * Zips files and directories, each under its own name, into the archive.
   * @param files the files.
   * @param archive the archive to write.
   */
  public File archive(List files, File archive) throws IOException {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
    try {
      for(Iterator it = files.iterator(); it.hasNext();) {
        File file = (File) it.next();
        // Each chosen file becomes a top-level entry under its plain name, so two files with the
        // same name in different folders give a duplicate entry, which ZipOutputStream refuses.
        add(out, file, file.getName());
      }
    }
    finally {
      // Closing writes the zip directory, and it also closes the file stream when an add fails.
      out.close();
    }
    return archive;
  }

  /**
   * Adds a file, or the files of a directory, to the archive.
   */
  private void add(ZipOutputStream out, File file, String name) throws IOException {
    // listFiles returns null for a plain file, which is how files are told from directories; an
    // empty directory adds no entry.
    File[] children = file.listFiles();
    if(children != null) {
      for(int i = 0; i < children.length; i++)
        add(out, children[i], name+"/"+children[i].getName());
      return;
    }
    out.putNextEntry(new ZipEntry(name));
    copy(file, out);
    out.closeEntry();
  }

  /**
   * Copies a file into the archive.
   */
  protected void copy(File file, OutputStream out) throws IOException {
    Files.copy(file.toPath(), out);
  }
}
