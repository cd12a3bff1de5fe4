package zalderex.transfer.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the transfer batches: the rules, the processing steps and the events. The subclasses
 * send one file or part to one target.
 */
public abstract class TransferController {
  private final static Log log = LogFactory.getLog(TransferController.class);

  /**
   * The buffer size of the copy loops.
   */
  public final static int BUFFER = 8192;

  protected Conf rawConf = null;
  protected URL serverUrl = null;
  protected List target = new ArrayList();
  protected List source = null;
  protected String ext = null;
  protected String username = null;
  protected String password = null;
  protected String tmpDir = null;
  protected String whiteList = null;
  protected String blackList = null;
  protected String zipIgnoreList = null;
  protected String zipFolder = null;
  protected String policy = null;
  protected String template = null;
  protected String overwrite = null;
  protected String resume = null;
  protected String authentication = null;
  protected String hidden = null;
  protected String zipOnFly = null;
  protected String preProcessingFilterImpl = null;
  protected HashMap filterImpls = new HashMap();
  protected List filterIDs = new ArrayList();
  protected String filterChain = null;
  protected boolean threaded = true;
  protected long maxSize = -1;
  protected long minSize = -1;
  protected long maxFiles = -1;
  /**
   * 0 reads only the files directly inside a chosen directory; a negative value reads every level.
   */
  protected long maxDepth = 0;
  protected long chunkSize = -1;
  protected long timeOut = -1;
  /**
   * Tries after the first, so send makes at most retry + 1 uploads.
   */
  protected int retry = 0;
  protected int retryDelay = 0;
  protected long zipMaxSize = -1;
  protected HashMap parameters = new HashMap();
  protected String paramFile = null;
  protected String encoding = "UTF-8";

  /**
   * The filters by id, the plain one under the empty id.
   */
  protected HashMap filters = new HashMap();

  /**
   * The preprocessing filter.
   */
  protected Filter preProcessingFilter = null;

  /**
   * The event handlers of any listener type.
   */
  protected List eventHandlers = new CopyOnWriteArrayList();

  /**
   * The remote length a resumed file starts from.
   */
  protected volatile long resumeOffset = 0;

  /**
   * Set by cancel, cleared when a batch starts.
   */
  protected volatile boolean cancelled = false;

  /**
   * The step that runs: "filter", "compress", "split" or null.
   */
  private String step = null;

  /**
   * The part being written.
   */
  private int part = 0;

  /**
   * The filter that init could not create, which ends each batch before anything is sent.
   */
  private ClientException initFailure = null;

  /**
   * Keeps the batches from overlapping.
   */
  private final Object batchLock = new Object();

  /**
   * Sends one file or part to one target.
   * @param target the target URL.
   * @param file the file the part belongs to.
   * @param in the stream of the bytes to send.
   * @param length the number of bytes to send.
   * @param fields the size, date, checksum and chunk fields.
   * @return the server response.
   */
  protected abstract byte[] upload(String target, File file, InputStream in, long length, HashMap fields)
    throws IOException, ClientException;

  /**
   * Creates the filter objects from their class names.
   */
  public void init() throws ClientException {
    // Starts from empty, so a second call rebuilds everything; the first filter that fails stops
    // the loop and is kept, and every later batch fails with it.
    initFailure = null;
    filters.clear();
    for(Iterator it = filterImpls.keySet().iterator(); it.hasNext();) {
      Object id = it.next();
      filters.put(id, createFilter((String) filterImpls.get(id)));
    }
    preProcessingFilter = createFilter(preProcessingFilterImpl);
  }

  /**
   * Creates a filter by class name.
   * @param className the class name, or null.
   */
  private Filter createFilter(String className) throws ClientException {
    if(className == null)
      return null;
    try {
      return (Filter) Class.forName(className).newInstance();
    }
    catch(Exception e) {
      // The assignment records the failure for runBatch before it is thrown.
      throw initFailure = new ClientException("filter not found", className);
    }
  }

  /**
   * Adds an event handler of any listener type.
   * @param handler the handler.
   */
  public void addEventHandler(Object handler) {
    // A copy-on-write list lets handlers be added while another thread fires events.
    eventHandlers.add(handler);
  }

