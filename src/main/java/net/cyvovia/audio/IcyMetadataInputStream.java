package net.cyvovia.audio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
  *  Takes care of the connection to the stream, and can spit out the metadata that
  * the server sends down.
  * 
  */
public class IcyMetadataInputStream {

  private URL url;
  private HttpURLConnection urlConn;
  
  private InputStream workingStream;
  private Socket rawSocket;

  /**
   * Callbacks run on whatever thread calls getData, outside the lock on this.
   */
  private Set<IcyMetadataCallback> callbacks = new HashSet<IcyMetadataCallback>();

  /**
   * Guarded by the lock on this. It is replaced whole on each new metadata block and read by
   * getLatestMetadata.
   */
  private ByteArrayOutputStream lastMetadata = null;
  
  // Bunch of variables to handle the metadata and byte streams coming 
  //  off the server
  private int metadataFrequency = -1;
  private int byteRate = 32; // default to some "sane" value
  private String contentType = null;
  
  /**
   * Holds the full icy-metaint interval, so metadataFrequency can return to it after the first,
   * shortened read.
   */
  private int bytesTilNextMetadata = -1;
  private int metaLength=0;
  private int totalRead=0;
  private int metaBytesRead=0;
  private int frameOffset=0;
  /**
   * Count of audio bytes held at the front of byteBuffer; frameOffset walks from 0 toward it.
   */
  private int bufferedCount=0;
  private int bytesRead = 0;
  private int xRead = 0;
  private byte[] byteBuffer=null;
  private byte[] headBuffer=null;
  
  private boolean metadataFilled = false;
  private boolean metadataUpdated = false;
  private boolean firstTime = false;
  
  private boolean Synced = false;
 
  private static String LOG_TAG = "IcyMetadataInputStream";

  
  public IcyMetadataInputStream(URL aUrl) throws IOException {
    url = aUrl;
    // Both buffers are fixed at 164000 bytes. getData refuses any interval that would not fit
    // after the bytes already buffered.
    byteBuffer = new byte[164000];
    headBuffer = new byte[164000];
    // A failed setup closes the socket before rethrowing, so a caller that gets an exception has
    // nothing left to close. RuntimeException covers a NumberFormatException from a non-numeric
    // icy-br or icy-metaint value.
    try {
      setupConnection();
    } catch (IOException | RuntimeException e) {
      close();
      throw e;
    }
  }

