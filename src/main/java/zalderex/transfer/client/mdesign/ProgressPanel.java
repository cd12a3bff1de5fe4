/*
 * Builds a Swing panel, laid out from Conf resources and properties, with a per-file progress bar,
 * an optional overall progress bar or elapsed/remaining-time label, and optional cancel and select
 * buttons. It implements the transfer, split, compress, filter and checksum listener interfaces
 * and turns each callback into bar values, formatted label strings and button enabling. When the
 * overall bar exists, transferTriggered must run before transferStarted: it allocates the indexes
 * and fsizes arrays that transferStarted, dataRead and transferCompleted then walk with oindex and
 * fsizeindex. The TransferController given to setController receives cancel requests and is also
 * the reference that filter ids are compared against.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import zalderex.transfer.client.core.ChecksumListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple progress panel that displays a file transfer progress bar.
 */
@SuppressWarnings("serial")
public class ProgressPanel extends JPanel implements TransferListener,SplitListener,CompressListener,FilterListener,ChecksumListener,ActionListener{
  
  private static final Log log=LogFactory.getLog(ProgressPanel.class);
  public static String CR="\n";
  
  private JProgressBar fileProgressBar=null;
  
  private JProgressBar overallProgressBar=null;
  /**
   * Set from the "resetprogressbar" property; when true, transferCancelled and transferFailed zero
   * both bars.
   */
  protected boolean resetProgressBar=false;
  /**
   * Defaults to true, so filter callbacks put the file bar into indeterminate mode unless the
   * "progress.bar.upload.indeterminate" resource is "false".
   */
  protected boolean indeterminateProgressBar=true;
  protected JLabel overallInfo=null;
  /**
   * When "fileratio", every file gets an equal share of the overall bar; any other value, or null,
   * weights each file by its byte length.
   */
  protected String overallOption=null;
  private JButton cancelButton=null;
  private JButton selectButton=null;
  protected JPanel bpanel=null;
  protected GridBagConstraints bpanelcnts=null;
  protected TransferController controller=null;
  protected DecimalFormat dformat=null;
  /**
   * Set by filterStarting/filterStarted and compared by reference (==) with
   * controller.getFilter(), so filter labels appear only for the controller's current filter; it
   * is cleared on completion or failure, but only when the matching label resource exists.
   */
  protected Object filterid=null;
  protected Object preprocessingfilterid=null;

  protected String uploadLabel=null;
  protected String uploadDoneLabel=null;
  protected String fcurrentname=null;
  /**
   * Bytes counted so far for the current file or chunk; the bar value is
   * round(fcurrent*100/flength), shared by dataRead and dataSplit.
   */
  protected long fcurrent=0;
  protected long flength=0;
  /**
   * Compression keeps its own counters so dataCompressed never changes fcurrent/flength.
   */
  private long fcurrentzip=0;
  private long flengthzip=0;
  /**
   * Position in indexes of the file whose share is being filled; -1 after transferTriggered, so
   * the first transferStarted moves it to 0 without adding a share to osum.
   */
  protected int oindex=0;
  /**
   * Percentage points of the overall bar earned by files before the current one.
   */
  protected float osum=0;
  private long tstart=0,ttime=0;
  /**
   * Each file's share of the overall bar in percent; the last entry is computed as 100 minus the
   * rest, so the shares add up to 100.
   */
  protected float[] indexes=null;
  /**
   * Bytes still expected per file; transferStarted subtracts each chunk length to detect
   * multi-chunk files, and compressCompleted and filterCompleted overwrite the current entry with
   * the new size.
   */
  protected long[] fsizes=null;
  protected int fsizeindex=0;
  protected Conf conf=null;
  private FileBrowser fbrowser=null;
  private Color fileProgressBarColor=null;
  /**
   * Both stay -1 until transferTriggered sets amount to the file count; remaining then counts down
   * as files start and fills placeholder {2} of the upload labels, with amount as {3}.
   */
  protected long remaining=-1;
  protected long amount=-1;
  /**
   * Null means transfer and split callbacks each reset and drive the file bar; "chunkratio" moves
   * the per-file reset into splitTriggered, and any non-null value stops transferStarted,
   * splitStarted, dataSplit and splitCompleted from touching the file bar.
   */
  private String progressOption=null;
  /**
   * Number of the chunk being handled, 1 for the first; transferStarted decrements remaining only
   * when it is 1, so a file sent in several chunks is counted once.
   */
  protected int fchunkid=1;
  protected long fchunkamount=1;
  /**
   * When true, the cancel button stays enabled through per-file completion and split events and is
   * only disabled in transferDone.
   */
  protected boolean lazyCancel=false;
  