  /**
   * Sends the files, in a new thread unless threaded is false.
   * @param files the files and directories.
   */
  public void transfer(final List files) {
    // When threaded, this returns at once and batches wait on batchLock, in no guaranteed order.
    if(threaded) {
      new Thread(new Runnable() {
        public void run() {
          runBatch(files);
        }
      }).start();
    }
    else
      runBatch(files);
  }

  /**
   * Stops the batch at the next buffer.
   */
  public void cancel() {
    // runBatch clears the flag when it takes the lock, so a cancel made before a batch starts has
    // no effect on it.
    cancelled = true;
  }

  /**
   * Runs one batch, once the previous one has ended.
   * @param files the files and directories.
   */
  private void runBatch(List files) {
    // One batch at a time per controller, because step, part and cancelled are shared fields.
    synchronized(batchLock) {
      cancelled = false;
      File archive = null;
      try {
        // Thrown inside the try so that listeners get transferFailed.
        if(initFailure != null)
          throw initFailure;
        List items = expand(files);
        // Each target gets the whole batch in turn: events, rule check and archive are all
        // repeated. With no targets nothing is sent and no event fires.
        for(int i = 0; i < target.size(); i++) {
          fire(TransferListener.class, "transferTriggered", items, new Integer(i));
          check(items);
          List sent = items;
          if(preProcessingFilter != null) {
            step = "filter";
            String extension = preProcessingFilter.getExtension();
            fire(FilterListener.class, "filterStarting", items, null, preProcessingFilter);
            fire(FilterListener.class, "filterStarted", items, extension, preProcessingFilter);
            // A new archive for each target; it is deleted before the next target, and the finally
            // deletes it after a failure.
            archive = preProcessingFilter.filter(items, getTmpFolder());
            fire(FilterListener.class, "filterCompleted", archive, extension);
            step = null;
            sent = Collections.singletonList(archive);
          }
          for(Iterator it = sent.iterator(); it.hasNext();)
            process((File) it.next(), (String) target.get(i));
          if(archive != null)
            archive.delete();
          fire(TransferListener.class, "transferDone", items);
        }
      }
      catch(Exception e) {
        // After a cancel, any exception, whatever its type, is reported as a cancel and not as a
        // failure.
        if(cancelled) {
          if("compress".equals(step))
            fire(CompressListener.class, "compressCancelled");
          fire(TransferListener.class, "transferCancelled");
        }
        else {
          // Other exceptions keep only their message; the full cause goes to the log here.
          ClientException ce = (e instanceof ClientException) ? (ClientException) e : new ClientException(e.getMessage());
          log.error("Transfer failed", e);
          // step names the stage that was running, so its own listener also gets the failure; the
          // finally resets it for the next batch.
          if("filter".equals(step))
            fire(FilterListener.class, "filterFailed", ce);
          else if("compress".equals(step))
            fire(CompressListener.class, "compressFailed", ce);
          else if("split".equals(step))
            fire(SplitListener.class, "splitFailed", new Integer(part), ce);
          fire(TransferListener.class, "transferFailed", ce);
        }
      }
      finally {
        step = null;
        if(archive != null)
          archive.delete();
      }
    }
  }

  /**
   * Replaces the directories by their files, or keeps them whole for zipfolder.
   * @param files the chosen files and directories.
   */
  private List expand(List files) throws ClientException {
    List items = new ArrayList();
    for(Iterator it = files.iterator(); it.hasNext();) {
      File file = (File) it.next();
      // With zipfolder, the directory goes through whole and process zips it.
      if(file.isDirectory()) {
        if("filesonly".equalsIgnoreCase(policy))
          throw new ClientException("directories not allowed", file.getName());
        if("true".equalsIgnoreCase(zipFolder))
          items.add(file);
        else
          addFiles(file, maxDepth, items);
      }
      else
        items.add(file);
    }
    return items;
  }

  /**
   * Adds the files of a directory, going down depth levels of subfolders (negative: no limit).
   */
  private void addFiles(File directory, long depth, List items) {
    File[] children = directory.listFiles();
    // An unreadable directory adds nothing, without an error.
    if(children == null)
      return;
    // Sorted so the files of a directory are sent in path order.
    Arrays.sort(children);
    for(int i = 0; i < children.length; i++) {
      if(!children[i].isDirectory())
        items.add(children[i]);
      else if(depth != 0)
        addFiles(children[i], depth - 1, items);
    }
  }