  /**
    * Actually sets up the connection, handles the headers
    * <p/>
    * If there is # of icy-metaint sent by the server, then it caps
    * the max read to the # given.
    * <p/>
    * This is to keep the "metadata" out of the actual AAC/MP3 stream data
    */
  private void setupConnection() throws IOException {
    
     String rawHost = url.getHost(); 
     
    int rawPort = url.getPort();
    
    // URL.getPort gives -1 when the URL names no port.
    if(rawPort < 1)
      rawPort = 80;

    String rawPath = url.getFile();
    
    // An empty path still needs / in the request line.
    if(rawPath.length() == 0)
      rawPath = "/";
        
    SocketAddress sockaddr = new InetSocketAddress(rawHost, rawPort);

    rawSocket = new Socket();
     
    rawSocket.setKeepAlive(true);
     
    Log.i( LOG_TAG, "Socket Recv: b:" + rawSocket.getReceiveBufferSize());
    // Set before connect: on TCP, a receive buffer above 64 KB only gets a large window if it is
    // asked for before the connection opens.
    rawSocket.setReceiveBufferSize(128 * 1024);
    Log.i( LOG_TAG, "Socket Recv: a:" + rawSocket.getReceiveBufferSize());

    // Gives up after 5000 ms rather than blocking on an unreachable host.
    rawSocket.connect(sockaddr, 5000);

    Log.i(LOG_TAG, "After Connect");
    
    if(rawSocket.isConnected()) {
    	// Plain HTTP/1.0 over the raw socket lets the reply be read byte by byte. Icy-Metadata:1
    	// asks the server to interleave metadata blocks into the audio.
    	OutputStream requestStream = rawSocket.getOutputStream();
    	workingStream = rawSocket.getInputStream();

        // Empty line at end needed so the server knows your done sending the request
        requestStream.write(("GET " + rawPath + " HTTP/1.0\r\nUser-Agent:CyvoVia-MobileApp/1.0-ADroid(MPEG Compatible)\r\nIcy-Metadata:1\r\n\r\n").getBytes());
        requestStream.flush();
    	
    	int bytesRead = 0;
    	int xRead = 0;
    	
    	// Blocks until exactly 1024 bytes have arrived. The headers must fit in this block, and a
    	// reply shorter than 1024 bytes ends in EOFException.
    	while (bytesRead < 1024) {
    		xRead=workingStream.read(headBuffer, bytesRead, 1024-bytesRead);
    		if( xRead == -1 ){
        		throw new EOFException();
        	}
    		bytesRead+=xRead;
    	}
    	
        int iOffset=0;
        int iEnd=3;
        int iTotal=0;
        
        String headerName="";
        
        // Now we grab our stream loop until we know we hit the data
        while(iEnd > 2) {
            // Each line taken keeps its trailing \r and, after the first line, the \n left from
            // the line before. So the blank line that ends the headers comes out as \n\r, with
            // length 2.
            iEnd = 0;
            for(int iScan=iOffset;iScan<1024;iScan++) {
        	if(headBuffer[iScan] == '\r' && headBuffer[iScan+1] == '\n') {
                  String headerLine = new String(headBuffer,iOffset,iScan-iOffset+1);        	   
        	  iEnd=headerLine.length();
        	  iTotal+=iEnd;
                  // Splits on every colon, so only the text between the first and second colon is
                  // kept as the value.
                  String[] nameAndValue = headerLine.split(":");
                  headerName = nameAndValue[0].trim().toLowerCase();
                  // This is a substring match on the lowercased name, so any header name
                  // containing these words is taken.
                  if(headerName.indexOf("icy-br") != -1) {
                    byteRate = Integer.parseInt(nameAndValue[1].trim());
                  }
                  if(headerName.indexOf("content-type") != -1) {
                    contentType = nameAndValue[1].trim();
                  }
                  if(headerName.indexOf("icy-metaint") != -1) {
                    metadataFrequency = Integer.parseInt(nameAndValue[1].trim());
                    bytesTilNextMetadata = metadataFrequency; 
                  }
        	  iOffset=iScan+1;
        	  // Bytes past the header end are audio. They move to the front of byteBuffer, and the
        	  // first interval shrinks by bufferedCount so the first getData reads only the rest
        	  // of it. With no icy-metaint header, metadataFrequency ends up negative here and
        	  // getData throws.
        	  if(iEnd==2) {
        	    int copied=0;
        	    for(int iCopy=iOffset;iCopy<1024;iCopy++) {
        	      byteBuffer[copied++]=headBuffer[iCopy];
        	    }
        	    bufferedCount=copied-1;
        	    metadataFrequency-=bufferedCount;
        	  }
        	  break;
        	}
            }
            // No CRLF between iOffset and 1024 means the headers did not fit in the first block.
            if(iEnd == 0) {
              throw new IOException("Stream headers longer than 1024 bytes");
            }
         }

    }
    
    if (contentType == null) {
      contentType = "audio/aacp";
    }
  }
  
  /***
   *  @returns The "bit rate" of the stream ( maybe even character rate )
   */
  public int getByteRate() {
    return byteRate;
  }
  
  /***
    *  The server should return the content type, so we'll trust 
    * them.
    * <p/>
    * If its missing from the header, we'll default to "audio/aacp"
    * and hope we are right.
    * <p/>
    * @returns a String in the format of: audio/aacp
    */
  public String getContentType() {
    return contentType;
  }
  
  /**
    * This is the callback that will get hit whenever we see a 
    * new metadata block come in.
    *<br/><br/>
    * You should always call removeCallback when you kill
    * off whatever you are doing
    *<br/><br/>
    *@param addMe The callback you want added
    */
  public void addCallback(IcyMetadataCallback addMe) {
    callbacks.add(addMe);
  }

  /**
    *  Unregisters you from getting updated
    *<br/><br/>
    *@param removeMe The callback you want removed
    */
  public void removeCallback(IcyMetadataCallback removeMe) {
    callbacks.remove(removeMe);
  }

