package oracle.context.isearch;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/***
 * This class is the driver/API to launch crawler and indexer processes
 */
public class LaunchProcess
{
  public static final boolean LAUNCHPROCESS_DEBUG = false;

  /**
   * Turns on the timing trace in getStreamContentsTimeSensitive; lines are written only while pw2
   * is also open.
   */
  public static boolean       DEBUG_TIMING        = false;

  /**
   * Seconds that launch waits for the end token on stderr. The asynchronous path of
   * launchRemoteCrawler passes its own 90 seconds instead.
   */
  public static final int     REMOTE_CRAWLER_LAUNCH_TIMEOUT    = 60;

  /**
   * Length of the end token that a launched process writes on stderr: the byte values 0, 1, ...,
   * 99 in that order.
   */
  public static final int     CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH    = 100;
  
  /**
   * Launch a remote crawler by activation.
   * 
   * @param rmidhost The RMI host to launch the crawler
   * @param javapath The path to a JVM
   * @param config The configuration file for launching the crawler 
   * @return If the launch fails, a String containing all error messages from the attempt; else null
   */
  public static String launchRemoteCrawler( String rmidhost,
                                            String javapath,
                                            String jvmArgs,
                                            String config,
                                            String policyFile,
                                            int    errorMsgReportType,
                                            String initialHeapSizeMB,
                                            String maxHeapSizeMB,
                                            String remoteCrawlerJarLocation,
                                            String undhostLibsDir,
                                            int    synchronousLaunch )
  {
    // security policy for the activation client
    String policyFileArg = "-Djava.security.policy="+policyFile;

    // Runtime.exec(String) splits the command on whitespace, so javapath, policyFile and every
    // value below must contain no spaces. jvmArgs is the one value meant to expand into several
    // arguments.
    String rawLaunchString = javapath + " " +
                             policyFileArg + " " +
                             "oracle.context.isearch.activation.ActivationClient";                 

    String rmidhostArg = "-rmid_host " + rmidhost;
    String initialHeapSizeArg = "-init_heap_size " + initialHeapSizeMB;
    String maxHeapSizeArg = "-max_heap_size " + maxHeapSizeMB;
    String remoteCrawlerJarLocationArg = "-remote_classpath " + remoteCrawlerJarLocation;
    String undhostLibsDirArg = "-agent_path " + undhostLibsDir;
    String synchronousLaunchArg = null;

    // place the synchronous_launch after all arguments but before jvmArgs
    boolean synchronousLaunchBool = false;

    // Only the value 1 selects a synchronous launch; every other value, including 0 and negatives,
    // is asynchronous.
    if ( synchronousLaunch == 1 )
    {
      synchronousLaunchBool = true;
    }

    synchronousLaunchArg = "-synchronous_launch " + synchronousLaunchBool;

    // note we lock to avoid multi-threading/re-entrant problem, this is thread safe
    synchronized ( LaunchProcess.class )
    {
      // note the last part of 'launchString' is the passed in 'jvmArgs', which is space delimited
      String launchString = rawLaunchString + " " +
                            rmidhostArg + " " +
                            initialHeapSizeArg + " " +
                            maxHeapSizeArg + " " +
                            remoteCrawlerJarLocationArg + " " +
                            undhostLibsDirArg + " " +
                            synchronousLaunchArg + " " +
                            jvmArgs;            

      Process pr = null;

      try
      {
        pr = Runtime.getRuntime().exec(launchString);

        // init ourselves with data to read and write
        OutputStream               out = pr.getOutputStream();
        StringBuffer reportedContextStr = new StringBuffer(); 

        // pass the launch configuration through stdin
        PrintWriter myPrintWriter = new PrintWriter(out, true);

        String configDelimiter = "\n";
        // The config reaches the child on stdin as one newline-terminated line. Closing the writer
        // below closes the stream and gives the child EOF, so it comes before any read of stderr.
        myPrintWriter.print(config + configDelimiter);

        // close the PrintWriter stream and cause remote client process to receive EOF
        myPrintWriter.close();

        // now that we've written the config, this will read information back from the client

        boolean crawlerLaunchFailure = false;
        boolean foundEndOfContent = false;

        // Synchronous: wait for the child to exit, then scan all of stderr. Asynchronous: rescan
        // stderr once a second for up to 90 seconds while the child keeps running.
        if ( synchronousLaunch == 1)
        {
          // read the error stream once the process has ended
          foundEndOfContent = getStreamContentsAfterProcessEnds( reportedContextStr,
                                                                 pr );
        }
        else
        {
          // read the error stream until the time limit expires 
          foundEndOfContent = getStreamContentsTimeSensitive( 90,
                                                              pr.getErrorStream(),
                                                              reportedContextStr );
        }

        // Both read helpers return true only when all 100 token bytes were seen in a row.
        crawlerLaunchFailure = !foundEndOfContent;

        // Note -- if "crawlerLaunchFailure == true", then the end token was not found

        // truncate the buffer
        int truncate_size = Math.min(reportedContextStr.length(),4000);
        
        if ( !crawlerLaunchFailure )
        {
          // success
          return null;
        }
        else
        {
          // A failure that produced no stderr text returns an empty string, not the success value.
          if( reportedContextStr.length() == 0 )
          {
            return "";
          }
          else
          {
            // Error text is capped at 4000 characters; e.g. 5200 characters of stderr yield the
            // first 4000.
            return reportedContextStr.substring(0,truncate_size);
          }
        }
      }
      catch (Exception e)
      {
        // Any exception, including one from exec or the read helpers, becomes the bundle message
        // for errorMsgReportType followed by the stack trace.
        return handleExceptionCommonMethod( e,
                                            errorMsgReportType );
      }
    }
  }