  /**
   * Checks the rules for every file before any is sent.
   * @param items the files.
   */
  private void check(List items) throws ClientException {
    // Counts items after expansion, so a directory kept whole counts as one.
    if(maxFiles > 0 && items.size() > maxFiles)
      throw new ClientException("max files exceeded", String.valueOf(maxFiles));
    for(Iterator it = items.iterator(); it.hasNext();) {
      File file = (File) it.next();
      // The hidden rule also applies to directories; the extension and size rules apply to files
      // only.
      if("false".equalsIgnoreCase(hidden) && file.isHidden())
        throw new ClientException("hidden file not allowed", file.getName());
      if(file.isDirectory())
        continue;
      // A null whitelist allows every extension. The blacklist is checked too, so an extension in
      // both lists is refused.
      if((whiteList != null && !inList(whiteList, file)) || inList(blackList, file))
        throw new ClientException("extension not allowed", file.getName());
      if(maxSize > 0 && file.length() > maxSize)
        throw new ClientException("max size exceeded", file.getName());
      if(minSize > 0 && file.length() < minSize)
        throw new ClientException("min size no reached", file.getName());
    }
  }

  /**
   * Tells whether the file's extension is in a comma-separated list, in any case.
   */
  private static boolean inList(String list, File file) {
    if(list == null)
      return false;
    String name = file.getName();
    // The text after the last dot: "a.tar.gz" gives "gz".
    String extension = (name.lastIndexOf('.') >= 0) ? name.substring(name.lastIndexOf('.') + 1) : "";
    for(StringTokenizer st = new StringTokenizer(list, ","); st.hasMoreTokens();) {
      if(st.nextToken().trim().equalsIgnoreCase(extension))
        return true;
    }
    return false;
  }

  /**
   * Filters, zips, checks and sends one file, deleting what it wrote in the tmp folder.
   * @param file the file or zipfolder directory.
   * @param target the target URL.
   */
  private void process(File file, String target) throws Exception {
    List temps = new ArrayList();
    try {
      for(Iterator it = filterIDs.iterator(); it.hasNext();) {
        Filter filter = (Filter) filters.get(it.next());
        step = "filter";
        fire(FilterListener.class, "filterStarting", file, filter.getExtension(), filter);
        fire(FilterListener.class, "filterStarted", file, filter.getExtension(), filter);
        // Each filter works on the output of the previous one, in filterIDs order. Outputs are
        // listed for deletion, and the chosen file is never deleted.
        file = filter.filter(file, getTmpFolder());
        temps.add(file);
        fire(FilterListener.class, "filterCompleted", file, filter.getExtension());
      }
      // A directory is always zipped, because only single files are sent. A file is not zipped
      // when the extension of the filtered file is in zipIgnoreList.
      if(file.isDirectory() || ("true".equalsIgnoreCase(zipOnFly) && !inList(zipIgnoreList, file))) {
        step = "compress";
        fire(CompressListener.class, "compressStarted", file, new Long(size(file)));
        File zip = new File(getTmpFolder(), file.getName() + ".zip");
        // Listed before writing, so a partly written zip is also deleted.
        temps.add(zip);
        new ArchiveFilter() {
          protected void copy(File from, OutputStream out) throws IOException {
            InputStream in = new FileInputStream(from);
            try {
              // Goes through the controller's copy, so compressed buffers fire dataCompressed and
              // a cancel stops the zip.
              TransferController.this.copy(in, out, -1, CompressListener.class, "dataCompressed");
            }
            finally {
              in.close();
            }
          }
        }.archive(Collections.singletonList(file), zip);
        fire(CompressListener.class, "compressCompleted", zip, new Long(zip.length()));
        // The limit is checked after compressCompleted has fired, on the finished zip.
        if(zipMaxSize > 0 && zip.length() > zipMaxSize)
          throw new ClientException("compressed max size exceeded", file.getName());
        file = zip;
      }
      step = null;
      HashMap fields = new HashMap();
      // Size and date are those of the file actually sent (zip or filter output), not those of the
      // chosen file.
      fields.put(Conf.SIZEPARAMNAME, String.valueOf(file.length()));
      fields.put(Conf.DATEPARAMNAME, String.valueOf(file.lastModified()));
      String algorithm = getRawConf().getProperty("checksum");
      if(algorithm != null) {
        fire(ChecksumListener.class, "checksumStarted", algorithm);
        // The digest covers the whole file before any split, and the same value goes with every
        // part.
        fields.put("checksum", checksum(file, algorithm));
        fire(ChecksumListener.class, "checksumCompleted", algorithm);
      }
      if(chunkSize > 0)
        sendParts(file, target, fields);
      else
        send(target, file, file, fields);
    }
    finally {
      for(Iterator it = temps.iterator(); it.hasNext();)
        ((File) it.next()).delete();
    }
  }