  /**
   * Reads every appearance and layout setting once; later callbacks only change values and
   * strings, not the component structure.
   */
  public ProgressPanel(Conf conf){
    super(new BorderLayout());
    this.conf=conf;
    this.fbrowser=new FileBrowser(this.conf);
    this.fbrowser.setParent(this);
    this.dformat=new DecimalFormat("0.0");
    this.fileProgressBar=new JProgressBar(0,100);
    this.fileProgressBar.setValue(0);
    this.fileProgressBar.setStringPainted(true);
    // The factor is added to the current point size; see applyFontFactor.
    String factor=this.conf.getResource("progress.bar.font.size.factor");
    if(factor!=null)
      applyFontFactor(fileProgressBar,factor);
    String style=this.conf.getResource("progress.bar.font.style");
    if(style!=null)applyFontStyle(fileProgressBar,style);
    this.uploadLabel=this.conf.getResource("progress.bar.upload.label");
    this.uploadDoneLabel=this.conf.getResource("progress.bar.upload.done.label");
    this.progressOption=this.conf.getResource("progress.bar.upload.option");
    this.overallOption=this.conf.getResource("progress.info.option");
    // "overallprogressbar" creates a second bar; "timeelapsed" or "timeremaining" creates a label,
    // but only if "progress.info.label" is set; any other value shows neither.
    if(this.conf.getResource("progress.info")!=null){
      if(this.conf.getResource("progress.info").equalsIgnoreCase("overallprogressbar")){
        this.overallProgressBar=new JProgressBar(0,100);
        this.overallProgressBar.setValue(0);
        this.overallProgressBar.setStringPainted(true);
      }
      else if((this.conf.getResource("progress.info").equalsIgnoreCase("timeelapsed"))||
              (this.conf.getResource("progress.info").equalsIgnoreCase("timeremaining"))){
        String msg=this.conf.getResource("progress.info.label");
        if(msg!=null){
          // The four "0" arguments stand in for hours, minutes, seconds and KB/s, the same
          // positions dataRead fills later.
          msg=new MessageFormat(msg).format(new Object[]{"0","0","0","0"});
          this.overallInfo=new JLabel(msg);
          this.overallInfo.setHorizontalAlignment(
            this.conf.getAlignment(this.conf.getResource("progress.info.label.align")));
          Color color=this.conf.getColor(this.conf.getResource("progress.info.label.foreground"));
          if(color!=null) this.overallInfo.setForeground(color);
          color=this.conf.getColor(this.conf.getResource("progress.info.label.background"));
          // This background is applied to the whole panel, not to the label.
          if(color!=null) this.setBackground(color);
        }
      }
    }

    if(this.conf.getProperty("resetprogressbar")!=null){
      if(this.conf.getProperty("resetprogressbar").equalsIgnoreCase("true")){
        this.resetProgressBar=true;
      }
    }
    
    String str=this.conf.getResource("progress.bar.upload.indeterminate");
    if(str!=null){
      if(str.equalsIgnoreCase("false"))
        this.indeterminateProgressBar=false;
    }
    str=this.conf.getResource("progress.button.cancel.enabling.behavior");
    if(str!=null){
      if(str.equalsIgnoreCase("lazy"))
        this.lazyCancel=true;
    }
    
    // A property value takes precedence; when getColor yields no color from it, the resource of
    // the same key is tried.
    Color fbcolorfg=this.conf.getColor(this.conf.getProperty("progress.bar.color.foreground"));
    if(fbcolorfg==null) fbcolorfg=this.conf.getColor(this.conf.getResource("progress.bar.color.foreground"));
    Color fbcolorbg=this.conf.getColor(this.conf.getProperty("progress.bar.color.background"));
    if(fbcolorbg==null) fbcolorbg=this.conf.getColor(this.conf.getResource("progress.bar.color.background"));
    
    if(fbcolorfg!=null){
      this.fileProgressBar.setForeground(fbcolorfg);
      if(this.overallProgressBar!=null)
        this.overallProgressBar.setForeground(fbcolorfg);
    }
    if(fbcolorbg!=null){
      this.fileProgressBar.setBackground(fbcolorbg);
      if(this.overallProgressBar!=null)
        this.overallProgressBar.setBackground(fbcolorbg);
    }
    // Saved so callbacks can restore it after the completing color in dataRead has replaced the
    // foreground.
    this.fileProgressBarColor=this.fileProgressBar.getForeground();
    
    //bar layout
    String layout=BorderLayout.NORTH;
    if(this.conf.getResource("progress.bar.upload.layout")!=null)
      layout=getBorderLayoutLocation(this.conf.getResource("progress.bar.upload.layout"));
    //add bar
    String fbarhidden=this.conf.getResource("fileprogressbar");
    // With "disabled" the bar is left out of the layout but still receives all updates.
    if(fbarhidden!=null){
      if(fbarhidden.equalsIgnoreCase("disabled"))
        log.debug("File progress bar hidden");
      else
        this.add(this.fileProgressBar,layout);
    }
    else this.add(this.fileProgressBar,layout);

    //layout info
    layout=BorderLayout.CENTER;
    if(this.conf.getResource("progress.info.layout")!=null)
      layout=getBorderLayoutLocation(this.conf.getResource("progress.info.layout"));
    // The constructor creates at most one of these two widgets, so only one is added.
    if(this.overallProgressBar!=null){
      this.add(this.overallProgressBar,layout);
    }
    else if(this.overallInfo!=null){
      this.add(this.overallInfo,layout);
    }
    
    if(this.conf.getResource("progress.button.cancel")!=null){
      this.cancelButton=new JButton(this.conf.getResource("progress.button.cancel"));
      // Starts disabled; transferStarted enables it once a transfer begins.
      this.cancelButton.setEnabled(false);
      this.cancelButton.setMargin(new Insets(5,5,5,5));
      this.cancelButton.addActionListener(this);
      Color cancelfgColor=this.conf.getColor(this.conf.getProperty("progress.button.cancel.color.foreground"));
      if(cancelfgColor==null)cancelfgColor=this.conf.getColor(this.conf.getResource("progress.button.cancel.color.foreground"));
      Color cancelbgColor=this.conf.getColor(this.conf.getProperty("progress.button.cancel.color.background"));
      if(cancelbgColor==null)cancelbgColor=this.conf.getColor(this.conf.getResource("progress.button.cancel.color.background"));
      if(cancelfgColor!=null)
        this.cancelButton.setForeground(cancelfgColor);
      if(cancelbgColor!=null)
        this.cancelButton.setBackground(cancelbgColor);
      factor=this.conf.getResource("progress.button.cancel.font.size.factor");
      if(factor!=null)
        applyFontFactor(this.cancelButton,factor);
      style=this.conf.getResource("progress.button.cancel.font.style");
      if(style!=null) applyFontStyle(this.cancelButton,style);
    }
    if(this.conf.getResource("progress.button.select")!=null){
      this.selectButton=new JButton(this.conf.getResource("progress.button.select"));
      this.selectButton.setEnabled(true);
      this.selectButton.setMargin(new Insets(5,5,5,5));
      this.selectButton.addActionListener(this);
      Color fgColor=this.conf.getColor(this.conf.getResource("progress.button.select.color.foreground"));
      Color bgColor=this.conf.getColor(this.conf.getResource("progress.button.select.color.background"));
      if(fgColor!=null)
        this.selectButton.setForeground(fgColor);
      if(bgColor!=null)
        this.selectButton.setBackground(bgColor);
      factor=this.conf.getResource("progress.button.select.font.size.factor");
      if(factor!=null)
        applyFontFactor(this.selectButton,factor);
      style=this.conf.getResource("progress.button.select.font.style");
      if(style!=null) applyFontStyle(this.selectButton,style);
    }
    
    this.bpanel=new JPanel();
    // A positive spacing in either direction switches the button panel to GridBagLayout with those
    // insets; a negative value on the other axis is raised to 0.
    int spacx=(int)this.conf.getLong(this.conf.getResource("progress.button.spacing.x"));
    int spacy=(int)this.conf.getLong(this.conf.getResource("progress.button.spacing.y"));
    if((spacx>0)||(spacy>0)){
      if(spacx<0)spacx=0;
      if(spacy<0)spacy=0;
      Color bgcolor=this.conf.getColor(this.conf.getResource("progress.button.spacing.color"));
      if(bgcolor!=null)this.bpanel.setBackground(bgcolor);
      this.bpanel.setLayout(new GridBagLayout());
      this.bpanelcnts=new GridBagConstraints();
      this.bpanelcnts.insets=new Insets(spacy,spacx,spacy,spacx);
      this.bpanelcnts.fill=GridBagConstraints.BOTH;
      this.bpanelcnts.weightx=1;
      this.bpanelcnts.weighty=1;
    }
    if(this.cancelButton!=null && this.selectButton!=null){
      // 1 puts select on the left and cancel on the right; a cancel alignment of "left" swaps
      // them.
      int order=1;
      str=this.conf.getResource("progress.button.cancel.align");
      if(str!=null){
       if(str.equalsIgnoreCase("left")) order=0;
      }
      if(this.bpanelcnts!=null){
        if(order==1){
          this.bpanel.add(this.selectButton,bpanelcnts);
          this.bpanel.add(this.cancelButton,bpanelcnts);
        }
        else{
          this.bpanel.add(this.cancelButton,bpanelcnts);
          this.bpanel.add(this.selectButton,bpanelcnts);
        }
      }
      else{
        this.bpanel.setLayout(new GridLayout(1,2));
        if(order==1){
          this.bpanel.add(this.selectButton);
          this.bpanel.add(this.cancelButton);
        }
        else{
          this.bpanel.add(this.cancelButton);
          this.bpanel.add(this.selectButton);
        }
      }
    }
    else if(this.bpanelcnts!=null){
      if(this.cancelButton!=null){
        str=this.conf.getResource("progress.button.cancel.align");
        if(str!=null){
          this.bpanelcnts.fill=GridBagConstraints.NONE;
          this.bpanelcnts.anchor=getGridBagConstraintsAnchor(str);
        }
        this.bpanel.add(this.cancelButton,bpanelcnts);
      }
      else if(this.selectButton!=null){
        str=this.conf.getResource("progress.button.select.align");
        if(str!=null){
          this.bpanelcnts.fill=GridBagConstraints.NONE;
          this.bpanelcnts.anchor=getGridBagConstraintsAnchor(str);
        }
        this.bpanel.add(this.selectButton,bpanelcnts);
      }
    }
    else{
      // Without spacing, a single button fills the centre; with no buttons the empty panel is
      // still added.
      this.bpanel.setLayout(new BorderLayout());
      if(this.cancelButton!=null)
        this.bpanel.add(this.cancelButton,BorderLayout.CENTER);
      else if(this.selectButton!=null)
        this.bpanel.add(this.selectButton,BorderLayout.CENTER);
    }
    
    layout=BorderLayout.SOUTH;
    if(this.conf.getResource("progress.button.layout")!=null)
      layout=getBorderLayoutLocation(this.conf.getResource("progress.button.layout"));
    this.add(this.bpanel,layout);
  }
  