  /**
   * The lock is held only to copy the text; parsing and all callbacks run unlocked.
   */
  private void fireMetadataUpdated() {
    String metadata = null;
    int mtype=-1;
    
    synchronized(this) {
      if( lastMetadata == null ) {
        return;
      }
      // Drops the first 13 characters of the block; a block shorter than that throws
      // StringIndexOutOfBoundsException.
      metadata=lastMetadata.toString().substring(13);
    }
    
    // Tilde fields are tried first, and " - " only when the text has no tilde (a trailing tilde
    // alone also counts as none). mtype records which split won, because the two layouts swap the
    // album and type slots. Slot 2 is never read.
    String[] listItems=metadata.split("~");
    mtype=126;
    if(listItems.length == 1) {
      listItems=metadata.split("\\s+-\\s+");
      mtype=45;
    }

    String track_title = "";
    String track_artist = "";
    String track_album = "";
    String track_type = "";

    if (listItems.length > 0) {
      track_album = "";
      if(listItems.length > 0) {
        track_artist = listItems[0];
      }
      if(listItems.length > 1) {
        track_title = listItems[1];
      }
      if(mtype==126) {        
        if(listItems.length > 3) {
          track_album = listItems[3];
        }
        if(listItems.length > 4) {
          track_type = listItems[4];
        }
      }
      else {
        if(listItems.length > 3) {
          track_type = listItems[3];
        }
        if(listItems.length > 4) {          
          track_album = listItems[4];
        }        
      }
    }


    // Break markers in artist or type, or text starting with a quote, send commercialBreakStart
    // instead of metadataUpdated.
    if (track_artist.equals("*** Commercial Break ***") || track_artist.equals("TARGETSPOT") || track_artist.equals("BREAK") || track_type.equals("TARGETSPOT") || track_type.equals("BREAK") ) {
       for(Iterator<IcyMetadataCallback> iter=callbacks.iterator();iter.hasNext();) {
          IcyMetadataCallback callback=iter.next();
          callback.commercialBreakStart();
       }
    } else {
       if (metadata.startsWith("'")) {
          //not 'song' metadata, treated as a break
          for(Iterator<IcyMetadataCallback> iter=callbacks.iterator();iter.hasNext();) {
                IcyMetadataCallback callback=iter.next();
                callback.commercialBreakStart();
          }
       } else {
          for(Iterator<IcyMetadataCallback> iter=callbacks.iterator();iter.hasNext();) {
            IcyMetadataCallback callback=iter.next();
            callback.metadataUpdated(url, track_title, track_album, track_artist, track_type);
          }
       }
    }
  }
  
  /** 
    *  If your in a hurry ( or just want the metadata )
    *  then this is the function for you.
    *<br/><br/>
    * @returns The latest metadata seen or null if there is none
    */
  public String getLatestMetadata() {
    // Returns the whole block, including the leading 13 characters that callbacks never see.
    synchronized (this) {
      return lastMetadata == null ? null : lastMetadata.toString();
    }    
  }

  /**
    *  Right, well you've finished your broadcast,
    * better make sure it all goes away!
    * <p/>
    * If there are any exceptions, they are probably okay to ignore safely.
    *
    *@throws IOException
    */
  public void close() throws IOException {
    // If one close throws, the later ones are not reached.
    if (lastMetadata != null) {
      lastMetadata.close();
    }
    if(workingStream != null) {
      workingStream.close();
    }
    if(rawSocket != null) {
      rawSocket.close();
    }
  }
  