  /**
   * Writes the file in parts to the tmp folder and sends each one.
   */
  private void sendParts(File file, String target, HashMap fields) throws Exception {
    long length = file.length();
    // Rounds up: length 10 with chunkSize 4 gives 3 parts of 4, 4 and 2 bytes. An empty file still
    // gives one part of 0 bytes.
    long parts = Math.max(1, (length + chunkSize - 1) / chunkSize);
    fire(SplitListener.class, "splitTriggered", file, new Long(length), new Long(chunkSize), new Long(parts),
      String.valueOf(getRawConf().getNextIdentifier()));
    // The same map goes with every part; chunkid is overwritten for each one.
    fields.put("chunkamount", String.valueOf(parts));
    // One stream is shared by all parts: each copy reads exactly partLength bytes and the next
    // part starts where it stopped.
    InputStream in = new FileInputStream(file);
    try {
      // part is a field so runBatch can report the index that failed in splitFailed.
      for(part = 1; part <= parts; part++) {
        long partLength = Math.min(chunkSize, length - (part - 1) * chunkSize);
        step = "split";
        fire(SplitListener.class, "splitStarted", new Integer(part), new Long(partLength));
        // Each part is deleted right after its send, so at most one part file is on disk at a
        // time.
        File chunk = new File(getTmpFolder(), file.getName() + "." + part);
        try {
          OutputStream out = new FileOutputStream(chunk);
          try {
            copy(in, out, partLength, SplitListener.class, "dataSplit");
          }
          finally {
            out.close();
          }
          fire(SplitListener.class, "splitCompleted", new Integer(part));
          step = null;
          fields.put("chunkid", String.valueOf(part));
          // The events name the whole file while the bytes come from the part.
          send(target, file, chunk, fields);
        }
        finally {
          chunk.delete();
        }
      }
    }
    finally {
      in.close();
    }
  }

  /**
   * Sends a file or part, trying again retry times on an I/O error.
   * @param file the file the events name.
   * @param data the bytes to send.
   */
  private void send(String target, File file, File data, HashMap fields) throws Exception {
    // A new stream is opened for each attempt, so a retry sends again from the first byte.
    for(int attempt = 0;; attempt++) {
      InputStream in = getRawConf().getTriggeredInputStream(new FileInputStream(data), eventHandlers);
      try {
        fire(TransferListener.class, "transferStarted", file, new Long(data.length()));
        byte[] response = upload(target, file, in, data.length(), fields);
        fire(TransferListener.class, "transferCompleted", file, response);
        return;
      }
      catch(IOException e) {
        // Only IOException is retried; a ClientException from upload ends the batch at once, and a
        // cancel stops the retries.
        if(cancelled || attempt >= retry)
          throw new ClientException(e.getMessage());
        log.warn("Try "+(attempt + 1)+" failed: "+e.getMessage());
        // retryDelay is in ms; an interrupt here ends the batch through runBatch's catch.
        Thread.sleep(retryDelay);
      }
      finally {
        in.close();
      }
    }
  }

  /**
   * Copies a stream buffer by buffer, stopping when cancelled.
   * @param max the bytes to copy, negative for all.
   * @param type the listener type told of each buffer, or null.
   * @param event the event of each buffer.
   */
  protected void copy(InputStream in, OutputStream out, long max, Class type, String event) throws IOException {
    byte[] buffer = new byte[BUFFER];
    // max 0 copies nothing and a negative max copies to the end. max 10000 reads 8192, then 1808.
    // An early end of stream ends the copy without an error.
    while(max != 0) {
      // Raised as an IOException so it passes through ZipOutputStream and the callers; because
      // cancelled is set, send does not retry it.
      if(cancelled)
        throw new InterruptedIOException("cancelled");
      int n = in.read(buffer, 0, (max < 0 || max > BUFFER) ? BUFFER : (int) max);
      if(n < 0)
        break;
      out.write(buffer, 0, n);
      if(max > 0)
        max -= n;
      if(type != null)
        fire(type, event, new Long(n));
    }
  }