  /**
   * Maps "left" to WEST and "right" to EAST; null or any other text gives CENTER.
   */
  private int getGridBagConstraintsAnchor(String str){
    int res=GridBagConstraints.CENTER;
    if(str!=null){
      if(str.equalsIgnoreCase("left")) res=GridBagConstraints.WEST;
      else if(str.equalsIgnoreCase("right")) res=GridBagConstraints.EAST;
      else res=GridBagConstraints.CENTER;
    }
    return res;
  }
  
  /**
   * Maps top, bottom, left and right to the BorderLayout sides; null or unknown text gives CENTER.
   */
  private String getBorderLayoutLocation(String str){
    String res=BorderLayout.CENTER;
    if(str!=null){
      if(str.equalsIgnoreCase("top")) res=BorderLayout.NORTH;
      else if(str.equalsIgnoreCase("bottom")) res=BorderLayout.SOUTH;
      else if(str.equalsIgnoreCase("left")) res=BorderLayout.WEST;
      else if(str.equalsIgnoreCase("right")) res=BorderLayout.EAST;
      else res=BorderLayout.CENTER;
    }
    return res;
  }
  
  public JProgressBar getFileProgressBar(){
    return this.fileProgressBar;
  }
  
  public JButton getSelectButton(){
    return this.selectButton;
  }
  