  /**
    * The back bone of the class, gets called with a buffer
    * to put the data into.  It returns the number of bytes read
    *
    *<br/><br/>
    * @returns The number of bytes actually read ( might be 0 )
    *@throws EOFException When there is no more data to be had
    */
  public int getData(BufferedFrame bufferedFrame) throws IOException {
    // Works in two phases. While metadataFilled is false, it reads the rest of one interval plus
    // the metadata block after it. After that, each call copies one ADTS frame into bufferedFrame,
    // or returns 0 when more data is needed, so callers loop on 0.
    int i,k,skipped=0;
    
    //Metadata update....
    if( ! metadataFilled ) {
      metaBytesRead=0;
      // The read below writes metadataFrequency bytes starting at bufferedCount, so it must fit in
      // byteBuffer.
      if(metadataFrequency < 0 || metadataFrequency > byteBuffer.length - bufferedCount) {
        throw new IOException("Invalid metadata interval: " + metadataFrequency);
      }
      // Reads exactly the rest of the interval, so the next socket byte is the metadata length.
      while(metaBytesRead != metadataFrequency) {
    	int xRead=workingStream.read(byteBuffer,metaBytesRead+bufferedCount,metadataFrequency-metaBytesRead);
        if(xRead == -1) {
          //Shouldn't get EOFException here If we do it should be thrown
          throw new EOFException(); 
        }
        bytesRead+=xRead;
        metaBytesRead+=xRead;
      }

      //Metadata frequency is set as we move thru the stream now
      if(metadataFrequency != bytesTilNextMetadata) {
        metadataFrequency=bytesTilNextMetadata;
      }

      bufferedCount+=metaBytesRead;
      metaBytesRead=0;
      metadataFilled=true;
      // The length byte counts 16-byte units: 3 means 48 bytes, and 255 gives the most, 4080. 0
      // means no new metadata; -1 at end of stream is also skipped.
      int metaBlocks=workingStream.read();
      
      if (metaBlocks > 0) {
    	int metadataLength=metaBlocks*16;

      	synchronized (this) {
        	lastMetadata = new ByteArrayOutputStream(metadataLength);
        	for(int idx=0;idx<metadataLength;idx++) {
          		// A -1 from read() inside the block is written as the byte 0xFF rather than
          		// failing.
          		lastMetadata.write(workingStream.read());
        	}

        	Log.d(LOG_TAG, "Current Metadata: " + lastMetadata.toString());  
      	}
      	fireMetadataUpdated();
      }
    }
    
    if( metadataFilled )  {
      //We have metadata and can grab a frame
      while (frameOffset < bufferedCount) {
        //Sync Word is 0xFFF

        if(byteBuffer[frameOffset+0] == (byte)0xFF && (byteBuffer[frameOffset+1] & 0xF6) == 0xF0) {

          // Above, the 12 sync bits must be set and the layer bits zero; the ID and protection
          // bits are ignored. This is the 13-bit ADTS frame length, header included: the low 2
          // bits of byte 3, all of byte 4, and the top 3 bits of byte 5. Bytes 0x01, 0x20, 0x40
          // give 2048 + 256 + 2 = 2306.
          int size = (byteBuffer[frameOffset+3] & 0xFF) & 3;
          size = size << 11;
          size = size | ((byteBuffer[frameOffset+4] & 0xFF) << 3);
          size = size | ( (byteBuffer[frameOffset+5] & 0xFF) >> 5 & 7);

          //Check for another ADTS header........
          if(size > 0 && frameOffset+size+7 < bufferedCount && byteBuffer[frameOffset+size] == (byte)0xFF && (byteBuffer[size+1+frameOffset] & 0xF6) == 0xF0) {
              // A frame is handed out only when a second sync word sits right after it. The +7
              // keeps that next header inside the buffered bytes.
              bufferedFrame.setSize(size);
              byte[] frame = bufferedFrame.getData();
              for(i=0;i<size;i++) {
                 frame[i]=byteBuffer[frameOffset+i];
              }
              frameOffset+=size;
              if(skipped > 0) {
                Log.i( LOG_TAG, "skipped! :" + skipped);
              }
              return size;
          } else if ( size > 0 && frameOffset+size+7 >= bufferedCount) {
              // The partial frame at the end moves to the front, and metadataFilled is cleared, so
              // the next call appends the next interval after it.
              int diff = bufferedCount-frameOffset;
              for(k=0;k<diff;k++) {
                byteBuffer[k]=byteBuffer[frameOffset+k];
              }
              bufferedCount=diff;
              frameOffset=0;
              metadataFilled=false;
              if(skipped > 0) {
                Log.i( LOG_TAG, "skipped@ :" + skipped);
              }
              return 0;
          }
      	}
      	// Bytes before a sync word, or a sync word whose frame check fails, are stepped over one
      	// at a time.
      	skipped++;
          frameOffset++;
      }
      
      // No usable frame was found in the whole buffer, so it is all dropped and the next call
      // reads a fresh interval.
      if( frameOffset == bufferedCount) {
          Log.i( LOG_TAG, "why are we here? kFrame : " + frameOffset);
          bufferedCount=0;
          frameOffset=0;
          metadataFilled=false;
      }
	}
    if(skipped>0) {
      Log.i( LOG_TAG, "skipped# :" + skipped);
    }
    return 0;
  }

  /**
    * Should we need to support skipping on an upstream connection ( like for an offset )
    * then we might have to implement this
    *<br/><br/>
    *@param byteCount The number of bytes we would like to try and skip
    *@returns The number of bytes we actually skipped
    *@throws IOException If the remote end bails on you
    */
  public long skip(long byteCount) throws IOException {
    // Always reports 0 bytes skipped.
    Log.i( LOG_TAG, "told to skip :" + byteCount);
    
    return 0;
  }
}
