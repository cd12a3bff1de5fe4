/*
 * Posts a file or a part as one multipart/form-data request to the target URL, with ext appended
 * when set. Form fields come from the controller's parameters, then the properties in paramFile,
 * then the per-call fields, a later source replacing equal keys. The file part follows under the
 * template name, or Conf.TEMPLATEITEM when template is unset. A status outside 2xx becomes a
 * ClientException; otherwise the response body is returned as bytes.
 */
package zalderex.transfer.client.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

/**
 * Sends each file or part in one multipart/form-data POST.
 */
public class HTTPUploadTransfer extends TransferController {

  /**
   * Posts the fields and the file part to the target URL with ext appended.
   */
  protected byte[] upload(String target, File file, InputStream in, long length, HashMap fields)
    throws IOException, ClientException {
    // The boundary is "----" plus the nano clock in hex; it is not checked against the content.
    String boundary = "----"+Long.toHexString(System.nanoTime());
    HttpURLConnection connection = (HttpURLConnection) new URL((ext != null) ? target+ext : target).openConnection();
    try {
      if(timeOut > 0) {
        connection.setConnectTimeout((int) timeOut);
        connection.setReadTimeout((int) timeOut);
      }
      connection.setDoOutput(true);
      // Chunked streaming sends the body as it is written, so the total length need not be known
      // beforehand.
      connection.setChunkedStreamingMode(BUFFER);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
      // Basic authentication is sent only when a username is set; a missing password counts as
      // empty.
      if(username != null) {
        String credentials = username+":"+((password != null) ? password : "");
        connection.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString(credentials.getBytes(encoding)));
      }
      HashMap all = new HashMap(parameters);
      if(paramFile != null) {
        Properties properties = new Properties();
        InputStream pin = new FileInputStream(paramFile);
        try {
          properties.load(pin);
        }
        finally {
          pin.close();
        }
        all.putAll(properties);
      }
      // Per-part fields go last, so a chunk id in them wins over an equally named parameter.
      all.putAll(fields);
      StringBuilder head = new StringBuilder();
      for(Iterator it = all.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(entry.getKey())
          .append("\"\r\n\r\n").append(entry.getValue()).append("\r\n");
      }
      // The file part's header closes the head; the raw file bytes follow it directly.
      head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
        .append((template != null) ? template : Conf.TEMPLATEITEM).append("\"; filename=\"").append(file.getName())
        .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
      OutputStream out = connection.getOutputStream();
      out.write(head.toString().getBytes(encoding));
      copy(in, out, -1, null, null);
      // The delimiter with two trailing dashes ends both the file part and the whole body.
      out.write(("\r\n--"+boundary+"--\r\n").getBytes(encoding));
      out.close();
      // Example: 201 passes, while 404 throws "server error" with "404 Not Found" as extended
      // message.
      int status = connection.getResponseCode();
      if(status / 100 != 2)
        throw new ClientException("server error", status+" "+connection.getResponseMessage());
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      InputStream rin = connection.getInputStream();
      try {
        copy(rin, response, -1, null, null);
      }
      finally {
        rin.close();
      }
      return response.toByteArray();
    }
    finally {
      // Runs on success and failure alike, so no connection stays open after an error.
      connection.disconnect();
    }
  }
}
