/*
 * Builds the main window of a calibration tool. The window has a tabbed Calibrate panel, a button
 * and status strip at the bottom, and File and Edit menus whose items all route through one action
 * handler. A configuration is stored as a sequence of serialized strings: one rec_time value per
 * calibration channel, then the adjustment, the effect and one trailing number. writeFile produces
 * that sequence and doOpen reads it back in the same order. The frame title doubles as the current
 * file path, which Save uses as its target. Calls such as newdata, autoSpeed and metricEnable are
 * passed on to the Calibrate panel, and a Monitor runs on its own thread holding a reference to
 * this frame.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class Speed extends JFrame implements ActionListener
{
  CalControls calibrate;
  ConfigButtons cbut;
  Monitor monitor;
  /**
   * Thread running the Monitor, started as the last step of the constructor.
   */
  Thread T;
  /**
   * Set only through newcal and written by writeFile as the two values after the per-channel
   * times.
   */
  float cal_adjust, cal_effect;
  JPanel panel;
  CardLayout card;
  JTabbedPane tpane;

  final String CONFIG_SCREEN = "Basic";
  final int CONFIG_NUM=0;

  int cur_screen = CONFIG_NUM;
  final String screens[] = {CONFIG_SCREEN};

  GridBagLayout gridbag;

  boolean CfgApplet = false;
  String title;

  protected ResourceBundle       resbundle;
  /**
   * Static, so one menu bar object is shared by every Speed frame in the JVM; addMenus appends the
   * menus to it and installs it.
   */
  static final JMenuBar mainMenuBar = new JMenuBar();
  /**
   * Created by initChooser in the constructor; doOpen and doSaveAs both use it, so neither may run
   * before that call.
   */
  JFileChooser chooser;

  protected JMenu       fileMenu,     // File Menu
                        editMenu;     // Edit Menu

  protected JMenuItem   miNew,        // New file
                        miOpen,       // Open file
                        miClose,      // Close file
                        miSave,       // Save file
                        miSaveAs;     // Save As file

  protected JMenuItem   miUndo,       // Undo last operation
                        miCut,        // Cut text from file
                        miCopy,       // Copy text from file
                        miPaste,      // Paste text into file
                        miClear,      // Clear data from file
                        miSelectAll;  // Select entire file

  /**
   * Each accelerator uses the platform's menu shortcut modifier (Command on macOS, Control
   * elsewhere), so New is shortcut+N. Save and Save As share the S key and differ only by Shift.
   * fileMenu must already exist, which addMenus ensures.
   */
  public void addFileMenuItems()
    {                                 // Sequence of file items
    miNew = new JMenuItem(resbundle.getString("newItem"));        //New item
    miNew.setAccelerator(KeyStroke.getKeyStroke(                  //Keyboard Accelerator
                        KeyEvent.VK_N,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    fileMenu.add(miNew).setEnabled(true);
    miNew.addActionListener(this);

    miOpen = new JMenuItem(resbundle.getString("openItem"));      //Open item
    miOpen.setAccelerator(KeyStroke.getKeyStroke(                 //Keyboard Accelerator
                        KeyEvent.VK_O,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    fileMenu.add(miOpen).setEnabled(true);
    miOpen.addActionListener(this);

    miClose = new JMenuItem(resbundle.getString("closeItem"));    //Close Item
    miClose.setAccelerator(KeyStroke.getKeyStroke(                //Keyboard Accelerator
                        KeyEvent.VK_W,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    fileMenu.add(miClose).setEnabled(true);
    miClose.addActionListener(this);

    miSave = new JMenuItem(resbundle.getString("saveItem"), KeyEvent.VK_S);  //Save Item
    miSave.setAccelerator(KeyStroke.getKeyStroke(                 //Add Keyboard Accelerator
                        KeyEvent.VK_S,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    fileMenu.add(miSave).setEnabled(true);
    miSave.addActionListener(this);

    miSaveAs = new JMenuItem(resbundle.getString("saveasItem"));  //SaveAs Item
    miSaveAs.setAccelerator(KeyStroke.getKeyStroke(               //Keyboard Accelerator
                        KeyEvent.VK_S,
                        Event.SHIFT_MASK |
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    fileMenu.add(miSaveAs).setEnabled(true);
    miSaveAs.addActionListener(this);

    mainMenuBar.add(fileMenu);      // Add fileMenu to menu bar
    }

  /**
   * All six items are created disabled, and separators split Undo, the clipboard items and Select
   * All into three groups.
   */
  public void addEditMenuItems()
    {                                 // Sequence of edit menu items
    miUndo = new JMenuItem(resbundle.getString("undoItem"));      //Undo
    editMenu.add(miUndo).setEnabled(false);
    miUndo.addActionListener(this);

    editMenu.addSeparator();

    miCut = new JMenuItem(resbundle.getString("cutItem"));        //Cut item
    editMenu.add(miCut).setEnabled(false);
    miCut.addActionListener(this);

    miCopy = new JMenuItem(resbundle.getString("copyItem"));      //Copy Item
    editMenu.add(miCopy).setEnabled(false);
    miCopy.addActionListener(this);

    miPaste = new JMenuItem(resbundle.getString("pasteItem"));    //Paste Item
    editMenu.add(miPaste).setEnabled(false);
    miPaste.addActionListener(this);

    miClear = new JMenuItem(resbundle.getString("clearItem"));    //Clear Item
    editMenu.add(miClear).setEnabled(false);
    miClear.addActionListener(this);

    editMenu.addSeparator();

    miSelectAll = new JMenuItem(resbundle.getString("selectAllItem")); //SelectAll Item
    editMenu.add(miSelectAll).setEnabled(false);
    miSelectAll.addActionListener(this);

    mainMenuBar.add(editMenu);      //Add editMenu to menu bar
    }

  /**
   * Both menus are created before the fill methods run, because those methods add into fileMenu
   * and editMenu; resbundle must already be loaded. File sits left of Edit because it is added to
   * the bar first.
   */
  public void addMenus()
  {
    editMenu = new JMenu(resbundle.getString("editMenu")); //Create Edit menu
    fileMenu = new JMenu(resbundle.getString("fileMenu"));
    addFileMenuItems();
    addEditMenuItems();
    setJMenuBar(mainMenuBar);
  }

  /**
   * The order matters. MainConstruct creates calibrate and cbut, which doNew needs for
   * default_settings and cbut.status. resbundle must be loaded before addMenus reads labels. The
   * bundle title is replaced by doNew's untitled file name. The Monitor thread starts only after
   * the frame is visible and fully set up.
   */
  public Speed()
  {
    super("untitled.sht");
    MainConstruct( 760, 450);
    WindowAdpt WAdapter = new WindowAdpt(this);
    addWindowListener(WAdapter);
    resbundle = ResourceBundle.getBundle("speedstrings", Locale.getDefault());
    setTitle(resbundle.getString("frameConstructor"));
    addMenus();
    doNew();      // set config state
    handleAbout();
    initChooser();

    setVisible(true);
    monitor = new Monitor(this);
    T = new Thread(monitor);
    T.start();
  }

  /**
   * Closing the window exits the JVM through handleQuit on the frame passed in.
   */
  static class WindowAdpt extends WindowAdapter
  {
    private final Speed frame;

    WindowAdpt(Speed frame)
    {
      this.frame = frame;
    }
    public void windowClosing(WindowEvent event) {
      frame.handleQuit();
    }
  }

  public void handleAbout() {
    System.out.println("about to disply start up box ");
    new StartupBox2(this);
  }

  public void handleQuit() {
    // Ends the whole process with status 0, including the Monitor thread, without writing the
    // current configuration.
    System.exit(0);
  }

  /**
   * One chooser with ShutterFilter installed serves both the open and the save dialogs.
   */
  void initChooser () {
    //filter
    ShutterFilter shutterFilter = new ShutterFilter ();
    chooser = new JFileChooser ();
    chooser.setFileFilter (shutterFilter);
  }

  /**
   * Each branch compares the event's action command with that item's own command. For a JMenuItem
   * the command defaults to its label text, so items are told apart by their localized labels and
   * the first match wins.
   */
  public void actionPerformed(ActionEvent newEvent) {
    if (newEvent.getActionCommand().equals(miNew.getActionCommand())) { //new file menu item
      doNew();
    }
    else if (newEvent.getActionCommand().equals(miOpen.getActionCommand())) { //open file menu item
      doOpen();
    }
    else if (newEvent.getActionCommand().equals(miClose.getActionCommand())) { //close file menu item
      doClose();
    }
    else if (newEvent.getActionCommand().equals(miSave.getActionCommand())) { //save file menu item
      doSave();
    }
    else if (newEvent.getActionCommand().equals(miSaveAs.getActionCommand())) { //save as file menu item
      doSaveAs();
    }
    else if (newEvent.getActionCommand().equals(miUndo.getActionCommand())) { //undo menu item
      doUndo();
    }
    else if (newEvent.getActionCommand().equals(miCut.getActionCommand())) { //cut menu item
      doCut();
    }
    else if (newEvent.getActionCommand().equals(miCopy.getActionCommand())) { //copy menu item
      doCopy();
    }
    else if (newEvent.getActionCommand().equals(miPaste.getActionCommand())) { //paste menu item
      doPaste();
    }
    else if (newEvent.getActionCommand().equals(miClear.getActionCommand())) { //clear menu item
      doClear();
    }
    else if (newEvent.getActionCommand().equals(miSelectAll.getActionCommand())) { //select all menu item
      doSelectAll();
    }
  }

  /**
   * Resets the Calibrate panel, then picks a file name by probing the working directory. Example:
   * with untitled.sht and untitled2.sht present, the first open succeeds and moves to
   * untitled2.sht (i=2). The second moves to untitled3.sht (i=3). The third open throws, so the
   * title becomes untitled3.sht.
   */
  public void doNew() {
    int i=1;
    default_settings();
    String txt = "untitled.sht";

    // find the first untitled name that does not exist yet
    try {
      // The loop ends only through the exception thrown when a name cannot be opened; the catch
      // below is the normal exit path.
      while (true) {
        FileInputStream s =new FileInputStream(txt);
        txt = "untitled"+(++i)+".sht";
        s.close();
      }
    }
    catch (IOException ie){
      setTitle(txt);
      cbut.status.setText("OK");
      repaint();
      return;
    }

  }

  /**
   * Reads the sequence writeFile writes. CAL_CHANNELS channel times go into calibrate.rec_time,
   * each followed by newdata_row. Adjustment and effect go to newcal. One more value is then read
   * into adjust. The title is set to the chosen path before reading starts.
   */
  public void doOpen() {
    chooser.rescanCurrentDirectory();
    String txt;
    float adjust,effect;
    int returnVal = chooser.showOpenDialog(this);

    if(returnVal == JFileChooser.APPROVE_OPTION) {
       txt=chooser.getSelectedFile().getPath();
       System.out.println("You chose to open this file: "+txt);
       setTitle(txt);
       try {
         FileInputStream s =new FileInputStream(txt);
         // Only java.lang.String may be resolved from this stream. Any other class name, or any
         // proxy class, raises InvalidClassException, an IOException that the outer catch reports
         // as a read failure. The same happens if the file does not start with a serialization
         // header.
         ObjectInputStream is = new ObjectInputStream(s) {
           protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
             if (!String.class.getName().equals(desc.getName())) {
               throw new InvalidClassException(desc.getName(), "unexpected class in configuration");
             }
             return super.resolveClass(desc);
           }
           protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
             throw new InvalidClassException("unexpected proxy class in configuration");
           }
         };

         try {
           for(int i=0; i< calibrate.CAL_CHANNELS; i++) {
	     txt=(String)is.readObject();
	     calibrate.rec_time[i]=Float.parseFloat(txt);
	     calibrate.newdata_row(i);
	   }
	   txt=(String)is.readObject();
	   adjust=Float.parseFloat(txt);
	   txt=(String)is.readObject();
	   effect=Float.parseFloat(txt);
	   newcal(adjust,effect);
	   txt=(String)is.readObject();
	   adjust=Float.parseFloat(txt);
         }
         catch(ClassNotFoundException ce) {
	   cbut.status.setText("read fail");
	   is.close();
           s.close();
           repaint();
           return;
         }
         is.close();
         s.close();
       }


       catch (IOException ie) {
         cbut.status.setText("failure to read configuration");
         repaint();
         return;
       }
    }

  }

  public void doClose() {
    handleQuit();
  }

  public void doSave() {
    String txt=getTitle();
    writeFile(txt);
  }

  public void doSaveAs() {
    String txt;
    // ext stays null when the name has no dot, starts with its only dot, or ends in a dot.
    String ext = null;
    chooser.rescanCurrentDirectory();
    int returnVal = chooser.showSaveDialog(this);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
       txt=chooser.getSelectedFile().getPath();
       // Examples: "run.SHT" keeps its name because the extension is lowercased before comparing;
       // "notes.txt" becomes "notes.txt.sht"; "run." becomes "run..sht"; ".sht" has its dot at
       // index 0 and becomes ".sht.sht".
       int i = txt.lastIndexOf('.');
       if (i>0) {
         if (i < txt.length() - 1) {
           ext = txt.substring(i+1).toLowerCase();
         }
       };
       if (ext==null || !ext.equals("sht")) {
         txt = txt+"."+"sht";
       }
       //will attempt to open file. if no failure will ask to overwrite
       try {
         FileInputStream s =new FileInputStream(txt);
         s.close();
         int result = JOptionPane.showOptionDialog
         (this,
          "File "+txt+" exists, overwrite?", "Warning",
           JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
         if (result != JOptionPane.YES_OPTION) {
           cbut.status.setText("save cancelled by user");
           return;
         }
       }
       catch (IOException ie){
       }
       // The title now holds the new path, so later plain Saves write to this file.
       setTitle(txt);
       writeFile(txt);
       repaint();
       return;
    }
    // Reached when the dialog returns cancel or error instead of approve.
    cbut.status.setText("save cancelled by user");
  }
  public void doUndo() {}
  public void doCut() {}
  public void doCopy() {}
  public void doPaste() {}
  public void doClear() {}
  public void doSelectAll() {}

  /**
   * Writes each value as a serialized String: CAL_CHANNELS channel times, cal_adjust, cal_effect,
   * then a constant. doOpen depends on this order and count. FileOutputStream replaces any
   * existing content. The status becomes OK only if every write succeeded.
   */
  void writeFile(String txt) {
        int i;

        System.out.println("You chose to save this file: "+txt);
        try {
          FileOutputStream s =new FileOutputStream(new File(txt));
          ObjectOutputStream os = new ObjectOutputStream(s);
          for(i=0; i< calibrate.CAL_CHANNELS; i++) {
	    txt= String.valueOf(calibrate.rec_time[i]);
	    os.writeObject(txt);
	  }
	  txt= String.valueOf(cal_adjust);
	  os.writeObject(txt);
	  txt= String.valueOf(cal_effect);
	  os.writeObject(txt);
	  // String.valueOf(0.) yields "0.0", which doOpen reads back as the trailing value.
	  txt= String.valueOf(0.);
	  os.writeObject(txt);
          os.flush();
          os.close();
          s.close();
        }
        catch (IOException ie) {
          cbut.status.setText("failure to save configuration");
          return;
        }
      cbut.status.setText("OK");
  }

  /**
   * Sizes and places the frame, puts the tabbed pane with the Calibrate tab in the centre and
   * ConfigButtons along the bottom. Both panels receive this frame.
   */
  private void MainConstruct(int hsize, int vsize) {
    setSize(hsize,vsize);
    setLocation(new Point(40,40));
    Container pane = getContentPane();
    Font f = new Font("TimesRoman", Font.PLAIN, 12);
    setFont(f);

    pane.setLayout(new BorderLayout());
    tpane = new JTabbedPane();
    calibrate = new CalControls(this);
    tpane.addTab("Calibrate", null, calibrate);
    pane.add(tpane,  BorderLayout.CENTER);
    cbut = new ConfigButtons(this);
    pane.add(cbut, BorderLayout.PAGE_END);
  }

  public static void main(String[] args) {
    System.out.println("startup\n");
    // Must be set before any Swing frame exists so macOS shows the JMenuBar in the screen menu
    // bar; other platforms ignore the property.
    System.setProperty("apple.laf.useScreenMenuBar", "true");
    WindowUtilities.setNativeLookAndFeel();
    new Speed();
  }

  /**
   * Fills grid position, span and weights; the int weights widen to the double fields, and every
   * other constraint field keeps its earlier value.
   */
  void buildConstraints(GridBagConstraints gbc, int gx, int gy, int gw, int gh, int wx, int wy) {
	  gbc.gridx=gx;
	  gbc.gridy=gy;
	  gbc.gridwidth=gw;
	  gbc.gridheight=gh;
	  gbc.weightx = wx;
	  gbc.weighty = wy;
  }

  /**
   * Delegates entirely to the Calibrate panel; doNew calls this before choosing a file name.
   */
  public void default_settings() {
    calibrate.default_settings();

  }

  /**
   * Forwards all six values unchanged to the Calibrate panel.
   */
  public void newdata(byte err, boolean autospeed, float exposure_left, float exposure_right, float speed_1st, float speed_2nd) {
    calibrate.newdata(err, autospeed, exposure_left, exposure_right, speed_1st, speed_2nd);
  }

public void newdata_row(int speed, float exposure_left, float exposure_right, float speed_1st, float speed_2nd) {


  }


  /**
   * Stores the values writeFile saves; doOpen calls this with the adjustment and effect read from
   * a file.
   */
  public void newcal(float adjustment, float effect) {
   cal_adjust=adjustment;
   cal_effect=effect;
  }

  /**
   * Forwards the flag unchanged to the Calibrate panel.
   */
  public void autoSpeed(boolean autospeed) {
    calibrate.autoSpeed(autospeed);
  }

  public void setspeed(int speed) {
    }

  /**
   * Forwards the metric flag unchanged to the Calibrate panel.
   */
  public void metricEnable(boolean metric) {
        calibrate.metricEnable(metric);
  }

}
