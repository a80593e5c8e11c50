/*
 * Opens a JDBC connection whose driver and URL come from the "database" resource bundle, and whose
 * user name and password come from a caller-named bundle, then selects the crawler instance for
 * that session user. It also builds URL-encoded mail page links, formats exception text, and
 * deletes directory trees recursively. connect must run before getConnection returns a usable
 * connection, and close is guarded so repeat calls do nothing.
 */
package oracle.context.isearch;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Database access and link helpers for the mail pages.
 */
public class MailTool
{
  /** The underlying JDBC connection */
  private Connection m_jdbc;

  /** If connection is closed, this flag is set */
  private boolean    m_isClosed = false;

  public void connect( String tag )
    throws SQLException,
           ClassNotFoundException,
           IllegalAccessException,
           InstantiationException
  {
    // get connection parameters from properties file
    ResourceBundle rb = ResourceBundle.getBundle("database");
    String classStr = rb.getString("connection.driver");
    String connStr = rb.getString("connection.url");
    // The tag names the bundle that holds the password and is also passed as the database user
    // name to getConnection.
    rb = ResourceBundle.getBundle(tag);
    String pswd = rb.getString("connection.password");

    // initialize driver
    boolean load_driver = true;
    Enumeration<Driver> drivers = DriverManager.getDrivers();

    // Registration is skipped when any registered driver's class name equals the configured one,
    // so repeated connect calls do not register the same driver class twice.
    for ( ; drivers.hasMoreElements(); )
    {
      if (drivers.nextElement().getClass().getName().equals(classStr))
      {
        load_driver = false;
        break;
      }
    }
    if ( load_driver )
    {
      DriverManager.registerDriver((Driver)Class.forName(classStr).newInstance());
    }

    // create database connection
    m_jdbc = DriverManager.getConnection( connStr, tag, pswd );

    // set the crawler instance of the session user
    Statement stmt = m_jdbc.createStatement();
    try
    {
      // The PL/SQL block finds the instance whose schema matches the session user and selects it
      // with WK_ADM.USE_INSTANCE; any error inside the block goes to WK_ERR.RAISE.
      stmt.executeQuery( "DECLARE" +
                         " inst VARCHAR2(1000); " +
                         "BEGIN" +
                         "   SELECT INST_NAME INTO inst" +
                         "   FROM   WK$INST_LIST" +
                         "   WHERE  INST_SCHEMA = SYS_CONTEXT('USERENV','SESSION_USER');" +
                         "   WK_ADM.USE_INSTANCE(inst); " +
                         "EXCEPTION WHEN OTHERS THEN WK_ERR.RAISE; " +
                         "END;" );
    }
    finally
    {
      // The statement is closed even when the query throws, but the open connection in m_jdbc
      // stays set either way.
      stmt.close();
    }
  }
  public void close()
    throws SQLException
  {
    // close connection
    if ( m_isClosed == false &&
         m_jdbc != null )
    {
      m_jdbc.close();
      // Setting the flag makes later close calls, including the one from finalize, skip the JDBC
      // close.
      m_isClosed = true;
    }
  }
  protected void finalize()
  {
    try { close(); }
    catch ( SQLException e ) { }
  }

  public Connection getConnection()
  {
    return m_jdbc;
  }

  public static String createLink( String user, int ml_id, int msg_id )
  {
    // The user is URL-encoded; e.g. user a, 3, 7 gives mail.jsp?user=a&mlid=3&msgid=7.
    return "mail.jsp?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) +
           "&mlid=" + ml_id + "&msgid=" + msg_id;
  }

  /**
   * Same pattern as the mail link, plus the attachment id; for example a, 3, 7, 9 gives
   * mailattach.jsp?user=a&mlid=3&msgid=7&attach=9.
   */
  public static String createLink( String user, int ml_id, int msg_id,
                                   int msga_pid )
  {
    return "mailattach.jsp?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) +
           "&mlid=" + ml_id + "&msgid=" + msg_id +
           "&attach=" + msga_pid;
  }     

  public static String getStackTrace( Exception e )
  {
    if ( e == null )
    {
      return "null";
    }
    else
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);

      e.printStackTrace(pw);
      pw.flush();
      return sw.toString();
    }
  }  

  public static String formatException( Exception e )
  {      
    if ( e == null )
    {
      return "null";
    }
    else
    {
      String msg = e.toString();
      // Everything up to and including the first "<pre>" is dropped, so a toString of "E: x<pre>y"
      // yields "y"; without the marker, the full stack trace is returned.
      int x = msg.indexOf("<pre>");
      if(x != -1)
        msg = msg.substring(x+"<pre>".length());
      else
        msg = getStackTrace(e);
      return msg;
    }
  }

  public static void assert_( boolean condition, String message )
    throws Exception
  {
    if ( condition != true )
    {
      throw new Exception(message);
    }
  }

  /**
   * Utility method for deleting an entire or partial directory
   */
  public static String deleteFilesCascade(String dirName)
  {
    File        mydir = new File(dirName);
    String       errorCode = "SUCCESS";

    synchronized ( errorCode )
    {
      try
      {
        boolean     status;

        // A non-file path has its entries deleted depth first before the path itself, because
        // File.delete fails on a non-empty directory.
        if ( !mydir.isFile() )
        {
          String[]    myList = mydir.list();

          // list() is null when the path does not exist or cannot be read
          if ( myList != null )
          {
            for ( int i = 0; i < myList.length; i++ )
            {
              String      nonTerminalPath = mydir.getPath();

              // A path starting with a backslash is joined to its children with a backslash; any
              // other path uses a slash.
              if (nonTerminalPath.startsWith("\\")) // Windows
              {
                MailTool.deleteFilesCascade(nonTerminalPath + "\\" + myList[i]);
              }
              else // UNIX 
              {
                MailTool.deleteFilesCascade(nonTerminalPath + "/" + myList[i]);
              }
            }
          }
          status = mydir.delete();
        }
        else
          status = mydir.delete();

        // The result reflects only this path's delete; a nonexistent path also gives
        // FILE_NOT_FOUND because list returns null and delete returns false.
        if (!status)
          errorCode = "FILE_NOT_FOUND";
      }
      catch (Exception e)
      {
        errorCode = e.getMessage();
      }
    }
    return errorCode;
  }
}
