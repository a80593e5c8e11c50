package oracle.context.isearch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Reads the stderr of a process
 *
 */ 
public class StreamReader extends Thread 
{
  protected   InputStream       inputStream;
  protected   ByteArrayOutputStream   byteOutputStream;
  protected   boolean           m_syncLaunch = false;
  protected   static PrintWriter pw = null;
  protected   static FileOutputStream fos = null;

  /**
   * Static: one setTerminateAsap(true) stops every StreamReader in the JVM, and a reader started
   * while it is true exits at once.
   */
  protected static volatile boolean m_terminateAsap = false;

  protected static final String s_debug_output_file = "/tmp/StreamReader.debug.log";   

  /** 
   * Create an object to read from a stream of the process, keep in step
   * with the process
   * 
   * @param threadName the name of our thread
   * @param in the stream to read from
   * @param syncLaunch boolean flag indicating if the crawler launch should be synchronous or not
   */
  public StreamReader( String      threadName, 
                       InputStream in,
                       boolean     syncLaunch )
  {
    // create object to read and create thread
    super(threadName);

    inputStream      = in;
    m_syncLaunch     = syncLaunch;

    byteOutputStream = new ByteArrayOutputStream();

    if ( pw != null )
      pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: initialized ByteArrayOutputStream : " + byteOutputStream );

    if ( pw != null )
      pw.flush();
  }

  public static synchronized void setTerminateAsap(boolean terminateAsap)
  {
    m_terminateAsap = terminateAsap;
  }

  /**
   * Holds this object's monitor for the whole run, so the synchronized toByteArray cannot proceed
   * until run returns.
   */
  public synchronized void run()
  {
    byte buf[] = new byte[1024];
   
    try 
    {
      int     thisBytes, subBytesRead=0;
    
      while ( !m_terminateAsap )
      {      
        if ( pw != null )
          pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: About to call inputStream.read() : ");

        if ( pw != null )
          pw.flush();

        // available() is polled so that the thread does not block in read and notices the
        // terminate flag within about 100 ms.
        thisBytes = inputStream.available();

        if ( pw != null )
          pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: in.available returned bytes = " + thisBytes);

        if ( pw != null )
          pw.flush();

        // In synchronous mode the first empty poll ends the thread, so only what was read up to
        // that poll is captured.
        if ( thisBytes <= 0 )
        {
          // if we are in synchronous mode
          if(m_syncLaunch == true)
          {
            // in is empty.  end of process was reached
            return;
          }

          // wait a little before polling again
          try{
            Thread.sleep(100);
          }
          catch( InterruptedException ignore){
          }
        }
        else
        {
          subBytesRead = inputStream.read(buf, 0, buf.length);
      
          if(pw != null)
            pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: Finished calling inputStream.read() : bytes read == " + subBytesRead);

          if(pw != null)
            pw.flush();
            
          // read returns -1 at end of stream; nothing is written for it.
          if(subBytesRead < 0) // EOF
            break;
        
          if ( pw != null )
            pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: about to write to ByteArrayOutputStream");

          if ( pw != null )
            pw.flush();

          byteOutputStream.write(buf, 0, subBytesRead);

          if ( pw != null )
            pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: wrote to ByteArrayOutputStream : " + new String(buf, 0, subBytesRead));

          if ( pw != null )
            pw.flush();
        }
      
        if ( pw != null )
          pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: run() exited while loop : ");

        if ( pw != null )
          pw.flush();
      }
    }
    catch (IOException e) 
    {
      if ( pw != null )
        pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: Exec: " + e);

      if ( pw != null )
        pw.flush();
      
      System.out.println("Exec: " + e);
    }
    finally
    {
      try
      {
        // pw and fos are static, so the first reader to finish closes the trace for all readers.
        if ( pw != null )
        {
          pw.close();
          pw = null;
        }

        if ( fos != null )
        {
          fos.close();
          fos = null;
        }
      }
      catch ( IOException e )
      {
      }
    }
  }

  public synchronized byte[] toByteArray()
  {
    // make certain the thread has completed execution and then return it
    try
    {
      if ( pw != null )
        pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: Before calling join()");

      if ( pw != null )
        pw.flush();

      // join waits for run to return; an interrupt yields an empty array instead of partial data,
      // and the thread's interrupt status is set again for the caller.
      join();

      if ( pw != null )
        pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: After calling join()");

      if ( pw != null )
        pw.flush();

    }
    catch ( InterruptedException e) 
    {
      Thread.currentThread().interrupt();
      return new byte[0];
    }
    return byteOutputStream.toByteArray();
  }

  public ByteArrayInputStream getByteArrayInputStreamAfterJoin()
  {
    // make certain the thread has completed execution and then return it
    ByteArrayInputStream stream = new ByteArrayInputStream(this.toByteArray());
    
    if ( pw != null )
      pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: outputStream = " + byteOutputStream);
    
    if ( pw != null )
      pw.flush();
    
    return stream;
  }

  public ByteArrayInputStream getByteArrayInputStreamBeforeJoin()
  {
    if ( pw != null )
      pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: about to call byteOutputStream.toByteArray()");

    if ( pw != null )
      pw.flush();
    
    // Copies what has been read so far without waiting for the thread.
    // ByteArrayOutputStream.toByteArray is itself synchronized, so the copy never holds a
    // half-written chunk.
    ByteArrayInputStream stream = new ByteArrayInputStream(byteOutputStream.toByteArray());

    if ( pw != null )
      pw.println("Time(seconds)="+System.currentTimeMillis()/1000L + "StreamReader: after calling byteOutputStream.toByteArray()" +
                                 ", stream=\n"+stream);

    if ( pw != null )
      pw.flush();

    return stream;
  }

}