  /**
   * Returns the hex digest of a file.
   * @param algorithm a MessageDigest name.
   */
  private static String checksum(File file, String algorithm) throws Exception {
    MessageDigest digest = MessageDigest.getInstance(algorithm);
    InputStream in = new FileInputStream(file);
    try {
      byte[] buffer = new byte[BUFFER];
      for(int n = in.read(buffer); n >= 0; n = in.read(buffer))
        digest.update(buffer, 0, n);
    }
    finally {
      in.close();
    }
    StringBuilder hex = new StringBuilder();
    byte[] bytes = digest.digest();
    for(int i = 0; i < bytes.length; i++)
      hex.append(String.format("%02x", bytes[i] & 0xff));
    return hex.toString();
  }

  /**
   * Returns the length of a file, or of the files of a directory.
   */
  private static long size(File file) {
    // Adds up the plain files at every level; used only for compressStarted.
    File[] children = file.listFiles();
    if(children == null)
      return file.length();
    long total = 0;
    for(int i = 0; i < children.length; i++)
      total += size(children[i]);
    return total;
  }

  /**
   * Calls an event on every handler of the listener type.
   * @param type the listener type.
   * @param event the method name.
   * @param args the event arguments.
   */
  protected void fire(Class type, String event, Object... args) {
    Method method = null;
    Method[] methods = type.getMethods();
    // Matches on the name alone, taking the last match, so event names must be unique within a
    // listener type.
    for(int i = 0; i < methods.length; i++) {
      if(methods[i].getName().equals(event))
        method = methods[i];
    }
    for(Iterator it = eventHandlers.iterator(); it.hasNext();) {
      Object handler = it.next();
      if(type.isInstance(handler)) {
        // Handlers of other types are skipped, and a handler's exception is logged without
        // stopping the batch or the other handlers.
        try {
          method.invoke(handler, args);
        }
        catch(Exception e) {
          log.error("Event "+event+" failed", e);
        }
      }
    }
  }

  /**
   * Returns the tmp folder.
   */
  protected File getTmpFolder() {
    // With no tmpDir, the system temp folder is used.
    return new File((tmpDir != null) ? tmpDir : System.getProperty("java.io.tmpdir"));
  }

  /**
   * Returns the plain filter.
   */
  public Object getFilter() {
    return filters.get("");
  }

  /**
   * Returns the preprocessing filter.
   */
  public Object getPreProcessingFilter() {
    return preProcessingFilter;
  }

  /**
   * Returns the remote length the file being resumed starts from, 0 when none.
   */
  public long getResumeOffset() {
    return resumeOffset;
  }

  /**
   * Returns the conf.
   */
  public Conf getRawConf() {
    return rawConf;
  }

  /**
   * Sets the conf.
   */
  public void setRawConf(Conf rawConf) {
    this.rawConf = rawConf;
  }

  /**
   * Sets the server URL.
   */
  public void setServerUrl(URL serverUrl) {
    this.serverUrl = serverUrl;
  }

  /**
   * Sets the target URLs.
   */
  public void setTarget(List target) {
    this.target = target;
  }

  /**
   * Sets the sources.
   */
  public void setSource(List source) {
    this.source = source;
  }

  /**
   * Sets the text appended to each target URL.
   */
  public void setExt(String ext) {
    this.ext = ext;
  }

  /**
   * Sets the user name.
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Sets the password.
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Sets the tmp folder.
   */
  public void setTmpDir(String tmpDir) {
    this.tmpDir = tmpDir;
  }

  /**
   * Sets the allowed extensions, comma-separated.
   */
  public void setWhiteList(String whiteList) {
    this.whiteList = whiteList;
  }

  /**
   * Sets the refused extensions, comma-separated.
   */
  public void setBlackList(String blackList) {
    this.blackList = blackList;
  }