  /**
   * Launches a subprocess
   *
   * Synchronization : Synchronizes on the class, as the other launches and the bundle
   *                   swap in getMessage do, since accessing the bundle is not threadsafe.
   *
   */
  public static String launch( String eval_str,
                               String javaoptions,
                               String config,
                               int    errorMsgReportType )
  {
    // note we lock to avoid multi-threading/re-entrant problem, this is thread safe
    synchronized ( LaunchProcess.class )
    {
      Process pr = null;

      try
      {
        // 1. fork/create our process
        pr = Runtime.getRuntime().exec(eval_str + " " + javaoptions);

        // 2. init ourselves with data to read and write
        OutputStream               out = pr.getOutputStream();
        StringBuffer reportedContextStr = new StringBuffer(); 
        
        // The config is passed with the -@END marker appended; the wait below is
        // REMOTE_CRAWLER_LAUNCH_TIMEOUT, 60 seconds.
        GenerateConfig.writeConfig( out, config + " -@END" );

        // read the error stream until the time limit expires 
        boolean foundEndOfContent = getStreamContentsTimeSensitive( REMOTE_CRAWLER_LAUNCH_TIMEOUT, 
                                                                    pr.getErrorStream(),
                                                                    reportedContextStr );

        // truncate the buffer
        int truncate_size = Math.min(reportedContextStr.length(),4000);
 
        if ( foundEndOfContent )
        {
          // success
          return null;
        }
        else if ( reportedContextStr.length() == 0 )
        {
          // a failure with no stderr text at all
          return "";
        }
        else
        {
          // failure detected
          return reportedContextStr.substring(0,truncate_size);
        }
      }
      catch (Exception e)
      {
        return handleExceptionCommonMethod( e,
                                            errorMsgReportType );
      }
    }
  }

  /**
   * Launches a subprocess and reads its error stream once it has ended.
   */
  public static String syncLaunch( String eval_str,
                               String javaoptions,
                               String config,
                               int    errorMsgReportType )
  {
    // note we lock to avoid multi-threading/re-entrant problem, this is thread safe
    synchronized ( LaunchProcess.class )
    {
      Process pr = null;

      try
      {
        // 1. fork/create our process
        pr = Runtime.getRuntime().exec(eval_str + " " + javaoptions);

        // 2. init ourselves with data to read and write
        OutputStream               out = pr.getOutputStream();
        
        GenerateConfig.writeConfig( out, config + " -@END" );

        StringBuffer reportedContextStr = new StringBuffer();
        // read the error stream once the process has ended

        // Blocks until the child exits; this path has no timeout.
        boolean foundEndOfContent = getStreamContentsAfterProcessEnds( reportedContextStr,
                                                                       pr);

        // truncate the buffer
        int truncate_size = Math.min(reportedContextStr.length(),4000);
 
        // As in launch, a failure with empty stderr returns an empty string, not null.
        if ( foundEndOfContent )
        {
          // success
          return null;
        }
        else
        {
          // failure detected
          return reportedContextStr.substring(0,truncate_size);
        }
      }
      catch (Exception e)
      {
        return handleExceptionCommonMethod( e,
                                            errorMsgReportType );
      }
    }
  }