  public JButton getCancelButton(){
    return this.cancelButton;
  }
  
  public JProgressBar getOverallProgressBar(){
    return this.overallProgressBar;
  }
 
  /**
   * Resets counters for a new batch and, when the overall bar exists, precomputes each file's
   * share and byte size; a null list leaves everything unchanged.
   */
  public void transferTriggered(List files,int cindex){
    if(files!=null){
      this.amount=files.size();
      this.remaining=this.amount;
      this.fchunkid=1;
      if(this.overallProgressBar!=null){
        int count=files.size();
        this.fcurrentname=null;
        this.oindex=0;
        this.osum=0;
        this.indexes=new float[count];
        // Example with 3 files: the first two get 33.333 each and the last gets 100 minus 66.666,
        // so rounding never leaves the bar short of 100.
        if(this.overallOption!=null && this.overallOption.equalsIgnoreCase("fileratio")){
          float sum=0;
          for(int i=0;i<this.indexes.length;i++){
            if(i==this.indexes.length-1)
              this.indexes[i]=100-sum;
            else{
              this.indexes[i]=100f/this.indexes.length;
              sum+=this.indexes[i];
            }
          }
        }
        else{
          // Example with File sizes 100 and 300: total 400, the first share becomes 25 and the
          // last 100 - 25 = 75.
          float total=0f;
          Iterator it=files.iterator();
          while(it.hasNext()){
            Object object=it.next();
            // Only File entries fill slots, packed from the front; non-File entries leave trailing
            // slots at 0.
            if(object instanceof File){
              this.indexes[this.oindex]=(float)(((File)object).length());
              total+=this.indexes[this.oindex];
              ++this.oindex;
            }
          }
          // With a total of zero the raw lengths are kept unscaled, and they are all zero in that
          // case.
          if(total>0){
            float sum=0;
            for(int i=0;i<this.indexes.length;i++){
              if(i==this.indexes.length-1)
                this.indexes[i]=100-sum;
              else{
                this.indexes[i]=this.indexes[i]*100/total;
                sum+=this.indexes[i];
              }
            }
          }
        }
        // -1 marks that no file has started yet; see transferStarted.
        this.oindex=-1;
        // Packed in the same order as indexes, so fsizeindex and oindex refer to the same file.
        this.fsizes=new long[count];
        this.fsizeindex=0;
        Iterator it=files.iterator();
        while(it.hasNext()){
          Object object=it.next();
          if(object instanceof File){
            fsizes[fsizeindex++]=((File)object).length();
          }
        }
        this.fsizeindex=0;
      }
      String str=conf.getResource("progress.bar.upload.triggered.label");
      if(str!=null){
        this.fileProgressBar.setString(str);
      }
    }
  }

  /**
   * Restores the normal colour and formats the done label with the file count as {0}; select is
   * re-enabled, and cancel is disabled here only in lazy mode.
   */
  public void transferDone(List files){
    if(this.fileProgressBarColor!=null)
      this.fileProgressBar.setForeground(this.fileProgressBarColor);
    String str=this.uploadDoneLabel;
    if(str!=null){
      Object[] args={new Integer(files.size())};
      this.fileProgressBar.setString(MessageFormat.format(str,args));
    }
    if(this.selectButton!=null)
      this.selectButton.setEnabled(true);
    if(this.cancelButton!=null && this.lazyCancel)
      this.cancelButton.setEnabled(false);
  }

