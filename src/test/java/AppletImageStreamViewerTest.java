/*
 * Drives AppletImageStreamViewer through a proxy host that answers as both AppletStub and
 * AppletContext, against ReaderStandIn run on a daemon thread at a free loopback port. Each Viewer
 * finds the applet's LEDs, button and fields by walking its content pane after init, notes the
 * threads that init started, and records the frames that each Start Monitor opens. Results arrive
 * asynchronously over UDP and TCP, so checks poll with waitUntil, and LED colours and outlines are
 * read by painting components into an off-screen image. The static viewers carry state from test
 * to test: a monitor left running by one test is still running in the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

//******************************************************************************
// What the viewer does, each through the applet as its host joins it, against the
// code reader stand-in of stubs/. The applet's threads live for ever, so the
// class makes few applets; the methods run in name order, unload last.
//******************************************************************************
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppletImageStreamViewerTest
{
  /**
   * Bound for every waitUntil poll and for the socket read after unload.
   */
  private static final long TimeoutMs=20000;
  /**
   * Compared with the centre pixel that ledColor paints.
   */
  private static final Color LedOn=Color.green;
  private static final Color LedOff=Color.red;
  private static final Color LedDisabled=Color.gray;
  // the bytes that open each frame of the image stream
  private static final byte[] SyncToken=new byte[]{(byte)0xAB,(byte)0xCD,0x12,0x34,(byte)0xCA,(byte)0xFE,(byte)0xBA,(byte)0xBE};

  // reader: the sample codes with scaling 2, Phase Mode, trigger on, Alone; applet found by the code base's host
  private static Viewer reader;
  // pictureOnly: no code list, One Shot, trigger 0, Master IDNet Multidata; applet given the reader's host
  private static Viewer pictureOnly;

  @BeforeClass
  public static void startViewers() throws Exception
  {
    // MouseEvent's class is made ready before any window shows: initialised later on the
    // event thread, it can deadlock with the X toolkit thread handling a pointer crossing
    Class.forName(MouseEvent.class.getName());
    reader=new Viewer("",new String[]{"stubs/sample.png","stubs/sample-codes.txt","2","2,1,0"});
    pictureOnly=new Viewer("localhost",new String[]{"stubs/sample.png","-","1","0,0,3"});
  }

  @AfterClass
  public static void destroyViewers()
  {
    // Only pictureOnly is destroyed here, because the unload test destroys reader and the closing
    // viewer destroys its own applet.
    pictureOnly.applet.destroy();
  }

  @Test
  public void appletInitBuildsPanelAndReachesReaderOfCodeBaseHost() throws Exception
  {
    // Read without waiting: init ran in the constructor, and collect found these components right
    // after it.
    assertEquals("Start Monitor",reader.button.getText());
    assertEquals(3,reader.leds.size());
    waitUntil("device info from the reader",() -> reader.deviceInfo.getText().startsWith("Code reader stand-in on port "+reader.port));
    // The applet's worker threads must exist and be parked in WAITING while the monitor is off.
    reader.waitsIn("Producer");
    reader.waitsIn("Consumer");
  }

  @Test
  public void commandChannelShowsReaderStatus() throws Exception
  {
    waitUntil("Phase Mode",() -> reader.opMode.getText().equals("Phase Mode"));
    waitUntil("Alone",() -> reader.deviceMode.getText().equals("Alone"));
    // enabled and off between the reader's phases and triggers, which go on while the monitor runs
    waitUntil("Phase LED off",() -> ledColor(reader.phaseLed()).equals(LedOff));
    waitUntil("Trigger LED off",() -> ledColor(reader.triggerLed()).equals(LedOff));
  }

  @Test
  public void commandChannelOtherOpModeAndTriggerZeroDisableLeds() throws Exception
  {
    waitUntil("One Shot",() -> pictureOnly.opMode.getText().equals("One Shot"));
    waitUntil("Master IDNet Multidata",() -> pictureOnly.deviceMode.getText().equals("Master IDNet Multidata"));
    waitUntil("Phase LED disabled",() -> ledColor(pictureOnly.phaseLed()).equals(LedDisabled));
    waitUntil("Trigger LED disabled",() -> ledColor(pictureOnly.triggerLed()).equals(LedDisabled));
  }

  @Test
  public void monitorStartStopAndStartAgain() throws Exception
  {
    reader.startMonitor();
    assertEquals("Stop Monitor",reader.button.getText());
    waitUntil("Monitor LED on",() -> ledColor(reader.monitorLed()).equals(LedOn));
    waitUntil("Image Viewer",() -> reader.window("Image Viewer")!=null);
    waitUntil("Code Viewer",() -> reader.window("Code Viewer")!=null);

    // Kept before the click, since the next startMonitor replaces reader.windows.
    List<Frame> windows=reader.windows;
    reader.click();
    assertEquals("Start Monitor",reader.button.getText());
    assertEquals(LedOff,ledColor(reader.monitorLed()));
    for(Frame window:windows) waitUntil(window.getTitle()+" closed",() -> !window.isShowing());

    // Restarting after a stop must open the viewers again; this leaves reader's monitor running
    // for later tests.
    reader.startMonitor();
    waitUntil("Image Viewer again",() -> reader.window("Image Viewer")!=null);
    assertEquals(LedOn,ledColor(reader.monitorLed()));
  }

  @Test
  public void monitorUnreachableReaderOrStreamClosedMidFrameStopsProducer() throws Exception
  {
    // A null readerArgs leaves the port free and unbound.
    Viewer closing=new Viewer("",null);
    // nothing listens on the port: Start Monitor fails and says so
    closing.click();
    assertEquals("Start Monitor",closing.button.getText());
    // Bound only after the failed click; backlog 1 is enough for the applet's one connection.
    try(ServerSocket server=new ServerSocket(closing.port,1,InetAddress.getLoopbackAddress()))
    {
      closing.startMonitor();
      waitUntil("Monitor LED on",() -> ledColor(closing.monitorLed()).equals(LedOn));
      // the reader sends a 320x240 frame with one code and closes the stream in the code's outline
      try(Socket stream=server.accept())
      {
        DataOutputStream frame=new DataOutputStream(stream.getOutputStream());
        frame.write(SyncToken);
        frame.writeInt(0);
        // Declares 27 code-list bytes after the scaling byte (count, 23 fixed bytes of one code, 2
        // more), but only the count and the first point's 4 bytes follow before the socket closes.
        frame.writeInt(8+320*240+1+2+23+2);
        frame.writeShort(320);
        frame.writeShort(240);
        frame.write(new byte[8+320*240]);
        frame.writeByte(1);
        frame.writeShort(1);
        frame.write(new byte[4]);
      }
      // A stream cut short inside a frame must turn the monitor off and park both threads again.
      waitUntil("Monitor LED off",() -> ledColor(closing.monitorLed()).equals(LedOff));
      closing.waitsIn("Producer");
      closing.waitsIn("Consumer");
      assertNull(closing.window("Image Viewer"));
    }
    closing.applet.destroy();
  }

  @Test
  public void imageViewerShowsPictureWithItsSize() throws Exception
  {
    // Does nothing if an earlier test left the monitor running.
    reader.startMonitor();
    // The size joins the title once a frame has been shown.
    waitUntil("Image Viewer (320x240)",() -> reader.window("Image Viewer (320x240)")!=null);
  }

  @Test
  public void imageViewerOutlinesAtCornersDividedByScaling() throws Exception
  {
    reader.startMonitor();
    waitUntil("Image Viewer (320x240)",() -> reader.window("Image Viewer (320x240)")!=null);
    Frame imageViewer=reader.window("Image Viewer");
    // code 1's corners (40,90) (120,90) (120,150) (40,150) at scaling 2; the picture is drawn at (3,29)
    waitUntil("outline of code 1",() -> 
      {
        // Worked numbers: the corners divided by 2 are (20,45) (60,45) (60,75) (20,75); the test
        // samples the top, left and bottom edge midpoints, offset by (3,29), and a point (80,90)
        // outside the box.
        BufferedImage shown=paint(imageViewer,3+320,29+240);
        return (shown.getRGB(3+40,29+45)==Color.green.getRGB())&&(shown.getRGB(3+20,29+60)==Color.green.getRGB())
             &&(shown.getRGB(3+40,29+75)==Color.green.getRGB())&&(shown.getRGB(3+80,29+90)!=Color.green.getRGB());
      });
  }

  @Test
  public void imageViewerWheelZoomsWithinLimits() throws Exception
  {
    reader.startMonitor();
    waitUntil("Image Viewer (320x240)",() -> reader.window("Image Viewer (320x240)")!=null);
    Frame imageViewer=reader.window("Image Viewer");
    // x2 up to 1280x960: 2560x1920 would pass 1600x1200
    for(int turn=0;turn<3;turn++) wheel(imageViewer,1);
    // From 320x240, the turns give 640x480, then 1280x960, and the third is refused.
    waitUntil("1280x960",() -> shownSize(imageViewer).equals(Arrays.asList(1280,960)));
    // x0.5 down to 160x120, no further
    for(int turn=0;turn<4;turn++) wheel(imageViewer,-1);
    // The halvings go 640x480, 320x240, 160x120; a fourth would give 80x60, so it is refused.
    waitUntil("160x120",() -> shownSize(imageViewer).equals(Arrays.asList(160,120)));
  }

  @Test
  public void codeViewerListsCodes() throws Exception
  {
    reader.startMonitor();
    waitUntil("Code Viewer",() -> reader.window("Code Viewer")!=null);
    // The code list is the Code Viewer's first content-pane component.
    JTextArea codes=(JTextArea)((JFrame)reader.window("Code Viewer")).getContentPane().getComponent(0);
    // code 2's text, over 127 bytes, has its length in one unsigned byte
    String lot="LOT 2026-12 A7 | PART 4410-22 | LINE 3 | SHIFT B | OPERATOR 17 | INSPECTED 2026-12-01 | BATCH 000981 | PALLET 12 OF 40 | WAREHOUSE 5";
    // Each code appears as "[index : SYMBOLOGY]  text" followed by "\n\r".
    waitUntil("codes listed",() -> codes.getText().equals("[1 : CODE128]  STAND-IN 0001\n\r[2 : DATAMATRIX]  "+lot+"\n\r"));
    assertEquals(Color.lightGray.getRGB(),paint(reader.window("Code Viewer"),300,120).getRGB(299,119));
  }

  @Test
  public void codeViewerFramesWithoutCodeListShowPictureOnly() throws Exception
  {
    pictureOnly.startMonitor();
    waitUntil("Image Viewer (320x240)",() -> pictureOnly.window("Image Viewer (320x240)")!=null);
    waitUntil("Code Viewer",() -> pictureOnly.window("Code Viewer")!=null);
    JTextArea codes=(JTextArea)((JFrame)pictureOnly.window("Code Viewer")).getContentPane().getComponent(0);
    // Frames without a code list leave the text empty.
    assertEquals("",codes.getText());
    // Leaves pictureOnly's monitor stopped.
    pictureOnly.click();
  }

  @Test
  public void unloadDestroyClosesWindowsAndImageStream() throws Exception
  {
    reader.startMonitor();
    waitUntil("Image Viewer",() -> reader.window("Image Viewer")!=null);
    reader.applet.destroy();
    for(Frame window:reader.windows) waitUntil(window.getTitle()+" closed",() -> !window.isShowing());

    // the stand-in serves one viewer at a time: a new one gets frames once the applet's stream is closed
    try(Socket next=new Socket(InetAddress.getLoopbackAddress(),reader.port))
    {
      next.setSoTimeout((int)TimeoutMs);
      byte[] token=new byte[8];
      new DataInputStream(next.getInputStream()).readFully(token);
      assertArrayEquals(SyncToken,token);
    }
  }

  //****************************************************************************
  // The host's part: a stand-in reader (or none) on a free loopback port, an applet stub
  // with the JNLP's parameters and a context that loads images
  //****************************************************************************
  private static class Viewer
  {
    final AppletImageStreamViewer applet=new AppletImageStreamViewer();
    final int port;
    /**
     * In component order, which the monitorLed, phaseLed and triggerLed accessors rely on.
     */
    final List<AppletImageStreamViewer.Led> leds=new ArrayList<AppletImageStreamViewer.Led>();
    /**
     * The first two, in component order, are taken as op mode and device mode.
     */
    final List<JTextField> fields=new ArrayList<JTextField>();
    JButton button;
    JTextArea deviceInfo;
    JTextField opMode;
    JTextField deviceMode;
    List<Frame> windows=new ArrayList<Frame>();
    /**
     * The threads that appeared while init ran, searched by waitsIn.
     */
    final Set<Thread> threads=new HashSet<Thread>();

    // readerArgs null: no reader on the port
    Viewer(String ipAddress,String[] readerArgs) throws Exception
    {
      try(ServerSocket free=new ServerSocket(0,1,InetAddress.getLoopbackAddress()))
      {
        port=free.getLocalPort();
      }
      // Started before init, because init sends the command channel's Start only once.
      if(readerArgs!=null) startReader(readerArgs);

      URL codeBase=new File("src/main/jnlp").toURI().toURL();
      Map<String,String> parameters=new HashMap<String,String>();
      parameters.put("IpAddress",ipAddress);
      parameters.put("PortNumber",Integer.toString(port));
      parameters.put("BgImage","background.png");
      parameters.put("DLIcon","icon.png");
      // One proxy serves as stub and context: getAppletContext returns the proxy itself, and every
      // other unlisted method answers null.
      Object host=Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[]{AppletStub.class,AppletContext.class},(proxy,method,methodArgs) ->
        {
          switch(method.getName())
          {
            case "getCodeBase":
            case "getDocumentBase":   return codeBase;
            case "getParameter":      return parameters.get((String)methodArgs[0]);
            case "getAppletContext":  return proxy;
            case "getImage":          return Toolkit.getDefaultToolkit().getImage((URL)methodArgs[0]);
            case "isActive":          return true;
            default:                  return null;
          }
        });
      applet.setStub((AppletStub)host);
      // Taking the thread set before and after init isolates the threads started while init ran.
      Set<Thread> before=Thread.getAllStackTraces().keySet();
      applet.init();
      threads.addAll(Thread.getAllStackTraces().keySet());
      threads.removeAll(before);
      collect(applet.getContentPane());
      opMode=fields.get(0);
      deviceMode=fields.get(1);
    }

    private void startReader(String[] readerArgs) throws Exception
    {
      List<String> args=new ArrayList<String>(Arrays.asList(readerArgs));
      args.add(0,Integer.toString(port));
      Thread readerThread=new Thread(() ->
        {
          try
          {
            ReaderStandIn.main(args.toArray(new String[0]));
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        });
      readerThread.setDaemon(true);
      readerThread.start();
      // the command channel's Start is sent once, at init: wait for the stand-in to answer one
      try(DatagramSocket probe=new DatagramSocket(0,InetAddress.getLoopbackAddress()))
      {
        // Each probe that gets no answer fails within 100 ms, and waitUntil retries it 20 ms
        // later.
        probe.setSoTimeout(100);
        waitUntil("reader stand-in on port "+port,() ->
          {
            try
            {
              probe.send(new DatagramPacket(new byte[]{'S','t','a','r','t','\0'},6,InetAddress.getLoopbackAddress(),port));
              probe.receive(new DatagramPacket(new byte[2048],2048));
              return true;
            }
            catch(Exception e)
            {
              return false;
            }
          });
      }
    }

    private void collect(Container container)
    {
      for(Component component:container.getComponents())
      {
        // The specific types are tested before Container, since JButton, JTextArea and JTextField
        // are Containers too; matched components are not descended into.
        if(component instanceof AppletImageStreamViewer.Led) leds.add((AppletImageStreamViewer.Led)component);
        else if(component instanceof JButton) button=(JButton)component;
        else if(component instanceof JTextArea) deviceInfo=(JTextArea)component;
        else if(component instanceof JTextField) fields.add((JTextField)component);
        else if(component instanceof Container) collect((Container)component);
      }
    }

    AppletImageStreamViewer.Led monitorLed() { return leds.get(0); }
    AppletImageStreamViewer.Led phaseLed() { return leds.get(1); }
    AppletImageStreamViewer.Led triggerLed() { return leds.get(2); }

    void click() throws Exception
    {
      // Clicks on the event dispatch thread and waits for it, so reads that follow see the click's
      // effects.
      SwingUtilities.invokeAndWait(() -> button.doClick());
    }

    // the viewer windows are the frames that Start Monitor creates
    void startMonitor() throws Exception
    {
      // Clicks only when stopped, so tests can call this whatever state the monitor is in;
      // otherwise windows keeps its earlier list.
      if(button.getText().equals("Start Monitor"))
      {
        Set<Frame> before=new HashSet<Frame>(Arrays.asList(Frame.getFrames()));
        click();
        windows=new ArrayList<Frame>(Arrays.asList(Frame.getFrames()));
        // Frames that existed before the click are dropped, leaving only those that Start Monitor
        // opened.
        windows.removeAll(before);
      }
    }

    // the applet's thread that runs the given class waits, without spinning
    void waitsIn(String runnable) throws Exception
    {
      // Only WAITING counts, not RUNNABLE or TIMED_WAITING; the thread's stack must hold run of a
      // class whose name ends in "$" plus the given name.
      waitUntil(runnable+" waiting",() -> threads.stream().anyMatch(thread -> (thread.getState()==Thread.State.WAITING)
        &&Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().endsWith("$"+runnable)&&frame.getMethodName().equals("run"))));
    }

    Frame window(String titlePrefix)
    {
      // Returns the first showing frame whose title has the prefix; closed frames stay in the list
      // but are skipped.
      for(Frame window:windows) if(window.isShowing()&&window.getTitle().startsWith(titlePrefix)) return window;
      return null;
    }
  }

  private static Color ledColor(Component led)
  {
    BufferedImage image=paint(led,led.getWidth(),led.getHeight());
    // The centre pixel avoids the LED's edge.
    return new Color(image.getRGB(led.getWidth()/2,led.getHeight()/2));
  }

  private static BufferedImage paint(Component component,int width,int height)
  {
    BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
    Graphics graphics=image.getGraphics();
    // as a repaint request reaches it
    component.update(graphics);
    graphics.dispose();
    return image;
  }

  // the picture's size in the Image Viewer, inside its borders (3+3, 29+3)
  private static List<Integer> shownSize(Frame imageViewer)
  {
    // A 1280x960 picture gives a 1286x992 window.
    return Arrays.asList(imageViewer.getWidth()-6,imageViewer.getHeight()-32);
  }

  private static void wheel(Frame frame,int rotation) throws Exception
  {
    // A unit-scroll wheel event at (50,50) with amount 1; a positive rotation zooms in, as the
    // zoom test uses it.
    SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new MouseWheelEvent(frame,MouseEvent.MOUSE_WHEEL,System.currentTimeMillis(),0,50,50,0,false,MouseWheelEvent.WHEEL_UNIT_SCROLL,1,rotation)));
  }

  private static void waitUntil(String what,BooleanSupplier condition) throws Exception
  {
    long deadline=System.currentTimeMillis()+TimeoutMs;
    // The condition is checked at least once; after the deadline, the next false result throws an
    // AssertionError naming what was awaited.
    while(!condition.getAsBoolean())
    {
      if(System.currentTimeMillis()>deadline) throw new AssertionError("Timed out waiting for "+what);
      Thread.sleep(20);
    }
  }
}