  protected static final String s_debug_output_file = "/tmp/LaunchProcess_launchmethod.debug.log";   
  protected static PrintWriter pw = null;
  protected static FileOutputStream fos = null;
  protected static String l_line_separator = System.getProperty("line.separator");

  /**
   * Collects the child's stderr after it exits and scans it for the end token. Bytes before the
   * token go to errorMsgBuf; the token and anything after it are dropped. Returns true only if the
   * whole token appeared.
   */
  public static boolean getStreamContentsAfterProcessEnds( StringBuffer errorMsgBuf,
                                                           Process theProcess ) throws Exception
  {
    char[]                token = new char[CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH];
    int                 tokenIdx = 0;
    final int           lastIdx = CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH - 1;
    int                 expectedTokenIdx = 0;
    int                 actualTokenIdx = expectedTokenIdx;
    boolean             foundEndOfContent = false;
 
    // true selects synchronous mode: the reader stops at the first poll that finds nothing
    // available.
    StreamReader reader = new StreamReader("stderr", theProcess.getErrorStream(), true );

    // drain the child's stdout, which nothing else reads, so that a full pipe cannot stop the child
    Thread stdoutDrain = new Thread( () -> {
      try { theProcess.getInputStream().transferTo(OutputStream.nullOutputStream()); }
      catch ( IOException ignore ) { } } );
    stdoutDrain.setDaemon(true);
    stdoutDrain.start();
      
    theProcess.waitFor();

    // start the StreamReader as a background thread once the process has ended, so that its first
    // poll finds everything the process wrote
    reader.start();

    // Joins the reader thread, so the snapshot holds everything it read.
    ByteArrayInputStream in = reader.getByteArrayInputStreamAfterJoin();
    int characterReadByte = 0;
    int availableBytes = 0;

    // read the byte array input stream, append to error message buf
    
    if ( in != null )
    {
      // For a ByteArrayInputStream, available() is the whole unread length, so the loop covers the
      // full capture.
      availableBytes = in.available();

      // the end token is the byte sequence 0, 1, ..., lastIdx
      for ( int i = 0; i < availableBytes; i++ )
      {
        characterReadByte = in.read();

        if ( characterReadByte == -1 ) // EOF reached
          break;

        // Each byte becomes a char of the same value, 0 to 255, with no charset decoding. tokenIdx
        // stays below 100 here because the 100th matching byte ends the loop.
        token[tokenIdx]     =  (char)characterReadByte;  // save the character
        tokenIdx++;  // increase the index for our character array

        // On a mismatch the partial token and the mismatching byte go to errorMsgBuf, and matching
        // restarts at 0 with the next byte. E.g. bytes 0, 1, 'x' append those three chars.
        if ( characterReadByte != actualTokenIdx )
        {
          actualTokenIdx = expectedTokenIdx;
          errorMsgBuf.append(new String(token,0,tokenIdx));

          tokenIdx  = 0;
        }
        else if ( characterReadByte == lastIdx )
        {
          // Byte 99 after 0 to 98 in order completes the token.
          foundEndOfContent = true;
          break;
        }
        else
        {
          actualTokenIdx++;
        } 
      } // end-for        

      // close the byte array input stream
      in.close();
    }

    return foundEndOfContent;
  }

  protected static final String s_debug_output_file2 = "/tmp/LaunchProcess_getStreamContentsTimeSensitive.debug.log";   
  protected static final String s_debug_output_file3 = "/tmp/LaunchProcess_getStreamContentsAfterProcessEnds.debug.log";   
  protected static final String s_debug_output_file4 = "/tmp/LaunchProcess_examineByteArrayInputStream.debug.log";   

  protected static FileOutputStream fos2 = null;
  protected static PrintWriter pw2 = null;

  protected static FileOutputStream fos3 = null;
  protected static PrintWriter pw3 = null;  
  
  protected static FileOutputStream fos4 = null;
  protected static PrintWriter pw4 = null;  

