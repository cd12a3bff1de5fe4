/*
 * Uploads a file or a part over FTP, or over FTP with explicit TLS, into the folder named by the
 * path of the target URL. The upload method connects, logs in, switches to binary passive mode and
 * enters that folder. A whole file or first part is stored fresh, resumed when the remote copy is
 * shorter and resume is "true", or refused when overwrite is "false"; any later part is appended.
 * The bytes go through the inherited copy, and the server's final reply is returned as the
 * response.
 */
package zalderex.transfer.client.ftp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;

/**
 * Stores each file in the folder of an FTP target URL; parts after the first are appended.
 * Mode ftps secures the control and data connections with explicit TLS.
 */
public class FTPUploadTransfer extends TransferController {

  /**
   * Logs in, over TLS in mode ftps, then stores, resumes or appends the file.
   */
  protected byte[] upload(String target, File file, InputStream in, long length, HashMap fields)
    throws IOException, ClientException {
    URL url = new URL(target);
    // The mode is read from the raw conf on each call; "ftps" in any case picks the TLS client,
    // and any other value, unset included, picks plain FTP.
    FTPClient client = "ftps".equalsIgnoreCase(getRawConf().getProperty("mode")) ? new FTPSClient() : new FTPClient();
    client.setControlEncoding(encoding);
    // A zero or negative timeOut keeps the library defaults; otherwise the same milliseconds bound
    // the connect, control and data waits.
    if(timeOut > 0) {
      client.setConnectTimeout((int) timeOut);
      client.setDefaultTimeout((int) timeOut);
      client.setDataTimeout(Duration.ofMillis(timeOut));
    }
    try {
      // A URL without a port gives -1, so the client's default port is used, 21 for plain FTP.
      client.connect(url.getHost(), (url.getPort() > 0) ? url.getPort() : client.getDefaultPort());
      if(!client.login((username != null) ? username : "anonymous", (password != null) ? password : ""))
        throw new IOException(client.getReplyString());
      // Protection buffer size 0 and level P encrypt the data channel as well as the control
      // channel.
      if(client instanceof FTPSClient) {
        ((FTPSClient) client).execPBSZ(0);
        ((FTPSClient) client).execPROT("P");
      }
      client.setFileType(FTP.BINARY_FILE_TYPE);
      client.enterLocalPassiveMode();
      // An empty path keeps the login folder; a folder that cannot be entered fails the upload
      // with the server's reply.
      if(url.getPath().length() > 0 && !client.changeWorkingDirectory(url.getPath()))
        throw new IOException(client.getReplyString());
      String name = file.getName();
      Object chunkid = fields.get("chunkid");
      // Example: chunkid absent or "1" stores fresh, while "2" or "3" appends to what the earlier
      // parts wrote.
      boolean append = (chunkid != null && !chunkid.equals("1"));
      if(!append) {
        FTPFile[] remote = client.listFiles(name);
        if(remote.length > 0) {
          if("true".equalsIgnoreCase(resume) && remote[0].getSize() < length)
            resumeOffset = remote[0].getSize();
          else if("false".equalsIgnoreCase(overwrite))
            throw new ClientException("overwrite not allowed", name);
        }
      }
      // Example: remote holds 400 of 1000 bytes, so 400 local bytes are skipped, reported to
      // listeners as read, and the other 600 appended.
      if(resumeOffset > 0) {
        in.skip(resumeOffset);
        fire(TransferListener.class, "dataRead", new Long(resumeOffset));
      }
      OutputStream out = (append || resumeOffset > 0) ? client.appendFileStream(name) : client.storeFileStream(name);
      if(out == null)
        throw new IOException(client.getReplyString());
      try {
        copy(in, out, -1, null, null);
      }
      finally {
        // The data stream must be closed before completePendingCommand, which reads the final
        // reply of the transfer.
        out.close();
      }
      if(!client.completePendingCommand())
        throw new IOException(client.getReplyString());
      return client.getReplyString().getBytes(encoding);
    }
    finally {
      // Reset on every path so a resume offset never carries into the next upload on this
      // controller.
      resumeOffset = 0;
      if(client.isConnected())
        client.disconnect();
    }
  }
}