  /**
   * Sets the extensions not zipped on the fly, comma-separated.
   */
  public void setZipIgnoreList(String zipIgnoreList) {
    this.zipIgnoreList = zipIgnoreList;
  }

  /**
   * Sets whether a directory is zipped whole.
   */
  public void setZipFolder(String zipFolder) {
    this.zipFolder = zipFolder;
  }

  /**
   * Sets the policy, "filesonly" refusing directories.
   */
  public void setPolicy(String policy) {
    this.policy = policy;
  }

  /**
   * Sets the name of the file field.
   */
  public void setTemplate(String template) {
    this.template = template;
  }

  /**
   * Sets whether an existing remote file may be replaced.
   */
  public void setOverwrite(String overwrite) {
    this.overwrite = overwrite;
  }

  /**
   * Sets whether a shorter remote file is completed.
   */
  public void setResume(String resume) {
    this.resume = resume;
  }

  /**
   * Sets the authentication.
   */
  public void setAuthentication(String authentication) {
    this.authentication = authentication;
  }

  /**
   * Sets whether hidden files are allowed.
   */
  public void setHidden(String hidden) {
    this.hidden = hidden;
  }

  /**
   * Sets whether each file is zipped before it is sent.
   */
  public void setZipOnFly(String zipOnFly) {
    this.zipOnFly = zipOnFly;
  }

  /**
   * Sets the class name of the preprocessing filter.
   */
  public void setPreProcessingFilterImpl(String preProcessingFilterImpl) {
    this.preProcessingFilterImpl = preProcessingFilterImpl;
  }

  /**
   * Sets the class name of the plain filter.
   */
  public void setFilterImpl(String filterImpl) {
    setFilterImpl(filterImpl, "");
  }

  /**
   * Sets the class name of a template filter.
   * @param filterImpl the class name.
   * @param id the filter id.
   */
  public void setFilterImpl(String filterImpl, String id) {
    // Only the class name is stored; init must run again for a change to take effect.
    filterImpls.put(id, filterImpl);
  }

  /**
   * Sets the filter ids in their running order.
   */
  public void setFilterIDs(List filterIDs) {
    // The filters run in this order, each on the output of the previous one.
    this.filterIDs = filterIDs;
  }

  /**
   * Sets the filter chain.
   */
  public void setFilterChain(String filterChain) {
    this.filterChain = filterChain;
  }

  /**
   * Sets whether each batch runs in a new thread.
   */
  public void setThreaded(boolean threaded) {
    // When false, transfer blocks the caller until the batch ends.
    this.threaded = threaded;
  }

  /**
   * Sets the maximum file length in bytes.
   */
  public void setMaxSize(long maxSize) {
    this.maxSize = maxSize;
  }

  /**
   * Sets the minimum file length in bytes.
   */
  public void setMinSize(long minSize) {
    this.minSize = minSize;
  }

  /**
   * Sets the maximum number of files of a batch.
   */
  public void setMaxFiles(long maxFiles) {
    this.maxFiles = maxFiles;
  }

  /**
   * Sets the levels of subfolders a directory is read down to.
   */
  public void setMaxDepth(long maxDepth) {
    this.maxDepth = maxDepth;
  }

  /**
   * Sets the part size in bytes.
   */
  public void setChunkSize(long chunkSize) {
    this.chunkSize = chunkSize;
  }

  /**
   * Sets the connect and read timeout in ms.
   */
  public void setTimeOut(long timeOut) {
    this.timeOut = timeOut;
  }

  /**
   * Sets the number of further tries.
   */
  public void setRetry(int retry) {
    this.retry = retry;
  }

  /**
   * Sets the delay between tries in ms.
   */
  public void setRetryDelay(int retryDelay) {
    this.retryDelay = retryDelay;
  }

  /**
   * Sets the maximum zip length in bytes.
   */
  public void setZipMaxSize(long zipMaxSize) {
    this.zipMaxSize = zipMaxSize;
  }

  /**
   * Sets the parameters sent with each file.
   */
  public void setParameters(HashMap parameters) {
    this.parameters = parameters;
  }

  /**
   * Sets the properties file of more parameters.
   */
  public void setParamFile(String paramFile) {
    this.paramFile = paramFile;
  }

  /**
   * Sets the charset of the texts sent.
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }
}