  /**
   * Same scan as getStreamContentsAfterProcessEnds over an in-memory snapshot. An IOException
   * counts as not found, and the stream is left open for the caller.
   */
  public static boolean examineByteArrayInputStream( InputStream in, StringBuffer errorMsgBuf )
  {
    char[]                token = new char[CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH];
    int                 tokenIdx = 0;
    final int           lastIdx = CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH - 1;
    int                 expectedTokenIdx = 0;
    int                 actualTokenIdx = expectedTokenIdx;
    boolean             foundEndOfContent = false;
    
    int availableBytes = 0;

    try
    {
      availableBytes = in.available();
    }
    catch( IOException e2 )
    {  
      return false;
    }
  
    int characterReadByte = 0;

    // the end token is the byte sequence 0, 1, ..., lastIdx
    for ( int i = 0; i < availableBytes; i++ )
    {
      try
      {
        characterReadByte = in.read();
      }
      catch( IOException e )
      {
        return false;
      }

      if ( characterReadByte == -1 ) // EOF reached
      {
        break;
      }

      token[tokenIdx]     =  (char)characterReadByte;  // save the character
      tokenIdx++;  // increase the index for our character array

      if ( characterReadByte != actualTokenIdx )
      {
        actualTokenIdx = expectedTokenIdx;
        errorMsgBuf.append(new String(token,0,tokenIdx));

        tokenIdx  = 0;
      }
      else if ( characterReadByte == lastIdx )
      {
        // we found the end of the token, which means success
        foundEndOfContent = true;
        break;
      }
      else
      {
        actualTokenIdx++;
      } 

    } // end-for

    return foundEndOfContent;
  }

  /**
   * Polls the reader's growing capture once a second and rescans it from the start each time, so
   * errorMsgBuf holds only the latest pass. A timeout of -1 means no time limit.
   */
  public static boolean getStreamContentsTimeSensitive( final int crawlerLoopTimeoutSeconds, InputStream in, StringBuffer errorMsgBuf ) throws Exception
  {
    StringBuffer errorMsgBufCopy = new StringBuffer();

    // read from the stream until the end token is found or the time limit expires
    long currentTime = System.currentTimeMillis();
    long start_time = currentTime;
    // int arithmetic: 90 gives 90000 ms; values above about 2147483 seconds overflow before the
    // result widens to long.
    long end_time = start_time + crawlerLoopTimeoutSeconds*1000;

    boolean             foundEndOfContent = false;

    StreamReader reader = new StreamReader("stderr", in, false );
      
    // start the StreamReader as a background thread
    reader.start();

    while ( true )
    {
      if ( DEBUG_TIMING )
      {
        if ( pw2 != null )
          pw2.println("Time(seconds)="+System.currentTimeMillis()/1000L + " -- LaunchProcess: Top of snapshot examiner loop");
      }

      // flush the debug trace output
      if ( DEBUG_TIMING )
      {
        if ( pw2 != null )
        {
          pw2.flush();
        }
      }

      if ( DEBUG_TIMING )
        if ( pw2 != null )
          pw2.println("Time(seconds)="+System.currentTimeMillis()/1000L + " -- LaunchProcess: About to call " + 
                  "getByteArrayInputStreamBeforeJoin");

      // flush the debug trace output
      if ( DEBUG_TIMING )
      {
        if ( pw2 != null )
        {
          pw2.flush();
        }
      }

      ByteArrayInputStream in_ = reader.getByteArrayInputStreamBeforeJoin();

      if ( DEBUG_TIMING )
      {
        if ( pw2 != null )
          pw2.println("Time(seconds)="+System.currentTimeMillis()/1000L + " -- LaunchProcess: After calling "+
                    "ByteArrayInputStream = " + in_);
      }

      // flush the debug trace output
      if ( DEBUG_TIMING )
      {
        if ( pw2 != null )
        {
          pw2.flush();
        }
      }
      

      currentTime = System.currentTimeMillis();
 
      if ( in_ != null )
      {
        // The deadline is checked before scanning. On expiry the newest snapshot is not examined,
        // and errorMsgBuf keeps the previous pass's text.
        if ( crawlerLoopTimeoutSeconds != -1 )
        {
          // only stop if we have a valid timeout
          if ( currentTime > end_time ) 
          {
            // terminate the streamreader
            StreamReader.setTerminateAsap(true);

            // setTerminateAsap is static, so the call above stops every StreamReader in this JVM
            // until it is cleared below.
            Thread.yield(); // sacrifice a time slice

            // we are all done with the while loop
            break;
          }
        }

        if ( DEBUG_TIMING )
          if ( pw2 != null )
            pw2.println("Time(seconds)="+System.currentTimeMillis()/1000L + " -- LaunchProcess: about to examine instream");

        // flush the debug trace output
        if ( DEBUG_TIMING )
        {
          if ( pw2 != null )
          {
            pw2.flush();
          }
        }

        // examine the inputstream, are we there yet !
        errorMsgBufCopy.setLength(0);
        // Both buffers are reset because each pass rescans the whole capture from its first byte.
        errorMsgBuf.setLength(0);

        foundEndOfContent = examineByteArrayInputStream( in_, errorMsgBufCopy );

        // copy value onwards to errorMsgBuf
        errorMsgBuf.append(errorMsgBufCopy.toString());

        // close the byte array input stream
        in_.close();

        if ( foundEndOfContent == true )
        {
          // terminate the streamreader
          StreamReader.setTerminateAsap(true);

          Thread.yield(); // sacrifice a time slice

          // we are all done with the while loop
          break;
        }
        else
        {
          // sleep one second
          try 
          {
            // One-second poll interval; a 90-second limit gives about 90 scans.
            Thread.sleep( 1000 );
          } 
          catch ( InterruptedException ignore){
          }
        }
      }
    }

    // wait for the reader to end, then clear the static flag so that later readers run
    reader.join();
    StreamReader.setTerminateAsap(false);

    return foundEndOfContent;
  }