  public void transferStarted(Object object,long flength){
    this.fileProgressBar.setIndeterminate(false);
    if(this.progressOption==null){
      this.fcurrent=0L;
      this.flength=flength;
      
      if(object!=null)
        if(object instanceof File){
          this.fcurrentname=((File)object).getName();
          // Counted only on the first chunk of a file so later chunks do not decrement it again.
          if(this.amount>0 && this.remaining>0 && this.fchunkid==1)
            this.remaining--;
        }
      
      if(this.fileProgressBarColor!=null)
        this.fileProgressBar.setForeground(this.fileProgressBarColor);
      this.fileProgressBar.setValue(0);
      this.fileProgressBar.setString(null);
      String startingLabel=conf.getResource("progress.bar.upload.starting.label");
      if(startingLabel==null)startingLabel=this.uploadLabel;
      if(startingLabel!=null){
        // Placeholders: {0} percent (0 at this point), {1} file name, {2} files remaining, {3}
        // total files.
        Object[] args={new Integer(this.fileProgressBar.getValue()),this.fcurrentname,new Long(this.remaining),new Long(this.amount)};
        this.fileProgressBar.setString(MessageFormat.format(startingLabel,args));
      }
    }
    if(this.overallProgressBar!=null){
      // If the expected bytes still exceed this piece, it is one chunk of a larger file: subtract
      // and stay on the same file. Otherwise move to the next file, add the previous file's share
      // to osum and advance oindex. Example with unchunked files of 100 and 300 bytes (shares
      // 25/75): the first start gives oindex 0 and osum 0; the second adds 25, then oindex is 1.
      if(this.fsizes[this.fsizeindex]-flength>0)
        this.fsizes[this.fsizeindex]=this.fsizes[this.fsizeindex]-flength;
      else{
        this.fsizeindex++;
        if(this.oindex>=0)
          this.osum+=this.indexes[this.oindex];
        this.overallProgressBar.setValue((int)this.osum);
        ++this.oindex;
      }
      String msg=conf.getResource("progress.info.label");
      if(msg!=null){
        // Placeholders: {0} overall percent, {1} 1-based file number, {2} file count, {3} current
        // file name.
        Object[] args={new Integer(this.overallProgressBar.getValue()),
          new Integer(this.oindex+1),new Integer(this.indexes.length),this.fcurrentname};
        this.overallProgressBar.setString(MessageFormat.format(msg,args));
      }
    }
    else if(this.overallInfo!=null){
      // The timer restarts for each file; ttime 0 makes the first dataRead refresh the label at
      // once.
      this.tstart=System.currentTimeMillis();
      this.ttime=0;
    }
    // During a transfer cancel is available and select is not; transferDone, transferCancelled and
    // transferFailed reverse this.
    if(this.cancelButton!=null)
      this.cancelButton.setEnabled(true);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(false);
  }

  /**
   * Negative counts are ignored. Example: fcurrent 512 of flength 2048 gives round(25.0) = 25
   * percent.
   */
  public void dataRead(long data){
    if(data>=0)this.fcurrent+=data;
    int percent=(int)Math.round(this.fcurrent*100d/this.flength);
    String str=null;
    this.fileProgressBar.setValue(percent);
    if(this.uploadLabel!=null){
      // Without a current name str stays null, and a null string makes JProgressBar paint its
      // default percentage text.
      if(this.fcurrentname!=null)
        str=MessageFormat.format(this.uploadLabel,new Integer(percent),
          this.fcurrentname,new Long(this.remaining),new Long(this.amount));
    }
    String completing=conf.getResource("progress.bar.upload.completing.label");
    if(completing!=null){
      // Only exactly 100 percent switches to the completing label and optional colour; the colour
      // stays until another callback restores fileProgressBarColor.
      if(percent==100){
        str=completing;
        String completingColor=conf.getResource("progress.bar.upload.completing.color");
        if(completingColor!=null)
          this.fileProgressBar.setForeground(this.conf.getColor(completingColor));
      }
    }
    this.fileProgressBar.setString(str);
    // With a "chunksize" property, only transferStarted and transferCompleted move the overall
    // bar, not each data update.
    if((this.overallProgressBar!=null) && (this.conf.getProperty("chunksize")==null)){
      float per=0f;
      // Adds the finished fraction of the current file's share: 50 percent of a 75-point share on
      // top of osum 25 gives 25 + 37.5, shown as 62.
      if(this.oindex>-1) per=(float)(percent*this.indexes[this.oindex]*1d/100);
      this.overallProgressBar.setValue((int)(this.osum+per));
      String msg=conf.getResource("progress.info.label");
      if(msg!=null){
        Object[] args={new Integer(this.overallProgressBar.getValue()),
          new Integer(this.oindex+1),new Integer(this.indexes.length),this.fcurrentname};
        this.overallProgressBar.setString(MessageFormat.format(msg,args));
      }
    }
    else if(this.overallInfo!=null){
      long interval=350L;//update interval in milliseconds
      long ctime=System.currentTimeMillis();
      // Throttles label refreshes to at most one per 350 ms.
      if((ctime-ttime)>=interval){
        ttime=ctime;
        ctime=ctime-this.tstart;
        double bytesPerSecond=0d;
        long remaining=0L;
        long offset=0L;
        if(this.controller!=null)
          offset=(this.controller.getResumeOffset()>0)?this.controller.getResumeOffset():0L;
        if(ctime>0)
          bytesPerSecond=(double)(this.fcurrent-offset)*1000d/(double)ctime;
        if(bytesPerSecond>0)
          remaining=Math.round((this.flength-this.fcurrent)/bytesPerSecond);
        // Shows remaining seconds for "timeremaining", otherwise elapsed milliseconds converted to
        // seconds.
        ctime=(this.conf.getResource("progress.info").equalsIgnoreCase("timeremaining"))?remaining:ctime/1000L;
        String msg=conf.getResource("progress.info.label");
        if(msg!=null){
          MessageFormat form=new MessageFormat(msg);
          // Splits seconds into zero-padded fields: 3725 s gives h=1, m=(3725-3600)/60=2,
          // s=125-120=5, shown as 01, 02, 05; {3} is the rate in KB/s with one decimal.
          long h=ctime/3600;
          long m=(ctime-h*3600)/60;
          long s=ctime-h*3600-m*60;
          String hs=String.valueOf(h);
          if(h<10)hs="0"+hs;
          String ms=String.valueOf(m);
          if(m<10)ms="0"+ms;
          String ss=String.valueOf(s);
          if(s<10)ss="0"+ss;
          msg=form.format(new Object[]{hs,ms,ss,this.dformat.format(bytesPerSecond/1024d)});
          this.overallInfo.setText(msg);
        }
      }
    }
  }

