//******************************************************************************
// ReaderStandIn: a stand-in for the network code reader that the Image Stream
// Viewer watches. It is not the device: it speaks only the part of the reader's
// protocol that AppletImageStreamViewer reads, on loopback, serving one picture
// file and a list of codes.
//
//   java stubs/ReaderStandIn.java PORT IMAGE [CODES] [SCALING] [MODES]
//
// PORT     TCP port of the image stream and UDP port of the command channel
// IMAGE    picture file that ImageIO reads, sent as 8-bit grey
// CODES    text file, one code a line: SYMBOLOGY;TEXT;cx,cy;x1,y1;x2,y2;x3,y3;x4,y4
//          in the reader's full-size pixels; '-' or absent: frames carry no code list
// SCALING  byte sent after the picture (default 1)
// MODES    op,trigger,device: the three bytes of the modes message (default 2,1,0)
//******************************************************************************
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

public class ReaderStandIn
{
  private static final byte[] SyncToken={(byte)0xAB,(byte)0xCD,0x12,0x34,(byte)0xCA,(byte)0xFE,(byte)0xBA,(byte)0xBE};
  private static final int FramePeriodMs=500;
  private static final int DeviceInfoCmd=0;
  private static final int ModesCmd=1;
  private static final int PhaseOnCmd=2;
  private static final int PhaseOffCmd=3;
  private static final int TriggerCmd=4;

  public static void main(String[] args) throws Exception
  {
    int port=Integer.parseInt(args[0]);
    BufferedImage picture=ImageIO.read(new File(args[1]));
    List<String[]> codes=((args.length>2)&&!args[2].equals("-"))?readCodes(args[2]):null;
    int scaling=(args.length>3)?Integer.parseInt(args[3]):1;
    String[] modes=((args.length>4)?args[4]:"2,1,0").split(",");

    byte[] frame=buildFrame(picture,scaling,codes);
    String deviceInfo="Code reader stand-in on port "+port+"\n"
                     +"Picture: "+args[1]+" ("+picture.getWidth()+"x"+picture.getHeight()+")\n"
                     +"Scaling: "+scaling+"\n"
                     +"Codes: "+((codes==null)?"no code list":Integer.toString(codes.size()));
    byte[] deviceInfoMessage=message(DeviceInfoCmd,deviceInfo.getBytes(StandardCharsets.US_ASCII));
    byte[] modesMessage=message(ModesCmd,new byte[]{Byte.parseByte(modes[0]),Byte.parseByte(modes[1]),Byte.parseByte(modes[2])});

    InetAddress loopback=InetAddress.getLoopbackAddress();
    DatagramSocket commandSocket=new DatagramSocket(port,loopback);
    ServerSocket imageServer=new ServerSocket(port,1,loopback);
    AtomicReference<SocketAddress> viewer=new AtomicReference<SocketAddress>();
    System.out.println("[ReaderStandIn::main] "+deviceInfo.replace('\n',','));

    Thread commandThread=new Thread(() -> answerCommands(commandSocket,viewer,deviceInfoMessage,modesMessage));
    commandThread.setDaemon(true);
    commandThread.start();
    while(true) serveImageStream(imageServer.accept(),frame,commandSocket,viewer);
  }

  //****************************************************************************
  // Command channel: every packet a viewer sends ("Start\0") is answered with
  // the device info and the modes; its address gets the phase and trigger events
  //****************************************************************************
  private static void answerCommands(DatagramSocket commandSocket,AtomicReference<SocketAddress> viewer,byte[] deviceInfoMessage,byte[] modesMessage)
  {
    DatagramPacket packet=new DatagramPacket(new byte[64],64);
    try
    {
      while(true)
      {
        commandSocket.receive(packet);
        System.out.println("[ReaderStandIn::answerCommands] Viewer at "+packet.getSocketAddress());
        viewer.set(packet.getSocketAddress());
        commandSocket.send(new DatagramPacket(deviceInfoMessage,deviceInfoMessage.length,packet.getSocketAddress()));
        commandSocket.send(new DatagramPacket(modesMessage,modesMessage.length,packet.getSocketAddress()));
      }
    }
    catch(Exception e)
    {
      System.out.println("[ReaderStandIn::answerCommands] Exception: "+e);
    }
  }