  /**
   * The bundle key is WKG plus the code, e.g. 1234 gives WKG1234. A missing key makes getString
   * throw MissingResourceException out of this method.
   */
  public static String handleExceptionCommonMethod( Exception e,
                                                    int    errorCode )
  {     
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));

    String msg = s_resBun.getString("WKG" + errorCode );

    return msg + "\r\n" + sw.toString();
  }

  /**
   * Returns the message from the resource bundle given a message code and 5 substitution strings.
   */
  public static String getMessage( int    errorCode,
                                   String s,
                                   String rmidHostList,
                                   String is,
                                   String date,
                                   String jvmArgs )
  {
    // The five strings fill placeholders {0} to {4} in argument order.
    MessageFormat mf = new MessageFormat(s_resBun.getString("WKG" + errorCode ));
    return mf.format(new Object[] { s, rmidHostList, is, date, jvmArgs } );
  }

  // get message of type in different languages
  public static String getMessage( int    errorCode,
                                   String s,
                                   String i,
                                   String is,
                                   String totalHits,
                                   String contextStr,
                                   String language)
  {
    // A non-null language replaces the shared bundle, so every later message from this class, in
    // any thread, uses that locale until another language is passed.
    if ( language != null )
    {
      // note we lock to avoid multi-threading/re-entrant problem, this is thread safe
      synchronized ( LaunchProcess.class )
      {      
        Locale ourLocale = null;
        int indexOfHyphen = language.indexOf("-");

        // The tag is split at the first hyphen: en-US gives language en and country US; fr gives
        // an empty country.
        if ( indexOfHyphen == -1 )
        {
          // there is no Country
          ourLocale = new Locale( language,  "" );
        }
        else
        {
          // there is a Country
          ourLocale = new Locale( language.substring(0,indexOfHyphen),  
                                  language.substring(indexOfHyphen+1) );
        }
        s_resBun = ResourceBundle.getBundle("oracle.context.isearch.IsearchResBun", ourLocale);
      }
    }
    MessageFormat mf = new MessageFormat(s_resBun.getString("WKG" + errorCode ));
    return mf.format(new Object[] { s, i, is, totalHits, contextStr } );
  }

  /**
   * Loaded once for the default locale. getMessage with a language replaces it while holding the
   * class lock that the launch methods hold, so launches run one at a time.
   */
  static ResourceBundle s_resBun = null;

  static
  {
    s_resBun  = ResourceBundle.getBundle("oracle.context.isearch.IsearchResBun");
  }
}
