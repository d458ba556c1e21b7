/*
 * Shows a live grayscale image stream from a networked device inside an applet, with decoded-code
 * overlays and device status. A Producer thread reads framed packets over TCP through
 * RemoteImageProducer and SocketReader, turns each one into an ImageInfo and pushes it into a
 * bounded ObjQueue. A Consumer thread pops them and hands them to ImageFrame (image, zoom, cursor
 * cross, frame rate) and to CodeListFrame (text list of codes). A separate CommandChannel thread
 * sends one UDP start command to the same host and port, then updates the applet's text fields and
 * LEDs from the replies. init starts both stream threads, but they idle until the Start Monitor
 * button calls Start on Producer and Consumer; Stop sends them back to waiting.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class AppletImageStreamViewer extends JApplet
{
	private static final long serialVersionUID = 0;
	/**
	 * Upper bound on code entries read from one packet; the count sent by the device is capped to
	 * this.
	 */
	private static final int MaxNumberOfDecodedCode=200;
	/**
	 * Capacity of the image queue, also used as the weight cap of the frame-time average in
	 * Consumer.
	 */
	private static final int ImageQueueDepth=10;
	/**
	 * Each code is outlined by four corner points; with PointCoordSize this also gives the
	 * 16-pixel minimum image side for code data.
	 */
	private static final int CodeCornerNumber=4;
	/**
	 * Zoom bounds in displayed pixels, checked by the mouse wheel handler: zooming in stops past
	 * 1600x1200 and zooming out stops below 160x120, unless the step moves the factor back toward
	 * 1.
	 */
	private static final int MinWidthForZoom=160;
  private static final int MinHeightForZoom=120;
	private static final int MaxWidthForZoom=1600;
  private static final int MaxHeightForZoom=1200;
  
  //******************************************************************************
  // Private attributes
	//******************************************************************************
  private ObjQueue imageQueueObj=null;
  private Producer producerObj=null;
  private Consumer consumerObj=null;
  private CommandChannel cmdChannelObj=null;
  private InetSocketAddress inetSocketAddr=null;
  private boolean frameRateEnabled=false;
  private boolean monitorStarted=false;
  private JTextArea deviceInfoTextAreaObj=null;
  private JButton startMonitorButtonObj=null;
  private JPanel opModeInfoPanelObj=null;
  private JTextField opModeTextFieldObj=null;
  private JTextField deviceModeFieldObj=null;
  private JPanel ledsPanelObj=null;
  private Image iconImage=null;
  private Image bgImage=null;
  private Led monitorLedObj=null;
  private Led phaseLedObj=null;
  private Led triggerLedObj=null;
	
  //******************************************************************************
  // Private classes
	//******************************************************************************
	private class ObjQueue
  {
    /**
     * Fixed-size circular buffer shared by one Producer and one Consumer thread. head is the next
     * slot to pop, tail the next slot to fill, and currSize the count, so head equals tail both
     * when empty and when full.
     */
    private int depth;
    private int currSize;
    private int head;
    private int tail;
    private Object queue[];
  
    //****************************************************************************
    // Constructor
    //****************************************************************************  
    public ObjQueue(int depth)
    {
      this.queue=new Object[depth];
      this.depth=depth;
      this.currSize=0;
      this.head=0;
      this.tail=0;
    }

    //****************************************************************************
    // Destructor
    //****************************************************************************
    public void Dispose()
    {
      this.queue=null;
    }
    
    //****************************************************************************
    // Public members
    //****************************************************************************
    public synchronized void push(Object object)
    {
      // Blocks while all slots are full; an interrupt is only logged and the wait resumes, so push
      // returns only after the object is stored.
      while(this.currSize==this.queue.length) 
      {
        try 
        {
          wait();
        } 
        catch(InterruptedException e)
        {
          System.out.println("[ObjQueue::push] Exception: "+e);
        }
      }
      this.queue[this.tail]=object;
      // Wraps the index: with depth 10, tail 9 becomes (9+1)%10 = 0.
      this.tail=(this.tail+1)%this.depth;
      this.currSize++;
      // Wakes a thread waiting in pop; a single notify is enough while only one thread pushes and
      // one pops.
      notify();
    }  
  
    public synchronized Object pop()
    {
      // Blocks while empty; as in push, an interrupt is logged and waiting continues.
      while(this.currSize==0)
      {
        try 
        {
          wait();
        } 
        catch (InterruptedException e) 
        {
          System.out.println("[ObjQueue::pop] Exception: "+e);
        }
      }
      this.currSize--;
      Object object=this.queue[this.head];
      this.head=(this.head+1)%this.depth;
      // Wakes a producer blocked in push now that a slot is free.
      notify();
      
      return object;
    }
  }
  
  /**
   * Holds the codes decoded in one frame. All entries and their corner points are allocated up
   * front so the packet parser can fill coordinates in place.
   */
  public class DecodingInfoStruct
  {
    public class SingleCodeInfoStruct 
    {
      Point[] cornersList;
      Point center;
      String codeSymbString;
      String codeString;
      
      public SingleCodeInfoStruct()
      {
        this.center=new Point();
        this.cornersList=new Point[CodeCornerNumber];
        for(int i=0;i<CodeCornerNumber;i++) this.cornersList[i]=new Point();
        this.codeSymbString=null;
        this.codeString=null;
      }
    }
    
    SingleCodeInfoStruct[] codeInfoList;
    /**
     * May be set below codeInfoList.length when the device reports more codes than
     * MaxNumberOfDecodedCode; loops over codes use this count, not the array length.
     */
    int numberOfDecodedCodes;
    
    public DecodingInfoStruct(int numberOfDecodedCodes)
    {
      this.codeInfoList=new SingleCodeInfoStruct[numberOfDecodedCodes];
      for(int i=0;i<numberOfDecodedCodes;i++) this.codeInfoList[i]=new SingleCodeInfoStruct();
      this.numberOfDecodedCodes=numberOfDecodedCodes;
    }
  }
  
  /**
   * Bundles one received frame: the grayscale image as RGB, the scaling value from the packet, and
   * its decoded codes, which are null when the packet carried none.
   */
  public class ImageInfo
  {
    DecodingInfoStruct decInfoStruct=null;
    BufferedImage bufferedImage=null;
    int scaling;
    
    public ImageInfo(BufferedImage buffImage,int scaling, DecodingInfoStruct decInfoStruct)
    {
      this.bufferedImage=buffImage;
      this.scaling=scaling;
      this.decInfoStruct=decInfoStruct;
    }
  }
  
  /**
   * Wraps one TCP connection to the stream server. A synchronized connected flag lets other
   * threads see whether the link is up. Any read failure disconnects, so callers learn of errors
   * by polling that flag rather than through exceptions.
   */
  private class SocketReader
  {
    private InetSocketAddress inetServerAddr=null;
    private DataInputStream dataInputStream=null;
    private InputStream inputStream=null;
    private boolean connected=false;
    private Socket socket=null;
    
		//**************************************************************************
    // Constructor
		//**************************************************************************    
    public SocketReader(InetSocketAddress sockAddr)
    {
      this.inetServerAddr=sockAddr;
    }
		
		//**************************************************************************
    // Destructor
		//**************************************************************************    
    public void Dispose()
    {
      try
      {
        this.Disconnect();
      }
      catch(Exception e)
      {
        System.out.println("[SocketReader::Dispose] Exception: "+e);
      }
    }
		
		//**************************************************************************
    // Public members
		//**************************************************************************    
    public void Connect()
    {
      // Does nothing if already connected, so repeated Start calls do not open a second socket.
      if(!this.checkConnectedToken())
			{
				System.out.println("[SocketReader::Connect] Connecting to "+this.inetServerAddr+"...");
				try
        {    
          this.socket=new Socket();
          // Leaves Nagle's algorithm on, which only affects data this side sends.
          this.socket.setTcpNoDelay(false);
					this.socket.connect(this.inetServerAddr);
          this.inputStream=this.socket.getInputStream();
					this.dataInputStream=new DataInputStream(this.inputStream);
					System.out.println("[SocketReader::Connect] Connected.");
          // The Monitor LED mirrors the connection state: on here, off in Disconnect.
          monitorLedObj.TurnOn();
          this.getConnectedToken();
				}
				catch(Exception e)
				{
					System.out.println("[SocketReader::Connect] Exception: "+e);
					// Wraps the failure so it reaches RemoteImageProducer.Start and, through
					// Producer.Start, the button handler, which then leaves the monitor marked as
					// stopped; the connected flag stays false.
					throw new RuntimeException(e);
				}
			}
    }
    
    public void Disconnect()
    {
      // Idempotent through the connected flag, which matters because read errors can call
      // Disconnect more than once.
      if(this.checkConnectedToken())
			{
        try
        {
				  // Errors while shutting down or closing are logged only; the LED and flag are
				  // still reset below, so the reader always ends in the disconnected state.
				  this.socket.shutdownInput();
				  this.socket.shutdownOutput();        
				  this.socket.close();
        }
        catch(Exception e)
        {
					System.out.println("[SocketReader::Disconnect] Exception: "+e);
        }
        monitorLedObj.TurnOff();
        this.releaseConnectedToken();
			}
    }
		
    private synchronized boolean checkConnectedToken()
    {
      return this.connected;
    }

    private synchronized void getConnectedToken()
    {
      this.connected=true;
    }

    private synchronized void releaseConnectedToken()
    {
      this.connected=false;
    }
    
		//**************************************************************************
    // Public members
		//**************************************************************************  
    public int ReadByte()
    {
      try
      {
          // Masks the signed byte to 0..255. On any failure the link is dropped and 0 is returned,
          // which callers can tell from a real zero byte only by checking the connected flag.
          return this.dataInputStream.readByte()&0xff;
      }
      catch(Exception e)
      {
        System.out.println("[SocketReader::ReadByte] Exception: "+e);
        this.Disconnect();
        return 0;
      }
    }
    
    /**
     * Returns the number of requested bytes left unread, 0 when the whole buffer was filled.
     */
    public int ReadBuffer(byte[] buffer, int sizeToReadBytes)
    {
      try
      {
        return readFromInputStream(buffer,sizeToReadBytes);
      }
      catch(Exception e)
      {
        System.out.println("[SocketReader::ReadBuffer] Exception: "+e);
        this.Disconnect();
        return 0;
      }
    }
		
		//**************************************************************************
    // Private members
		//**************************************************************************    
    private int readFromInputStream(byte[] buffer, int sizeToReadBytes)
    {
      int n,offset;
      
      offset=0;
      try
      {
        // InputStream.read may return fewer bytes than asked, so reading repeats until the count
        // is met: asking for 20 and getting 12 then 8 moves offset to 12 and leaves 8, then 0. A
        // return of -1 means the peer closed the stream and becomes EOFException, which
        // disconnects.
        while(sizeToReadBytes>0)
        {        
          if((n=inputStream.read(buffer,offset,sizeToReadBytes))>0)
          {
            offset+=n;
            sizeToReadBytes-=n;
          }
          else if(n<0) throw new EOFException();
        }
      }
      catch(Exception e)
      {
        System.out.println("[SocketReader::readFromInputStream] Exception: "+e);
        this.Disconnect();
      }
      // After a failure this is the number of bytes still missing, and the buffer holds only what
      // arrived before it.
      return sizeToReadBytes;
    }
  }
  
  /**
   * Parses the device's stream protocol. It waits for an eight-byte start marker, then reads a
   * 20-byte header, the grayscale pixels, a scaling byte and optional code records, and builds an
   * ImageInfo from the latest frame. Its fields are reused for every frame, so only one thread may
   * call RetrieveImageInfo.
   */
  private class RemoteImageProducer
  {
		//**************************************************************************
    // Constants
		//**************************************************************************  
    private static final int PacketHeaderSize=20;
    /**
     * Size of the grayscale buffer, allocated once in the constructor and refilled for every
     * frame; a frame's width times height has to fit in it.
     */
    private static final int MaxImageSize=8388608;
    private static final int PointCoordSize=4;
    /**
     * Byte sizes of a code record. Each point is two 16-bit values (4 bytes) and four corners take
     * 16. Adding the center gives 20, and three single-byte fields give the 23 bytes read before
     * the strings.
     */
    private static final int CodeCornersListSize=(PointCoordSize*CodeCornerNumber);    
    private static final int CodeBoxCoordSize=(PointCoordSize+CodeCornersListSize);    
    private static final int CodeInfoWithoutStringSize=(CodeBoxCoordSize+3);
    /**
     * tempBuffer holds 1025 bytes. That is enough for the 20-byte header, a 23-byte record, or a
     * string of up to 255 bytes plus its extra trailing byte, since string lengths come from a
     * single byte.
     */
    private static final int MaxCodeStringSize=1024;
    
		//**************************************************************************
    // Private attributes
		//**************************************************************************    
    private DecodingInfoStruct decodingInfoStruct=null;
    /**
     * Width, height and scaling of the most recent frame, overwritten by each parsed header.
     */
    private int width=10;
    private int height=10;
    private int scaling=1;
    private SocketReader socketReader=null;
    private byte[] tempBuffer=null;
    private byte[] grayscale=null;
    private boolean started=false;
		
		//**************************************************************************
    // Constructor
		//**************************************************************************
    public RemoteImageProducer(InetSocketAddress inetSocketAddr)
    {
      // Constructor failures are only logged, leaving the fields null.
      try
      {
        this.tempBuffer=new byte[MaxCodeStringSize+1];
        this.grayscale=new byte[MaxImageSize];
        this.socketReader=new SocketReader(inetSocketAddr);
      } 
      catch(Exception e)
      {
        System.out.println("[RemoteImageProducer] Exception: "+e);
      }
    }
		
		//**************************************************************************
    // Destructor
		//**************************************************************************
    public void Dispose()
    {
      this.Stop();
    }
		
    //**************************************************************************
    // Public members
    //**************************************************************************
    public void Start()
    {
      // Starting connects the socket; the started flag is set only if Connect did not throw.
      if(!this.checkStartedToken())
      {
				System.out.println("[RemoteImageProducer::Start]");
        try
        {    
          this.socketReader.Connect();
          this.getStartedToken();
        }
        catch(Exception e)
        {
          System.out.println("[RemoteImageProducer::Start] Exception: "+e);
          throw e;
        }
      }
    }
    
    public void Stop()
    {
      if(this.checkStartedToken())
      {
				System.out.println("[RemoteImageProducer::Stop]");
				this.socketReader.Disconnect();
        // checkStartedToken also requires the socket to be connected, so a read failure that
        // disconnects acts like Stop for every caller.
        this.releaseStartedToken();
      }
    }
    
    public ImageInfo RetrieveImageInfo()
    {
      if(this.checkStartedToken())
      {
        try
        {    
          // Rechecks the started state after parsing, because a Stop from another thread or a read
          // failure may have closed the socket mid-frame and left the buffers partly filled.
          if((!this.waitRemotePacketFromSocket())||(!this.checkStartedToken())) return null;
          else return new ImageInfo(this.createBufferedImage(this.grayscale,this.width,this.height),this.scaling,this.decodingInfoStruct); 
        }
        catch(Exception e)
        {
          System.out.println("[RemoteImageProducer::RetrieveImageInfo] Exception: "+e);
        }
      }
      return null;
    }
    
    //**************************************************************************
    // Private members
    //**************************************************************************
    private boolean waitRemotePacketFromSocket()
    {
      int imageSize,codeSymbStringSize,codeStringSize; 
      int packetSize;
      int pos;
      
      try
      {
        // Resynchronizes on the start marker before each frame, so a stream joined mid-frame skips
        // ahead to the next frame boundary.
        if(!this.waitStartImageToken()) return false;

				// Header layout as read here, all big-endian: bytes 0-3 ignored, 4-7 packet size,
				// 8-9 width, 10-11 height; the last eight header bytes are read but not used.
				this.socketReader.ReadBuffer(this.tempBuffer,PacketHeaderSize);
        
        pos=0;
        read32(this.tempBuffer,pos);
                                pos+=4;
        packetSize=read32(this.tempBuffer,pos);  
                                pos+=4;
        this.width=read16(this.tempBuffer,pos);  
                                pos+=2;
        this.height=read16(this.tempBuffer,pos); 
                                pos+=2;
        
        // One byte per pixel: a 640x480 frame reads 307200 bytes into grayscale.
        imageSize=this.width*this.height;
				this.socketReader.ReadBuffer(this.grayscale,imageSize);
        
        // packetSize now counts what follows the pixels. For example, a 640x480 frame whose header
        // packet size is 307208 leaves 0, which skips the code data below.
        packetSize-=(imageSize+8); // Remove from computation previous fields
                     
        // Divisor for every code coordinate read below, and the multiplier used by the cross
        // readout in ImageFrame.
        this.scaling=this.socketReader.ReadByte();
        
        // Cleared first so a frame without code data does not carry over the previous frame's
        // codes.
        this.decodingInfoStruct=null;
        
        // The frame returns with no code data when fewer than 2 bytes remain by the packet count,
        // or when either side is under 16 pixels (CodeCornerNumber*PointCoordSize).
        if((packetSize<2)||(this.scaling<0)||(this.width<CodeCornerNumber*PointCoordSize)||(this.height<CodeCornerNumber*PointCoordSize)) return true;
        
				this.socketReader.ReadBuffer(this.tempBuffer,2);          
        packetSize-=2;
        
        pos=0;
        // Two-byte count of the code records that follow; zero leaves decodingInfoStruct null.
        int codeNumber=read16(this.tempBuffer,pos); 
                                 pos+=2;
        if(codeNumber>0)
        {
          this.decodingInfoStruct=new DecodingInfoStruct(codeNumber);
          // When more than 200 records are announced, only the first 200 are parsed, though the
          // array keeps the announced length.
          if(this.decodingInfoStruct.numberOfDecodedCodes>MaxNumberOfDecodedCode) this.decodingInfoStruct.numberOfDecodedCodes=MaxNumberOfDecodedCode;
          for(int codeIndex=0;codeIndex<this.decodingInfoStruct.numberOfDecodedCodes;codeIndex++)
          {
						this.socketReader.ReadBuffer(this.tempBuffer,CodeInfoWithoutStringSize); 
            packetSize-=CodeInfoWithoutStringSize;

            pos=0;
            // A center sent as 800 with scaling 2 is stored as 400, in the pixel space of the
            // received image.
            decodingInfoStruct.codeInfoList[codeIndex].center.x=read16(this.tempBuffer,pos)/this.scaling;
                                                                  pos+=2;
            decodingInfoStruct.codeInfoList[codeIndex].center.y=read16(this.tempBuffer,pos)/this.scaling;
                                                                  pos+=2;
            for(int cornerIndex=0;cornerIndex<CodeCornerNumber;cornerIndex++)
            {
              decodingInfoStruct.codeInfoList[codeIndex].cornersList[cornerIndex].x=read16(this.tempBuffer,pos)/this.scaling;
                                                                                     pos+=2;
              decodingInfoStruct.codeInfoList[codeIndex].cornersList[cornerIndex].y=read16(this.tempBuffer,pos)/this.scaling;
                                                                                    pos+=2;
            }
            
            // After the four corners come three single bytes: the codeSymbString length, the
            // codeString length, and one byte that is read and ignored.
            codeSymbStringSize=read8(this.tempBuffer,pos); 
                                 pos+=1;
            codeStringSize    =read8(this.tempBuffer,pos); 
                                 pos+=1;
                                                 read8(this.tempBuffer,pos); 
                                 pos+=1;
                                 
						// Each string is followed by one extra byte, so length+1 bytes are
						// consumed while only length bytes become the String, decoded with the
						// platform default charset.
						this.socketReader.ReadBuffer(this.tempBuffer,codeSymbStringSize+1); 
            packetSize-=(codeSymbStringSize+1);
            decodingInfoStruct.codeInfoList[codeIndex].codeSymbString=new String(this.tempBuffer,0,codeSymbStringSize);
            
						this.socketReader.ReadBuffer(this.tempBuffer,codeStringSize+1); 
            decodingInfoStruct.codeInfoList[codeIndex].codeString=new String(this.tempBuffer,0,codeStringSize);
         }
        }
        return true;
      }
      catch(Exception e)
      {
        System.out.println("[RemoteImageProducer::waitRemotePacketFromSocket] Exception: "+e);
        return false;
      }
    }
    
    /**
     * Expands 8-bit gray into packed RGB by copying the value into all three channels, so gray
     * 0x80 becomes 0x808080; pixels are row-major at index j*width+i.
     */
    private BufferedImage createBufferedImage(byte[] grayscale,int width, int height)
    {
      BufferedImage buffImage=null;
      int i,j;
      int color;
      
      buffImage=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
			for(j=0;j<height;j++)
        for(i=0;i<width;i++)
        {
          color=grayscale[j*width+i]&0xff;
          buffImage.setRGB(i,j,color+(color<<8)+(color<<16));    
        }
      return buffImage;
    }
    
    /**
     * Scans byte by byte for the eight-byte marker in startImageToken, with idx as the count of
     * bytes matched so far. It returns false once the producer is stopped or the socket drops,
     * because a failed ReadByte disconnects and ends the loop.
     */
    private boolean waitStartImageToken()
    {
      int[] startImageToken={0xAB,0xCD,0x12,0x34,0xCA,0xFE,0xBA,0xBE};
      boolean found;
      int idx;
      int value;
      
      try
      {
        idx=0;
        found=false;
        while((!found)&&(this.checkStartedToken()))
        {
					value=this.socketReader.ReadByte();
          switch(idx)
          {
            case 0:
              // On a mismatch in states 1 to 7 the scan returns to state 0 without testing that
              // same byte as a possible first marker byte.
              if(value==startImageToken[0]) idx=1;
              break;
            case 1:  
              if(value==startImageToken[1]) idx=2;
              else idx=0;
              break;
            case 2:
              if(value==startImageToken[2]) idx=3; 
              else idx=0;
              break;
            case 3: 
              if(value==startImageToken[3]) idx=4;
              else idx=0;
              break;
            case 4: 
              if(value==startImageToken[4]) idx=5;
              else idx=0;
              break;
            case 5:
              if(value==startImageToken[5]) idx=6;
              else idx=0;
              break;
            case 6: 
              if(value==startImageToken[6]) idx=7;
              else idx=0;
              break;
            case 7: 
              // A match in the last state ends the loop with found set, leaving the stream at the
              // first header byte.
              if(value==startImageToken[7]) found=true;
              else idx=0;
              break;
          }
        }
      }
      catch(Exception e)
      {
        System.out.println("[RemoteImageProducer::waitStartImageToken] Exception: "+e);
        found=false;
      }
      return found;
    }
      
    private int read8(byte[] buffer, int pos)
    {
      return buffer[pos]&0xff;
    }
    
    /**
     * Big-endian 16-bit read: bytes 0x01,0x40 give 0x0140 = 320.
     */
    private int read16(byte[] buffer, int pos)
    {
      return ((buffer[pos+1]&0xff)<<8*0)+((buffer[pos+0]&0xff)<<8*1);
    }

    /**
     * Big-endian 32-bit read; the result is negative when the top byte is 0x80 or more.
     */
    private int read32(byte[] buffer, int pos)
    {
      return ((buffer[pos+3]&0xff)<<8*0)+((buffer[pos+2]&0xff)<<8*1)+((buffer[pos+1]&0xff)<<8*2)+((buffer[pos]&0xff)<<8*3);
    }    
    
    /**
     * Started only counts while the socket is also connected.
     */
    private synchronized boolean checkStartedToken()
    {
      return this.started&&this.socketReader.checkConnectedToken();
    }

    private synchronized void getStartedToken()
    {
      this.started=true;
    }

    private synchronized void releaseStartedToken()
    {
      this.started=false;
    }
  }
  
  /**
   * Thread body that keeps pulling frames from RemoteImageProducer and pushing them into the
   * shared queue while started; otherwise it sleeps on its own monitor until Start wakes it.
   */
  private class Producer implements Runnable
  {
    private RemoteImageProducer remoteImageProducerObj=null;
    private InetSocketAddress inetSocketAddr=null;
    private boolean started=false;
    private ObjQueue queue=null;
    private int imgId=0;

    public Producer(ObjQueue sharedQueue, InetSocketAddress inetSocketAddr)
    {
      this.remoteImageProducerObj=new RemoteImageProducer(inetSocketAddr);
      this.inetSocketAddr=inetSocketAddr;
      this.queue=sharedQueue;
    }

    public void Dispose()
    {
      this.Stop();
    }

    public void Start()
    {
      // Connects through RemoteImageProducer before setting the flag, so a connection failure
      // propagates to the caller and leaves the producer stopped.
      if(!this.checkStartedToken())
      {
			  this.remoteImageProducerObj.Start();
        this.getStartedToken();
      }
    }

    public void Stop()
    {
      if(this.checkStartedToken())
      {
		    this.remoteImageProducerObj.Stop();
        this.releaseStartedToken();
      }
    }

    public void run()
    {
      ImageInfo imageInfo;
      
      // The loop never exits; Stop only makes the thread fall through to waitStartedToken.
      while(true)
      {
        if(this.checkStartedToken())
        {
          // push blocks while the queue holds 10 unconsumed frames, which paces reading to the
          // consumer. Failed retrievals, including those caused by Stop, are logged and the
          // started state is checked again.
          if((imageInfo=waitForImage())!=null) this.queue.push(imageInfo);
          else System.out.println("[TRACE] Image retrieving error!");
        }
        else this.waitStartedToken();
      }
    }
    
    private ImageInfo waitForImage()
    {
      return remoteImageProducerObj.RetrieveImageInfo();
    }    
    
    /**
     * Requires both this flag and the remote producer's state, so a dropped connection makes the
     * thread wait even though started stays true. Because this check then fails, the next Start
     * call reconnects.
     */
    private synchronized boolean checkStartedToken()
    {
      return this.started&&this.remoteImageProducerObj.checkStartedToken();
    }

    private synchronized void getStartedToken()
    {
      this.started=true;
      // Wakes the run thread blocked in waitStartedToken.
      notifyAll();
    }

    /**
     * Waits on this object's monitor until Start's notifyAll; an interrupt ends the wait and run
     * checks again.
     */
    private synchronized void waitStartedToken()
    {
      try
      {
        while(!this.checkStartedToken()) wait();
      }
      catch(InterruptedException e)
      {
        System.out.println("[Producer::waitStartedToken] Exception: "+e);
      }
    }

    private synchronized void releaseStartedToken()
    {
      this.started=false;
    }
  }
  
  /**
   * Thread body that pops frames from the shared queue and passes them to the image and code-list
   * windows while started; stopping disposes both windows and Start creates fresh ones.
   */
  private class Consumer implements Runnable
  {
		private CodeListFrame codeListFrameObj=null;
    private ImageFrame imageFrameObj=null;
    private boolean started=false;
    private ObjQueue queue=null;
    /**
     * State of the running average of the time between frames, in milliseconds, used for the fps
     * readout.
     */
    private long timeNumber=0;
    private long timeMean=0;
    private long lastTime=0;
    
    public Consumer(ObjQueue sharedQueue)
    {
      this.imageFrameObj=new ImageFrame();
      this.codeListFrameObj=new CodeListFrame();
      this.queue=sharedQueue;
    }
    
    public void Dispose()
    {
      this.Stop();
    }
    
    public void Start()
    {
      if(!this.checkStartedToken())
      {
        // New windows each time, since Stop disposed the previous ones.
        this.imageFrameObj=new ImageFrame();
        this.codeListFrameObj=new CodeListFrame();
        this.getStartedToken();
      }
    }
    
    public void Stop()
    {
      if(this.checkStartedToken())
      {        
    		this.imageFrameObj.Dispose();        
    		this.codeListFrameObj.Dispose();        
        this.releaseStartedToken();
      }
    }
    
    public void run()
    {
      ImageInfo imageData;
      
      while(true)
      {
        if(this.checkStartedToken()) 
        {
          // pop blocks until a frame is available, so the started flag is only rechecked after
          // each frame arrives.
          if((imageData=(ImageInfo)queue.pop())!=null) processImageInfo(imageData);
        }
        else this.waitStartedToken();
      }
    }
    
    private void processImageInfo(ImageInfo imageData)
    {
      this.imageFrameObj.PaintImage(imageData,this.updateFrameTimeAndGetFps());
			this.codeListFrameObj.PrintCodesList(imageData.decInfoStruct);
    }
    
    /**
     * Keeps a running mean of frame intervals whose weight grows to at most 10 samples. With a
     * mean of 100 ms after 10 samples and a new 120 ms gap, the mean becomes (100*10+120)/11 = 101
     * in integer math, and fps is 1000/101 rounded to two decimals, 9.9.
     */
    private float updateFrameTimeAndGetFps()
    {
      float fps;
      long currentTime;
      
    	if(frameRateEnabled)
      {
        currentTime=System.currentTimeMillis();
        // The first frame after enabling only records its time. Equal timestamps are skipped, so
        // each interval is positive and the mean cannot reach zero.
        if((this.lastTime>0)&&(currentTime>this.lastTime))
        {
             this.timeMean  =(this.timeMean*this.timeNumber+(currentTime-this.lastTime))/(this.timeNumber+1);
          if(this.timeNumber<ImageQueueDepth) this.timeNumber+=1;
        }
        this.lastTime=currentTime;

        if(this.timeNumber>0) fps=(float)(Math.round(1000.0f/this.timeMean*100.0)/100.0);
        else                  fps=0;
      }
      else
      {
        // While the readout is off the state is reset, so turning it back on starts a fresh
        // average.
        fps=0;
        this.lastTime  =0;
        this.timeMean  =0;
        this.timeNumber=0;
      }
      return fps;
    }
    
    private synchronized boolean checkStartedToken()
    {
      return this.started;
    }

    private synchronized void getStartedToken()
    {
      this.started=true;
      notifyAll();
    }

    private synchronized void waitStartedToken()
    {
      try
      {
        while(!this.checkStartedToken()) wait();
      }
      catch(InterruptedException e)
      {
        System.out.println("[Consumer::waitStartedToken] Exception: "+e);
      }
    }

    private synchronized void releaseStartedToken()
    {
      this.started=false;
    }
  }
  
  /**
   * Thread body for the UDP side channel: it sends one start command to the device's address and
   * port, then receives reports forever and shows them in the applet's text area, fields and LEDs.
   */
  private class CommandChannel implements Runnable
  {
    private DatagramSocket datagramSocket=null;
    private InetAddress inetRemoteAddr=null; 
		private JTextArea deviceInfoTextAreaObj=null;
    private String devInfoString=null;
    private int cmdChannelPort=0;
    private boolean ready=false;
    
    //**************************************************************************
    // Constructor
    //**************************************************************************
    public CommandChannel(InetAddress inetRemoteAddr, int cmdChannelPort, JTextArea txtArea)
    {
      try
      {
        // Port 0 binds any free local port; the start command is sent from it and replies are read
        // on it.
        this.datagramSocket=new DatagramSocket(0);
        this.inetRemoteAddr=inetRemoteAddr;
        this.cmdChannelPort=cmdChannelPort;
        this.deviceInfoTextAreaObj=txtArea;
      }
      catch(Exception e)
      {
        System.out.println("[CommandChannel] Exception: "+e);
      }
    }
    
    //**************************************************************************
    // Destructor
    //**************************************************************************
    public void Dispose()
    {
      try
      {
        this.datagramSocket.close();
      }
      catch(Exception e)
      {
        System.out.println("[CommandChannel::Dispose] Exception: "+e);
      }
    }
    
    //**************************************************************************
    // Public members
    //**************************************************************************
    public void run()
    {
      try 
      {
				byte[] buffer=new byte[2048];
				DatagramPacket packet=new DatagramPacket(buffer,buffer.length);
				// Six bytes sent as they are, the last being a zero byte.
				byte[] initCmdString=new byte[]{'S','t','a','r','t','\0'};
        try
        {
					this.sendPacket(initCmdString);
				}
				catch(Exception e)
        {
          System.out.println("[CommandChannel::run] sendPacket: exception: "+e);
        }
        
				// Runs until receive throws, for example when Dispose closes the socket, which
				// ends the thread.
				while(true)
				{
					this.datagramSocket.receive(packet);
          if(this.parsePacket(packet)) this.ready=true;
        	// receive shrinks the packet length to the datagram just read, so it is reset to the
        	// full 2048-byte buffer before the next receive.
        	packet.setLength(buffer.length);
        }
    	}
      catch(Exception e)
      {
        System.out.println("[CommandChannel::run] Exception: "+e);
      }
    }
    
    //**************************************************************************
    // Private members
    //**************************************************************************
    private int sendPacket(byte[] txBuffer)
    {
      try
      {
        DatagramPacket packet=new DatagramPacket(txBuffer,txBuffer.length,this.inetRemoteAddr,this.cmdChannelPort);
        this.datagramSocket.send(packet);
        return txBuffer.length;
      }
      catch(Exception e)
      {
        System.out.println("[CommandChannel::sendPacket] Exception: "+e);
        return -1;
      }
    }
    
    private boolean parsePacket(DatagramPacket packet)
    {
      // The first byte selects the report type. Java bytes are signed, so values above 127 arrive
      // negative and fall to default.
      int commandByte=packet.getData()[0];
      switch(commandByte)
      {
        case 0: // DeviceInfo
          // Device info text starts at offset 3 and runs to the end of the datagram, decoded with
          // the platform default charset.
          this.devInfoString=new String(packet.getData(),3,packet.getLength()-3);
          this.deviceInfoTextAreaObj.setText(this.devInfoString);
          break;
          
        case 1: // OpModeAndDeviceMode
          // Byte 3 is the operating mode; only mode 2 enables the Phase LED, and the others gray
          // it out.
          switch(packet.getData()[3])
          {
            case 0:
              opModeTextFieldObj.setText("One Shot");
              phaseLedObj.Disable();
              break;
              
            case 1:
              opModeTextFieldObj.setText("Continuous");
              phaseLedObj.Disable();
              break;
              
            case 2:
              opModeTextFieldObj.setText("Phase Mode");
              phaseLedObj.Enable();
              break;
              
            case 3:
              opModeTextFieldObj.setText("PackTrack");
              phaseLedObj.Disable();
              break;
            default:
              break;
          }
          
          // Byte 4 enables or disables the Trigger LED; a disabled LED ignores TurnOn and TurnOff.
          if(packet.getData()[4]==0) triggerLedObj.Disable();
          else                       triggerLedObj.Enable();
          
          // Byte 5 selects the device-mode label; unknown values leave the previous text.
          switch(packet.getData()[5])
          {
            case 0: deviceModeFieldObj.setText("Alone"); break;
            case 1: deviceModeFieldObj.setText("Master IDNet Synchronized"); break;
            case 2: deviceModeFieldObj.setText("Slave IDNet Synchronized"); break;
            case 3: deviceModeFieldObj.setText("Master IDNet Multidata"); break;
            case 4: deviceModeFieldObj.setText("Slave IDNet Multidata"); break;
            case 5: deviceModeFieldObj.setText("Master RS232 TypeA"); break;
            case 6: deviceModeFieldObj.setText("Slave RS232 TypeA"); break;
            case 7: deviceModeFieldObj.setText("Master RS232 TypeM"); break;
            case 8: deviceModeFieldObj.setText("Slave RS232 TypeM"); break;
            default:
              break;
          }
          
          break;

        case 2: // PhaseOn
          phaseLedObj.TurnOn();
          break;
        case 3: // PhaseOff
          phaseLedObj.TurnOff();
          break;
          
        case 4: // TriggerEvent
          triggerLedObj.TurnOn();
          // The LED is lit for 50 ms by sleeping on the receiving thread, so no datagram is
          // handled during that pulse.
          try{Thread.sleep(50);}catch(Exception e){}
          triggerLedObj.TurnOff();
          break;
          
        default:
          break;
      }
      // Every packet counts as parsed, including unknown types.
      return true;
    }
  }
  
  /**
   * Window that draws the latest frame scaled by zoomFactor, with code outlines, a mouse cross and
   * an optional fps readout, all composed into a fresh image on every paint.
   */
  private class ImageFrame extends JFrame implements MouseListener, MouseMotionListener, MouseWheelListener
  {
		private static final long serialVersionUID=1L;
		/**
		 * Pixel offsets between the frame's outer bounds and where the image is drawn. They are
		 * added to the image size when resizing and subtracted from mouse coordinates.
		 */
		private int frameUpperBoundarySizeX=3;
    private int frameUpperBoundarySizeY=29;
    private int frameLowerBoundarySizeX=3;
    private int frameLowerBoundarySizeY=3;
		private ImageInfo lastImageInfo=null;
    /**
     * Cross position in displayed-image pixels; -1 means the pointer is outside the window and no
     * cross is drawn.
     */
    private int crossX=-1;
    private int crossY=-1;
    private boolean crossEnabled=true;
    /**
     * Two separate first-use flags: one for the size set in PaintImage, one for the screen fit and
     * centering in resizeImageFrame.
     */
    private boolean firstPaintImage=true;
		private boolean firstTime=true;
    private float zoomFactor=1.0f;
    private float lastFps=0.0f;
    
    //**************************************************************************
    // Constructor
    //**************************************************************************
    public ImageFrame()
    {
      // Here the initialization of the window frame
		  this.setVisible(false);
		  this.setIconImage(iconImage);
		  this.setResizable(false);
		  // Closing from the title bar is ignored; the window goes away only through Dispose when
		  // the monitor stops.
		  this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		  this.setTitle("Image Viewer");
      
      this.addMouseListener(this);
      this.addMouseMotionListener(this);
      this.addMouseWheelListener(this);
    }
    
    //**************************************************************************
    // Destructor
    //**************************************************************************
    public void Dispose()
    {
    	this.dispose();
		}

		//**************************************************************************
    // Listener members
		//**************************************************************************    
    public void mouseClicked(MouseEvent e)
		{    
    }

		public void mousePressed(MouseEvent e)
		{
      // A double left click toggles the cross. A double right click toggles the fps readout, which
      // also resets the Consumer's average because the flag is the applet's shared field.
      if((e.getButton()==MouseEvent.BUTTON1)&&(e.getClickCount()==2)) crossEnabled=!crossEnabled;
      if((e.getButton()==MouseEvent.BUTTON3)&&(e.getClickCount()==2)) frameRateEnabled=!frameRateEnabled;
      this.repaint();
		}

		public void mouseReleased(MouseEvent e)
		{
		}

		public void mouseEntered(MouseEvent e)
		{
      // The cross position is updated even while the cross is hidden, so it appears in the right
      // place when re-enabled.
      setRelocatedCrossCoords(e.getX(),e.getY());
      if(crossEnabled) repaint();
		}

		public void mouseExited(MouseEvent e)
		{
      crossX=-1;
      crossY=-1;
      if(crossEnabled) repaint();
		}
    
    public void mouseMoved(MouseEvent e) 
    {
      setRelocatedCrossCoords(e.getX(),e.getY());
      if(crossEnabled) repaint();
    }
    
    public void mouseDragged(MouseEvent e) 
		{
    }

    public void mouseWheelMoved(MouseWheelEvent e)
		{
      int currWidth,currHeight;
      int newWidth,newHeight;
      
      // Ignored until a frame has been received, since the size to zoom comes from it.
      if((getImageInfoRef()!=null))
      { 
        currWidth =(int)(getImageInfoRef().bufferedImage.getWidth()*zoomFactor);
        currHeight=(int)(getImageInfoRef().bufferedImage.getHeight()*zoomFactor);
        // Positive rotation zooms in by doubling and negative zooms out by halving. For a 640x480
        // image at factor 1, zooming in gives 1280x960 at factor 2 and the next step to 2560x1920
        // is refused. Zooming out reaches 320x240 and 160x120, then stops at factor 0.25.
        if(e.getWheelRotation()>0)
        { 
          newWidth =currWidth*2;
          newHeight=currHeight*2;
          
          // The zoomFactor<1 clause always allows zooming back toward 1, even for images larger
          // than the limit.
          if(((newWidth<=MaxWidthForZoom)&&(newHeight<=MaxHeightForZoom))||(zoomFactor<1.0f))
          {
            zoomFactor*=2;
            resizeImageFrame(newWidth,newHeight);
          }
				}
        else
        {
          newWidth =currWidth/2;
          newHeight=currHeight/2;
          
          if(((newWidth>=MinWidthForZoom)&&(newHeight>=MinHeightForZoom))||(zoomFactor>1.0f))
          {
            zoomFactor/=2;
            resizeImageFrame(newWidth,newHeight);
          }
        }
      }
		}

    //**************************************************************************
    // Overriding methods from GUI components (AWT/Swing)
    //**************************************************************************
    public void paint(Graphics graphics)
    {
      // Repaints, such as those from the mouse handlers, redraw the stored frame with the current
      // zoom and overlays.
      this.PaintImage(graphics);
    }
    
    public void update(Graphics graphics)
    {
      this.paint(graphics);
    }
    
    //**************************************************************************
    // Public members
    //**************************************************************************
    public void PaintImage(ImageInfo imageData, float fps)
    {
      if(imageData!=null)
      {
        // The window stays hidden until the first frame arrives.
        if(this.getImageInfoRef()==null) this.setVisible(true);
				
        this.setTitle("Image Viewer ("+imageData.bufferedImage.getWidth()+"x"+imageData.bufferedImage.getHeight()+")");
        // The frame is resized for every new image, so a change of image size from the device is
        // picked up at once.
        resizeImageFrame((int)(imageData.bufferedImage.getWidth()*zoomFactor),(int)(imageData.bufferedImage.getHeight()*zoomFactor));
        this.lastFps=fps;
        this.setImageInfoRef(imageData);
        // Draws at once on the caller's thread instead of waiting for a repaint.
        this.PaintImage(this.getGraphics());
      }
    }
    
    /**
     * Synchronized so that a paint from the event thread and one from the Consumer thread do not
     * compose at the same time. Overlays are drawn on a scaled copy, so the stored frame keeps its
     * original pixels.
     */
    public synchronized void PaintImage(Graphics graphics)
    {
      ImageInfo imageInfo=this.getImageInfoRef();
      
      if(imageInfo!=null)
      {
        try
        {
          if(firstPaintImage)
          {
						// The first paint sets the size directly; resizeImageFrame applies the
						// screen fit on its own first call.
						this.setSize(new Dimension((int)(imageInfo.bufferedImage.getWidth()*zoomFactor),(int)(imageInfo.bufferedImage.getHeight()*zoomFactor)));
  			    firstPaintImage=false; 
          }
          resizeImageFrame((int)(imageInfo.bufferedImage.getWidth()*zoomFactor),(int)(imageInfo.bufferedImage.getHeight()*zoomFactor));

          BufferedImage currBufferedImage=resizeBufferedImage(imageInfo.bufferedImage,zoomFactor);
          overlayCodeInfo(currBufferedImage,imageInfo.decInfoStruct,zoomFactor);
          overlayPointerInfo(currBufferedImage,imageInfo.scaling,zoomFactor,this.crossX,this.crossY);
          overlayFrameRateInfo(currBufferedImage,this.lastFps);
          // The image is drawn at the border offset (3,29) inside the frame.
          graphics.drawImage(Toolkit.getDefaultToolkit().createImage(currBufferedImage.getSource()),frameUpperBoundarySizeX,frameUpperBoundarySizeY,this);
        }
        catch(Exception e)
        {
          System.out.println("[ImageFrame::PaintImage] Exception: "+e);
        }
      }
    }
    
		//**************************************************************************
    // Private members
		//**************************************************************************    
    private BufferedImage resizeBufferedImage(BufferedImage buffImage, float zoomFactor)
    {
      Image resizedImage=null;
      
			// SCALE_FAST favors speed over quality. The result is copied into a new RGB image so
			// the overlays can draw onto it.
			resizedImage=buffImage.getScaledInstance((int)(buffImage.getWidth()*zoomFactor),(int)(buffImage.getHeight()*zoomFactor),Image.SCALE_FAST);
      BufferedImage imageBuff=new BufferedImage(resizedImage.getWidth(null),resizedImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
      Graphics graphics=imageBuff.getGraphics();
      graphics.drawImage(resizedImage,0,0,null);
      graphics.dispose();

      return imageBuff;
    }
    
    private void overlayCodeInfo(BufferedImage inputImage, DecodingInfoStruct decInfoStruct, float zoom)
    {
      
      if(decInfoStruct!=null)
      { 
  		  Graphics graphics=inputImage.createGraphics();
        graphics.setColor(Color.green);
        graphics.setFont(new Font("default",Font.BOLD,22));
        
        for(int codeIndex=0;codeIndex<decInfoStruct.numberOfDecodedCodes;codeIndex++)
        {
          // Each code is labeled with its 1-based index at its center; coordinates are multiplied
          // by the zoom to match the scaled image.
          graphics.drawString(Integer.toString(codeIndex+1),(int)(decInfoStruct.codeInfoList[codeIndex].center.x*zoom),(int)(decInfoStruct.codeInfoList[codeIndex].center.y*zoom));
          // The modulo closes the outline by joining corner 3 back to corner 0.
          for(int cornerIndex=0;cornerIndex<CodeCornerNumber;cornerIndex++)
          {
            graphics.drawLine
            (
              (int)(decInfoStruct.codeInfoList[codeIndex].cornersList[cornerIndex].x*zoom),
              (int)(decInfoStruct.codeInfoList[codeIndex].cornersList[cornerIndex].y*zoom),
              (int)(decInfoStruct.codeInfoList[codeIndex].cornersList[(cornerIndex+1)%CodeCornerNumber].x*zoom),
              (int)(decInfoStruct.codeInfoList[codeIndex].cornersList[(cornerIndex+1)%CodeCornerNumber].y*zoom)
            );
          }
        }
        if(graphics!=null) graphics.dispose();
      }
    }
  
    private void overlayPointerInfo(BufferedImage inputImage, int scaling, float zoom, int crossX, int crossY)
    {
      // The zoom text and the cross both belong to this overlay, so a double left click hides
      // both.
      if(crossEnabled)
      {
        Graphics graphics=inputImage.createGraphics();
        graphics.setColor(Color.red);
        graphics.setFont(new Font("",Font.BOLD,12));
        // Factors below 1 are shown as a fraction: 0.25 prints as "Zoom: 1/4".
        if(zoom>=1.0f) graphics.drawString("Zoom: "+Integer.toString((int)zoom),                 0,inputImage.getHeight()-2);
        else           graphics.drawString("Zoom: 1/"+Integer.toString((int)(1.0f/zoom)),0,inputImage.getHeight()-2);
            
        if((crossX!=-1)&&(crossY!=-1))
        {
          graphics.setColor(Color.red);
          graphics.drawLine(crossX-5,crossY,  crossX+5,crossY);
          graphics.drawLine(crossX,  crossY-5,crossX,  crossY+5);
          graphics.setFont(new Font("default",Font.BOLD,12));
          // Maps the cross back through zoom and scaling: a cross at 200 with zoom 2 and scaling 4
          // shows 200*4/2 = 400.
          graphics.drawString("Cross: "+Integer.toString((int)(crossX*scaling/zoom))+", "+Integer.toString((int)(crossY*scaling/zoom)),0,11);
        }
        if(graphics!=null) graphics.dispose();
      }
    }
  
    private void overlayFrameRateInfo(BufferedImage inputImage, float fps)
    {
      if(frameRateEnabled)
      {
        Graphics graphics=inputImage.createGraphics();
        graphics.setColor(Color.cyan);
        graphics.setFont(new Font("default",Font.BOLD,14));
        // The fps value is drawn 70 pixels from the right edge on the top text line, and the
        // second caption 147 pixels from the right at the bottom.
        graphics.drawString("Fps: "+Float.toString(fps),inputImage.getWidth(this)-70,11);        
        graphics.setColor(Color.blue);
        graphics.setFont(new Font("Monotype Corsiva",Font.PLAIN,14));
        graphics.drawString("performed by Jane Holloway",inputImage.getWidth(this)-147,inputImage.getHeight(this)-2);        
        if(graphics!=null) graphics.dispose();
      }
    }
  
    /**
     * Synchronized accessors, because the Consumer thread stores frames while the event thread
     * reads them.
     */
    private synchronized void setImageInfoRef(ImageInfo imageData)
    {
      this.lastImageInfo=imageData;
    }
    
    private synchronized ImageInfo getImageInfoRef()
    {
      return this.lastImageInfo;    
    }
		
		private void resizeImageFrame(int newImageWidth, int newImageHeight)
    {
			int newFrameWidth,newFrameHeight;
			Dimension dimension;
			Dimension screenSize;
			
			// A 640x480 image at zoom 1 needs a 646x512 frame. The frame is resized only when that
			// differs from its current size, or on the first call.
			newFrameWidth =newImageWidth +(this.frameUpperBoundarySizeX+this.frameLowerBoundarySizeX);
			newFrameHeight=newImageHeight+(this.frameUpperBoundarySizeY+this.frameLowerBoundarySizeY);
			if((newFrameWidth!=this.getWidth())||(newFrameHeight!=this.getHeight())||firstTime)
      {
				dimension=new Dimension(newFrameWidth,newFrameHeight);
        if(firstTime)
				{
				  // On the first sizing the zoom is halved until the frame fits the screen, and
				  // the frame is centered.
				  screenSize=Toolkit.getDefaultToolkit().getScreenSize();
				  adjustZoomFactor(screenSize,dimension);
          this.setSize(dimension);
          System.out.println("[ImageFrame::resizeImageFrame] New image frame size: "+this.getWidth()+" x "+this.getHeight());
          this.setLocation((screenSize.width-this.getWidth())/2,(screenSize.height-this.getHeight())/2);
        	firstTime=false;
				}
        else this.setSize(dimension);
      }        
    }
    
    private void adjustZoomFactor(Dimension constraint,Dimension resizable)
    {
			// Example: a 1286x992 frame on a 1280x1024 screen halves zoomFactor once to 0.5,
			// giving 643x496.
			while((resizable.width*zoomFactor>constraint.width)||(resizable.height*zoomFactor>constraint.height))
			{
				zoomFactor/=2.0f;
			}
			resizable.width =(int)(resizable.width*zoomFactor);
			resizable.height=(int)(resizable.height*zoomFactor);
    }
    
    /**
     * Converts a mouse position on the frame to displayed-image coordinates and clamps them to the
     * image, using the size of the stored frame.
     */
    private void setRelocatedCrossCoords(int newCrossX,int newCrossY)
    {
			int maxX,maxY;
			ImageInfo currImageInfo;
			
			currImageInfo=getImageInfoRef();
			maxX=(int)(currImageInfo.bufferedImage.getWidth()*zoomFactor);
			maxY=(int)(currImageInfo.bufferedImage.getHeight()*zoomFactor);
      
      crossX=newCrossX-this.frameUpperBoundarySizeX;
      crossY=newCrossY-this.frameUpperBoundarySizeY;
      // Clamps to 0..maxX-1: x 700 on an image 640 wide at zoom 1 becomes 697 after the offset,
      // then 639.
      if(crossX<        0) crossX=        0;
      if(crossX>=(maxX-1)) crossX=(maxX-1);
      if(crossY<        0) crossY=        0;
      if(crossY>=(maxY-1)) crossY=(maxY-1);
    }
  }
  
  /**
   * Resizable window listing the decoded strings of the latest frame. It rewrites the list only
   * when the codes change, so a steady run of identical results leaves the text untouched.
   */
  private class CodeListFrame extends JFrame
  {
		private static final long serialVersionUID=2L;
		private DecodingInfoStruct lastDecInfoStruct=null;
  	private JTextArea codeTextArea=null;

    //**************************************************************************
    // Constructor
    //**************************************************************************
    public CodeListFrame()
    {
      this.setVisible(false);
      this.setIconImage(iconImage);
      this.setResizable(true);
      this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      this.setTitle("Code Viewer");
      this.setLayout(new BorderLayout());
      
      codeTextArea=new JTextArea();
      codeTextArea.setFont(new Font("default",Font.BOLD,14));
      codeTextArea.setBackground(Color.lightGray);
			codeTextArea.setEditable(false);
			this.getContentPane().add(codeTextArea,BorderLayout.CENTER);
      
			Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
			this.setSize(new Dimension(400,150));
			// Placed 10 pixels from the left and 160 from the bottom of the screen, just above its
			// own 150-pixel height.
			this.setLocation(10,screenSize.height-160);
            
      clearCodeTextArea();
    }
    
    //**************************************************************************
    // Destructor
    //**************************************************************************
    public void Dispose()
    {
      this.getContentPane().remove(codeTextArea);
    	this.dispose();
		}

    //**************************************************************************
    // Overriding methods from GUI components (AWT/Swing)
    //**************************************************************************
    public synchronized void paint(Graphics graphics)
    {
     super.paint(graphics);
     // After the normal paint the list is rebuilt from the stored codes.
     this.PrintCodesList(graphics);
    }
    
    public synchronized void update(Graphics graphics)
    {
      this.paint(graphics);
    }

    //**************************************************************************
    // Public members
    //**************************************************************************
		public void PrintCodesList(DecodingInfoStruct decInfoStruct)
		{
      // The window is made visible whenever no codes are stored, which includes the first call.
      if(this.getDecodingInfoStructRef()==null) this.setVisible(true);
      // isEqual already returns false when either side is null, so a null struct always clears the
      // list.
      if(!this.isEqual(decInfoStruct,this.getDecodingInfoStructRef())||(decInfoStruct==null))
      {
 			 	this.setDecodingInfoStructRef(decInfoStruct);
				this.PrintCodesList(this.getGraphics());
      }
		}

		public synchronized void PrintCodesList(Graphics graphics)
		{
      DecodingInfoStruct decInfoStruct=this.getDecodingInfoStructRef();
			this.clearCodeTextArea();
			if(decInfoStruct!=null)
      {
        // Each code becomes one entry "[index : codeSymbString]  codeString" followed by \n\r.
        for(int codeIndex=0;codeIndex<decInfoStruct.numberOfDecodedCodes;codeIndex++)
        {
          codeTextArea.append("["+Integer.toString(codeIndex+1)+" : "+decInfoStruct.codeInfoList[codeIndex].codeSymbString+"]  ");
          codeTextArea.append(decInfoStruct.codeInfoList[codeIndex].codeString);
          codeTextArea.append("\n\r");
        }
      }
		}

    //**************************************************************************
    // Private members
    //**************************************************************************
		private boolean isEqual(DecodingInfoStruct decInfoStruct1,DecodingInfoStruct decInfoStruct2)
    {
      // Two structs are equal only when both are non-null and have the same count and the same
      // strings at each index; corner positions are not compared.
      if((decInfoStruct1!=null)&&(decInfoStruct2!=null))
      {
        if(decInfoStruct1.numberOfDecodedCodes!=decInfoStruct2.numberOfDecodedCodes) 
        {
          return false;
        }
        for(int codeIndex=0;codeIndex<decInfoStruct1.numberOfDecodedCodes;codeIndex++)
          if(
             (!decInfoStruct1.codeInfoList[codeIndex].codeSymbString.equals(decInfoStruct2.codeInfoList[codeIndex].codeSymbString))||
             (!decInfoStruct1.codeInfoList[codeIndex].codeString.equals(decInfoStruct2.codeInfoList[codeIndex].codeString))
            )
          {
            return false;
          }
      }
      else return false;
  
      return true;
    }
    
    private void clearCodeTextArea()
		{
			// Setting null text empties the area.
			if(codeTextArea!=null) codeTextArea.setText(null);
		}
    
    private synchronized void setDecodingInfoStructRef(DecodingInfoStruct decInfoStruct)
    {
      this.lastDecInfoStruct=decInfoStruct;
    }
    
    private synchronized DecodingInfoStruct getDecodingInfoStructRef()
    {
      return this.lastDecInfoStruct;    
    }
  }
  
  /**
   * Round indicator with an outer black disk and an inner colored disk. When disabled it is gray
   * and ignores TurnOn and TurnOff; Enable shows the off color.
   */
  public class Led extends JComponent
  {
    private Color onColor;
    private Color offColor;
    private Color color;
    private boolean enabled=false;
    private int size=0;
    
    public Led(boolean isEnabled)
    {
      // Defaults: green when on, red when off, 28 pixels across.
      this(Color.green,Color.red,28,isEnabled);
    }
    
    //**************************************************************************
    // Constructor
    //**************************************************************************
    public Led(Color onColor, Color offColor, int size, boolean isEnabled)
    {
      this.size=size;
      this.onColor=onColor;
      this.offColor=offColor;
      this.setSize(new Dimension(this.size,this.size));
      if(isEnabled) this.Enable();
      else          this.Disable();
    }

    public void setLocation(int x,int y)
    {
      // Positions the component by its center: with size 28, setLocation(70,60) puts the corner at
      // (56,46).
      super.setLocation(x-this.size/2,y-this.size/2);
    }
    
    public int GetSize()
    {
      return this.size;
    }
        
    public void TurnOn()
    {
      if(this.enabled) 
      { 
        this.color=this.onColor;
        this.repaint();
      }
    }
  
    public void TurnOff()
    {
      if(this.enabled)
      {
        this.color=this.offColor;
        this.repaint();
      }
    }
      
    public void Enable()
    {
      this.enabled=true;
      this.color=this.offColor;
      this.repaint();
    }      
        
    public void Disable()
    {
      this.enabled=false;
      this.color=Color.gray;
      this.repaint();
    }
          
    protected void paintComponent(Graphics g)
    {
      int innerSize;
      // The inner disk is 6/7 of the diameter: 28 gives 24, inset by (28-24)/2 = 2 pixels.
      float ratio=0.85714287f;
      
      innerSize=(int)(this.size*ratio);
      super.paintComponent(g);
      g.setColor(Color.black);
      g.fillOval(0,0,this.size,this.size);
      g.setColor(this.color);
      g.fillOval((this.size-innerSize)/2,(this.size-innerSize)/2,innerSize,innerSize);
    }
  }
  
  //*****************************************************************************
  // Public members
  //*****************************************************************************
  public void init() 
  {
    // Image names and the address come from applet parameters; images are resolved relative to the
    // code base.
    bgImage=getImage(getCodeBase(),getParameter("BgImage"));
    iconImage=getImage(getCodeBase(),getParameter("DLIcon"));
    
    // Absolute layout: the device info area fills 640x380 at the top. The button, mode panel and
    // LED panel sit below it at y=380 with widths 120, 200 and 320, together 640.
    this.setLayout(null);
    
    this.inetSocketAddr=getRemoteSocketAddress();
    this.addDeviceInfoTextArea();
    this.addStartMonitorButton();
    this.addOpModeInfoPanel();
    this.addLedsPanel();

    // Producer and Consumer share this queue; the command channel uses the stream's host and port.
    imageQueueObj=new ObjQueue(ImageQueueDepth);
    producerObj=new Producer(imageQueueObj,inetSocketAddr);
    consumerObj=new Consumer(imageQueueObj);
    cmdChannelObj=new CommandChannel(inetSocketAddr.getAddress(),inetSocketAddr.getPort(),deviceInfoTextAreaObj);
    
    // Both stream threads start now but wait until the button calls Start, while the command
    // channel starts talking at once.
    this.startMonitorThreads(producerObj,consumerObj);
    this.startCommandReceiver(cmdChannelObj);
  }
  
  public void destroy() 
  {
    // The consumer is stopped first, then the producer, then the queue and UDP socket are
    // released.
    this.consumerObj.Dispose();
    this.producerObj.Dispose();
    this.imageQueueObj.Dispose();
    this.cmdChannelObj.Dispose();
  }
  
  //*****************************************************************************
  // Private members
  //*****************************************************************************
  private void addDeviceInfoTextArea()
  {
    deviceInfoTextAreaObj=new JTextArea();
    deviceInfoTextAreaObj.setBackground(Color.lightGray);
    deviceInfoTextAreaObj.setFont(new Font("default",Font.BOLD,14));
    deviceInfoTextAreaObj.setEditable(false);
    deviceInfoTextAreaObj.setSize(640,380);
    deviceInfoTextAreaObj.setLocation(0,0);
    deviceInfoTextAreaObj.setBorder(new LineBorder(Color.darkGray,1));
    this.add(deviceInfoTextAreaObj);
  }
  
  private void addStartMonitorButton()
  {
    startMonitorButtonObj=new JButton();
    startMonitorButtonObj.setFont(new Font("default",Font.BOLD,18));
    startMonitorButtonObj.setSize(120,100);
    startMonitorButtonObj.setLocation(0,380);
    startMonitorButtonObj.setBorderPainted(true);
		startMonitorButtonObj.setBorder(new LineBorder(Color.darkGray,1));
    this.add(startMonitorButtonObj);
    
    if(monitorStarted) startMonitorButtonObj.setText("Stop Monitor");
    else               startMonitorButtonObj.setText("Start Monitor");
    
    startMonitorButtonObj.addActionListener
      (
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            // The producer starts first, so a connection failure throws before the consumer opens
            // its windows; the label and monitorStarted change only on success.
            if(!monitorStarted)
            {
              try
              {    
                producerObj.Start();
                consumerObj.Start();
                startMonitorButtonObj.setText("Stop Monitor");
                monitorStarted=true;
              }
              catch(Exception exception)
              {
                System.out.println("[AppletImageStreamViewer::actionPerformed] Exception: "+exception);
              }
            }
            else
            {
              // Stopping the producer disconnects the socket, so its thread drops out of any
              // pending read; the consumer then disposes its windows.
              producerObj.Stop();
              consumerObj.Stop();
							startMonitorButtonObj.setText("Start Monitor");
              monitorStarted=false;
            }
          }
        }
      );
  }
  
  private void addOpModeInfoPanel()
  {
    opModeInfoPanelObj=new JPanel();
    opModeInfoPanelObj.setBackground(Color.lightGray);
    opModeInfoPanelObj.setFont(new Font("default",Font.BOLD,14));
    opModeInfoPanelObj.setSize(200,100);
    opModeInfoPanelObj.setLocation(120,380);
		opModeInfoPanelObj.setBorder(new LineBorder(Color.darkGray,1));
		opModeInfoPanelObj.setLayout(null);
    
    opModeTextFieldObj=new JTextField();
    opModeTextFieldObj.setBackground(Color.lightGray);
		opModeTextFieldObj.setForeground(Color.blue);
    opModeTextFieldObj.setFont(new Font("default",Font.BOLD,14));
    opModeTextFieldObj.setEditable(false);
    opModeTextFieldObj.setSize(200,50);
    opModeTextFieldObj.setLocation(0,0);
    opModeTextFieldObj.setHorizontalAlignment(JTextField.CENTER);
		opModeTextFieldObj.setBorder(new LineBorder(Color.darkGray,1));
    opModeInfoPanelObj.add(opModeTextFieldObj);
    
    deviceModeFieldObj=new JTextField();
    deviceModeFieldObj.setBackground(Color.lightGray);
		deviceModeFieldObj.setForeground(Color.blue);
    deviceModeFieldObj.setFont(new Font("default",Font.BOLD,14));
    deviceModeFieldObj.setEditable(false);
    deviceModeFieldObj.setSize(200,50);
    deviceModeFieldObj.setLocation(0,50);
    deviceModeFieldObj.setHorizontalAlignment(JTextField.CENTER);
		deviceModeFieldObj.setBorder(new LineBorder(Color.darkGray,1));
    opModeInfoPanelObj.add(deviceModeFieldObj);

    this.add(opModeInfoPanelObj);
  }
  
  private void addLedsPanel()
  {
    ledsPanelObj=new JPanel();
    ledsPanelObj.setBackground(Color.lightGray);
    ledsPanelObj.setSize(320,100);
    ledsPanelObj.setLocation(320,380);
		ledsPanelObj.setBorder(new LineBorder(Color.darkGray,1));
		ledsPanelObj.setLayout(null);
    
    // Each LED is centered at the given point inside the panel.
    this.monitorLedObj=this.addLed(ledsPanelObj,"Monitor",70,60);
		this.phaseLedObj  =this.addLed(ledsPanelObj,"Phase",  160,60);
		this.triggerLedObj=this.addLed(ledsPanelObj,"Trigger",250,60);
    
    this.add(ledsPanelObj);
  }
  
  private Led addLed(JComponent parentComponent,String description,int x, int y)
  {
    JTextField txtField=new JTextField(description);
    txtField.setBackground(Color.lightGray);
		txtField.setForeground(Color.black);
    txtField.setFont(new Font("default",Font.BOLD,14));
    txtField.setEditable(false);
    txtField.setSize(60,25);
    // The 60x25 label is centered horizontally on x, its top 45 pixels above the LED center.
    txtField.setLocation(x-30,y-45);
    txtField.setHorizontalAlignment(JTextField.CENTER);
		txtField.setBorder(new LineBorder(Color.lightGray,1));
    parentComponent.add(txtField);
    
    Led led=new Led(true);
    led.setLocation(x,y);
    parentComponent.add(led);
    
    return led;
  }
  
  private InetSocketAddress getRemoteSocketAddress()
  {
    try
    {
      String hostStr=getParameter("IpAddress");
      // An empty IpAddress parameter falls back to the host the applet was loaded from. PortNumber
      // is required either way, and any failure returns null.
      if(hostStr.equals("")) inetSocketAddr=new InetSocketAddress(InetAddress.getByName(getCodeBase().getHost()),Integer.parseInt(getParameter("PortNumber")));
			else                   inetSocketAddr=new InetSocketAddress(InetAddress.getByName(hostStr                   ),Integer.parseInt(getParameter("PortNumber")));
      return inetSocketAddr;
    }
    catch(Exception e)
    {
      System.out.println("[AppletImageStreamViewer] Exception: "+e);
      return null;
    }
  }
  
  /**
   * The threads are not kept, and their run loops never return.
   */
  private void startMonitorThreads(Producer producer, Consumer consumer)
  {
    Thread producerThread;
    Thread consumerThread;
    
    producerThread=new Thread(producer);
    consumerThread=new Thread(consumer);
    
    producerThread.start();
    consumerThread.start();
  }
  
  private void startCommandReceiver(CommandChannel commandChannel)
  {
    Thread commandChannelThread;
    
    commandChannelThread=new Thread(commandChannel);
    commandChannelThread.start();
  }
}
