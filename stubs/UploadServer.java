/*
 * Stand-in for the web server that receives the uploads (a site's own server-side code).
 * Run: java stubs/UploadServer.java PORT FOLDER
 * It parses each multipart/form-data POST, saves each file part under its file name in FOLDER
 * (appending when the field chunkid is above 1), prints each field and answers 200 with what it
 * printed; a request it cannot save gets 500.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {
  private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
  private static final Pattern FILENAME = Pattern.compile("; filename=\"([^\"]*)\"");

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Upload server on port " + server.getAddress().getPort() + ", saving in " + args[1]);
  }

  /** Starts the server on the port (0 for a free one) of the loopback address. */
  public static HttpServer start(int port, File folder) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> handle(exchange, folder));
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange, File folder) throws java.io.IOException {
    int status = 200;
    String answer;
    try {
      answer = save(exchange, folder);
    } catch (Exception e) {
      status = 500;
      answer = "cannot save: " + e + "\n";
    }
    System.out.print(answer);
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String save(HttpExchange exchange, File folder) throws Exception {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    buffer.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
    InputStream in = exchange.getRequestBody();
    byte[] chunk = new byte[8192];
    for (int n = in.read(chunk); n >= 0; n = in.read(chunk)) {
      buffer.write(chunk, 0, n);
    }
    byte[] body = buffer.toByteArray();
    Map<String, String> fields = new LinkedHashMap<>();
    Map<String, byte[]> files = new LinkedHashMap<>();
    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0 && body[pos + delimiter.length] != '-') {
      int start = pos + delimiter.length + 2;
      int end = indexOf(body, delimiter, start);
      int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
      byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
      Matcher filename = FILENAME.matcher(headers);
      Matcher name = NAME.matcher(headers);
      name.find();
      if (filename.find()) {
        files.put(new File(filename.group(1)).getName(), content);
      } else {
        fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
      }
      pos = end;
    }
    StringBuilder answer = new StringBuilder();
    for (Map.Entry<String, String> field : fields.entrySet()) {
      answer.append(field.getKey()).append('=').append(field.getValue()).append('\n');
    }
    boolean append = fields.containsKey("chunkid") && Integer.parseInt(fields.get("chunkid")) > 1;
    for (Map.Entry<String, byte[]> file : files.entrySet()) {
      try (OutputStream out = new FileOutputStream(new File(folder, file.getKey()), append)) {
        out.write(file.getValue());
      }
      answer.append("saved ").append(file.getKey()).append(" (").append(file.getValue().length).append(" bytes)\n");
    }
    return answer.toString();
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