  //****************************************************************************
  // Image stream: one frame every FramePeriodMs between phase on and phase off,
  // until the viewer closes the connection
  //****************************************************************************
  private static void serveImageStream(Socket socket,byte[] frame,DatagramSocket commandSocket,AtomicReference<SocketAddress> viewer)
  {
    System.out.println("[ReaderStandIn::serveImageStream] Viewer connected: "+socket.getRemoteSocketAddress());
    try(Socket connection=socket)
    {
      OutputStream outputStream=connection.getOutputStream();
      while(true)
      {
        sendEvent(commandSocket,viewer.get(),PhaseOnCmd);
        sendEvent(commandSocket,viewer.get(),TriggerCmd);
        try
        {
          outputStream.write(frame);
          outputStream.flush();
        }
        finally
        {
          sendEvent(commandSocket,viewer.get(),PhaseOffCmd);
        }
        Thread.sleep(FramePeriodMs);
      }
    }
    catch(Exception e)
    {
      System.out.println("[ReaderStandIn::serveImageStream] Image stream closed: "+e);
    }
  }

  private static void sendEvent(DatagramSocket commandSocket,SocketAddress viewerAddress,int command) throws Exception
  {
    if(viewerAddress!=null) commandSocket.send(new DatagramPacket(message(command,new byte[0]),3,viewerAddress));
  }

  private static byte[] message(int command,byte[] payload)
  {
    byte[] message=new byte[3+payload.length];
    message[0]=(byte)command;
    System.arraycopy(payload,0,message,3,payload.length);
    return message;
  }

  //****************************************************************************
  // Frame: sync token, 20-byte header, grey picture, scaling, code list
  //****************************************************************************
  private static byte[] buildFrame(BufferedImage picture,int scaling,List<String[]> codes) throws Exception
  {
    int width=picture.getWidth();
    int height=picture.getHeight();
    byte[] grey=new byte[width*height];
    for(int y=0;y<height;y++)
      for(int x=0;x<width;x++)
      {
        // a grey file keeps its own values; colours are turned into their luminance
        int rgb=picture.getRGB(x,y);
        if(picture.getType()==BufferedImage.TYPE_BYTE_GRAY) grey[y*width+x]=(byte)picture.getRaster().getSample(x,y,0);
        else                                                grey[y*width+x]=(byte)((((rgb>>16)&0xff)*299+((rgb>>8)&0xff)*587+(rgb&0xff)*114)/1000);
      }

    ByteArrayOutputStream codeList=new ByteArrayOutputStream();
    if(codes!=null)
    {
      DataOutputStream codeOutput=new DataOutputStream(codeList);
      codeOutput.writeShort(codes.size());
      for(String[] code:codes)
      {
        for(int point=2;point<7;point++)
        {
          String[] xy=code[point].split(",");
          codeOutput.writeShort(Integer.parseInt(xy[0].trim()));
          codeOutput.writeShort(Integer.parseInt(xy[1].trim()));
        }
        byte[] symbology=code[0].getBytes(StandardCharsets.US_ASCII);
        byte[] text=code[1].getBytes(StandardCharsets.US_ASCII);
        codeOutput.writeByte(symbology.length);
        codeOutput.writeByte(text.length);
        codeOutput.writeByte(0);
        codeOutput.write(symbology);
        codeOutput.writeByte(0);
        codeOutput.write(text);
        codeOutput.writeByte(0);
      }
    }

    ByteArrayOutputStream frame=new ByteArrayOutputStream();
    DataOutputStream frameOutput=new DataOutputStream(frame);
    frameOutput.write(SyncToken);
    frameOutput.writeInt(0);
    // packetSize: the viewer takes width x height + 8 off it and reads a code
    // list only when 2 bytes or more are left
    frameOutput.writeInt(8+grey.length+1+codeList.size());
    frameOutput.writeShort(width);
    frameOutput.writeShort(height);
    frameOutput.write(new byte[8]);
    frameOutput.write(grey);
    frameOutput.writeByte(scaling);
    codeList.writeTo(frameOutput);
    return frame.toByteArray();
  }

  private static List<String[]> readCodes(String fileName) throws Exception
  {
    List<String[]> codes=new ArrayList<String[]>();
    for(String line:Files.readAllLines(new File(fileName).toPath(),StandardCharsets.US_ASCII))
    {
      if(!line.trim().isEmpty()) codes.add(line.split(";"));
    }
    return codes;
  }
}