  public void transferCompleted(Object object,byte[] response){
    // The overall label below still names the file that has just completed.
    String name=this.fcurrentname;
    // The file bar and the current name are handled only in the default mode; with a
    // progressOption set they are left as they are.
    if(this.progressOption==null){
      if(this.fileProgressBarColor!=null)
        this.fileProgressBar.setForeground(this.fileProgressBarColor);
      String msg=conf.getResource("progress.bar.upload.completed.label");
      if(msg!=null){
        if(object!=null)
          if(object instanceof File){
            Object[] args={((File)object).getName()};
            this.fileProgressBar.setString(MessageFormat.format(msg,args));
          }
      }
      // Cleared so dataRead shows no named label until the next start sets a name.
      this.fcurrentname=null;
    }
    if((this.overallProgressBar!=null)&&(this.oindex>=0)){
      // Fills the current file's share at once; osum itself only grows at the next
      // transferStarted, which avoids counting the share twice.
      this.overallProgressBar.setValue((int)(this.osum+this.indexes[this.oindex]));
      String msg=conf.getResource("progress.info.label");
      if(msg!=null){
        Object[] args={new Integer(this.overallProgressBar.getValue()),
          new Integer(this.oindex+1),new Integer(this.indexes.length),name};
        this.overallProgressBar.setString(MessageFormat.format(msg,args));
      }
    }
    // In non-lazy mode cancel is disabled after each file and enabled again by the next
    // transferStarted.
    if(this.cancelButton!=null && !this.lazyCancel)
      this.cancelButton.setEnabled(false);
  }
  
  /**
   * Restores colour, shows the cancelled label, gives control back to select, and zeroes both bars
   * if resetProgressBar is set.
   */
  public void transferCancelled(){
    if(this.fileProgressBarColor!=null)
      this.fileProgressBar.setForeground(this.fileProgressBarColor);
    String str=conf.getResource("progress.bar.upload.cancelled.label");
    if(str!=null){
      this.fileProgressBar.setString(str);
    }
    if(this.cancelButton!=null)
      this.cancelButton.setEnabled(false);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(true);
    if(this.resetProgressBar){
      if(this.fileProgressBar!=null)
        this.fileProgressBar.setValue(0);
      if(this.overallProgressBar!=null)
        this.overallProgressBar.setValue(0);
    }
  }
  
  public void transferFailed(ClientException cliex){
    if(this.fileProgressBarColor!=null)
      this.fileProgressBar.setForeground(this.fileProgressBarColor);
    String str=conf.getResource("progress.bar.upload.failed.label");
    if(str!=null){
      String extra=cliex.getExtMessage();
      if(extra==null)extra="";
      // Placeholders: {0} the exception message, {1} its extended message or an empty string.
      Object[] args={cliex.getMessage(),extra};
      this.fileProgressBar.setString(MessageFormat.format(str,args));
    }
    if(this.cancelButton!=null)
      this.cancelButton.setEnabled(false);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(true);
    if(this.resetProgressBar){
      if(this.fileProgressBar!=null)
        this.fileProgressBar.setValue(0);
      if(this.overallProgressBar!=null)
        this.overallProgressBar.setValue(0);
    }
  }

  /**
   * In "chunkratio" mode the file bar is reset once per file here rather than per chunk, and
   * remaining is decremented here instead of in transferStarted.
   */
  public void splitTriggered(Object file,long flength,long objectMaxSize,long fchunkamount,String id){
    if((this.progressOption!=null)&&(this.progressOption.equalsIgnoreCase("chunkratio"))){
      this.fcurrent=0L;
      this.flength=flength;
      this.fileProgressBar.setValue(0);
      if(file!=null && file instanceof File){
        this.fcurrentname=((File)file).getName();
        if(fchunkamount>0 && this.remaining>0)
            this.remaining--;
      }
    }
    // Kept for the {1} placeholder of the split started and completed labels.
    this.fchunkamount=fchunkamount;
    String splittingLabel=conf.getResource("progress.bar.upload.split.starting");
    if(splittingLabel!=null){
      this.fileProgressBar.setString(MessageFormat.format(splittingLabel,
        String.valueOf(fchunkamount)));
    }
  }

  /**
   * In the default mode the file bar tracks splitting of each chunk, and the chunk index is
   * recorded for transferStarted's first-chunk check.
   */
  public void splitStarted(int index,long flength){
    this.fileProgressBar.setIndeterminate(false);
    if(this.progressOption==null){
      this.fcurrent=0L;
      this.flength=flength;
      this.fileProgressBar.setValue(0);
      if(this.cancelButton!=null && !this.lazyCancel)
        this.cancelButton.setEnabled(false);
      this.fchunkid=index;
      String startedLabel=conf.getResource("progress.bar.upload.split.started");
      if(startedLabel!=null){
        this.fileProgressBar.setString(MessageFormat.format(startedLabel,
          String.valueOf(index),String.valueOf(this.fchunkamount)));
      }
    }
  }

  /**
   * Shares fcurrent/flength with dataRead; splitStarted and transferStarted each reset them, so
   * splitting and sending progress do not mix.
   */
  public void dataSplit(long data){
    if(this.progressOption==null){
      if(data>=0)this.fcurrent+=data;
      int percent=(int)Math.round(this.fcurrent*100d/this.flength);
      this.fileProgressBar.setValue(percent);
    }
  }
  
  /**
   * Stores the finished chunk number and shows it with the chunk total as {0} of {1}.
   */
  public void splitCompleted(int fchunkid){
    if(this.progressOption==null){
      this.fchunkid=fchunkid;
      if(this.cancelButton!=null && !this.lazyCancel)
        this.cancelButton.setEnabled(false);
      String completedLabel=conf.getResource("progress.bar.upload.split.completed");
      if(completedLabel!=null){
        this.fileProgressBar.setString(MessageFormat.format(completedLabel,
          String.valueOf(fchunkid),String.valueOf(this.fchunkamount)));
      }
    }
  }

  public void splitFailed(int index,ClientException e){
    String failedLabel=conf.getResource("progress.bar.upload.split.failed");
    if(failedLabel!=null){
      // An empty string is used when there is no exception or message, so the label still formats.
      String msg="";
      if((e!=null)&&(e.getMessage()!=null))
        msg=e.getMessage();
      this.fileProgressBar.setString(MessageFormat.format(failedLabel,msg));
    }
  }

  /**
   * Both buttons are disabled while compressing; compressCompleted re-enables select only.
   */
  public void compressStarted(Object file,long flength){
    this.fileProgressBar.setIndeterminate(false);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(false);
    if(this.cancelButton!=null)
      this.cancelButton.setEnabled(false);
    this.fcurrentzip=0L;
    this.flengthzip=flength;
    this.fileProgressBar.setValue(0);
    String startedLabel=conf.getResource("progress.bar.upload.compress.started");
    if(startedLabel!=null){
      Object[] args={((File)file).getName()};
      this.fileProgressBar.setString(MessageFormat.format(startedLabel,args));
    }
  }

  public void dataCompressed(long data){
    if(data>=0)this.fcurrentzip+=data;
    // Uses the separate zip counters; example 300 of 1200 bytes gives 25 percent.
    int percent=(int)Math.round(this.fcurrentzip*100d/this.flengthzip);
    this.fileProgressBar.setValue(percent);
  }

  public void compressCompleted(Object file,long size){
    if(this.cancelButton!=null)
      this.cancelButton.setEnabled(false);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(true);
    // Stores the compressed size in the current fsizes slot so transferStarted's chunk check
    // compares against what is actually sent.
    if((this.fsizes!=null) && (this.fsizeindex>=0)){
      this.fsizes[this.fsizeindex]=size;
    }
    String completedLabel=conf.getResource("progress.bar.upload.compress.completed");
    if(completedLabel!=null)
      this.fileProgressBar.setString(completedLabel);
  }
  
  public void compressFailed(ClientException cliex){
    if(this.selectButton!=null)
      this.selectButton.setEnabled(true);
    String failedLabel=conf.getResource("progress.bar.upload.compress.failed");
    if(failedLabel!=null){
      Object[] args={cliex.getMessage()};
      this.fileProgressBar.setString(MessageFormat.format(failedLabel,args));
    }
  }
  
  /**
   * Only select is restored; the bar text and value are left unchanged.
   */
  public void compressCancelled(){
    if(this.selectButton!=null)
      this.selectButton.setEnabled(true);
  }
  
  /**
   * The name fills {0} of the checksum labels here and in checksumCompleted.
   */
  public void checksumStarted(String name){
    String startLabel=conf.getResource("progress.bar.upload.checksum.started.label");
    if(startLabel!=null){
      Object[] args={name};
      this.fileProgressBar.setString(MessageFormat.format(startLabel,args));
    }
  }
  
  public void checksumCompleted(String name){
    String endLabel=conf.getResource("progress.bar.upload.checksum.completed.label");
    if(endLabel!=null){
      Object[] args={name};
      this.fileProgressBar.setString(MessageFormat.format(endLabel,args));
    }
  }
  
  /**
   * The file filter label applies when file is a File, the preprocessing label when it is a List;
   * either is shown only if the id is the controller's current filter (by reference). For
   * preprocessing, a null name is replaced with the file count.
   */
  public void filterStarting(Object file,String name,Object id){
    this.fileProgressBar.setIndeterminate(this.indeterminateProgressBar);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(false);
    String key=conf.getResource("progress.bar.upload.filter.starting");
    if(key!=null){
      if((file!=null)&&(file instanceof File)){
        this.filterid=id;
        if((this.controller!=null)&&(this.filterid==this.controller.getFilter())){
          Object[] args={((File)file).getName()};
          this.fileProgressBar.setValue(0);
          this.fileProgressBar.setString(MessageFormat.format(key,args));
        }
      }
    }
    key=conf.getResource("progress.bar.upload.preprocessingfilter.starting");
    if(key!=null){
      if((file!=null)&&(file instanceof List)){
        this.preprocessingfilterid=id;
        if((this.controller!=null)&&(this.preprocessingfilterid==this.controller.getPreProcessingFilter())){
          if(name==null)name=String.valueOf(this.amount);
          Object[] args={name};
          this.fileProgressBar.setValue(0);
          this.fileProgressBar.setString(MessageFormat.format(key,args));
        }
      }
    }
    // In indeterminate mode with neither label configured, the bar text is blanked so only the
    // animation shows.
    if(this.indeterminateProgressBar){
      String fkey=conf.getResource("progress.bar.upload.filter.starting");
      String pkey=conf.getResource("progress.bar.upload.preprocessingfilter.starting");
      if(fkey==null && pkey==null){
        this.fileProgressBar.setString("");
        this.fileProgressBar.setValue(0);
      }
    }
  }
  
  public void filterStarted(Object file,String name,Object id){
    this.fileProgressBar.setIndeterminate(this.indeterminateProgressBar);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(false);
    String key=conf.getResource("progress.bar.upload.filter.started");
    if(key!=null){
      this.filterid=id;
      if((this.controller!=null)&&(this.filterid==this.controller.getFilter())){
        Object[] args={name};
        this.fileProgressBar.setValue(0);
        this.fileProgressBar.setString(MessageFormat.format(key,args));
      }
    }
    key=conf.getResource("progress.bar.upload.preprocessingfilter.started");
    if(key!=null){
      this.preprocessingfilterid=id;
      if((this.controller!=null)&&(this.preprocessingfilterid==this.controller.getPreProcessingFilter())){
        String fname="";
        if(file!=null && file instanceof File) fname=((File)file).getName();
        // Placeholders: {0} name, {1} file count, {2} file name or an empty string when file is
        // not a File.
        Object[] args={name,String.valueOf(this.amount),fname};
        this.fileProgressBar.setValue(0);
        this.fileProgressBar.setString(MessageFormat.format(key,args));
      }
    }
    if(this.indeterminateProgressBar){
      String fkey=conf.getResource("progress.bar.upload.filter.started");
      String pkey=conf.getResource("progress.bar.upload.preprocessingfilter.started");
      if(fkey==null && pkey==null){
        this.fileProgressBar.setString("");
        this.fileProgressBar.setValue(0);
      }
    }
  }

  /**
   * Filtered byte counts are ignored; the bar keeps the state set by filterStarting or
   * filterStarted.
   */
  public void dataFiltered(long data){
  }
  
  public void filterCompleted(Object file,String name){
    this.fileProgressBar.setIndeterminate(false);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(true);
    // The filtered file's new length replaces the current fsizes entry, as compressCompleted does
    // for compression.
    if((this.fsizes!=null) && (this.fsizeindex>=0) && (file!=null) && (file instanceof File)){
      this.fsizes[this.fsizeindex]=((File)file).length();
    }
    String key=conf.getResource("progress.bar.upload.filter.completed");
    if(key!=null){
      if(this.controller!=null)
        if(this.filterid==this.controller.getFilter()){
          Object[] args={name};
          this.fileProgressBar.setString(MessageFormat.format(key,args));
        }
      this.filterid=null;
    }
    key=conf.getResource("progress.bar.upload.preprocessingfilter.completed");
    if(key!=null){
      if(this.controller!=null)
        if(this.preprocessingfilterid==this.controller.getPreProcessingFilter()){
          this.fileProgressBar.setString(key);
        }
      this.preprocessingfilterid=null;
    }
  }
  
  /**
   * Mirrors filterCompleted's id matching and clearing, but shows the failure message as {0}.
   */
  public void filterFailed(ClientException cliex){
    this.fileProgressBar.setIndeterminate(false);
    if(this.selectButton!=null)
      this.selectButton.setEnabled(true);
    String key=conf.getResource("progress.bar.upload.filter.failed");
    if(key!=null){
      if(this.filterid==this.controller.getFilter()){
        Object[] args={cliex.getMessage()};
        this.fileProgressBar.setString(MessageFormat.format(key,args));
      }
      this.filterid=null;
    }
    key=conf.getResource("progress.bar.upload.preprocessingfilter.failed");
    if(key!=null){
      if(this.preprocessingfilterid==this.controller.getPreProcessingFilter()){
        Object[] args={cliex.getMessage()};
        this.fileProgressBar.setString(MessageFormat.format(key,args));
      }
      this.preprocessingfilterid=null;
    }
  }
  
  /**
   * Tells the two buttons apart by comparing the action command with each button's configured
   * label text.
   */
  public void actionPerformed(ActionEvent event){
    if(event.getActionCommand().equals(this.conf.getResource("progress.button.cancel"))){
      if(this.controller!=null)
        this.controller.cancel();
    }
    else if(event.getActionCommand().equals(this.conf.getResource("progress.button.select"))){
      this.fbrowser.browse(true);
    }
  }
  
  /**
   * The same controller is passed to the file browser so files selected there reach it.
   */
  public void setController(TransferController controller){
    this.controller=controller;
    this.fbrowser.setController(controller);
  }
  
  public String getCurrentname(){
    return this.fcurrentname;
  }
  public void setCurrentname(String currentname){
    this.fcurrentname=currentname;
  }
  
  /**
   * An unrecognised style keeps the current style code, and the font is derived again with it.
   */
  protected void applyFontStyle(Component comp,String style){
    int code=comp.getFont().getStyle();
    if(style!=null){
      if(style.equalsIgnoreCase("bold"))
        code=Font.BOLD;
      else if(style.equalsIgnoreCase("italic"))
        code=Font.ITALIC;
      else if(style.equalsIgnoreCase("plain"))
        code=Font.PLAIN;
      comp.setFont(comp.getFont().deriveFont(code));
    }
  }
  
  /**
   * Adds the factor to the point size, for example 12 + 2.5 = 14.5; text that is not a number is
   * logged and the font is left unchanged.
   */
  protected void applyFontFactor(Component comp,String value){
    try{
      float factor=Float.parseFloat(value);
      comp.setFont(comp.getFont().deriveFont(comp.getFont().getSize()+factor));
    }
    catch(NumberFormatException ex){
      log.error("Cannot apply font factor:"+value);
    }
  }
  
}
