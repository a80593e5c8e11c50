/*
 * Tests LaunchProcess by starting real child processes and by feeding it in-memory streams. The
 * launched program is ActivationClient, which reads the config from stdin and writes the end token
 * (bytes 0 to 99) to stderr, or an error line if the config is empty. Each launch call returns
 * null on success, or else the captured stderr text or an exception report. The tests also need
 * the system commands false and seq. Message lookup and exception reports are checked through
 * numbered codes.
 */
package oracle.context.isearch;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

import org.junit.Test;

public class LaunchProcessTest
{
  static final String JAVA = System.getProperty("java.home") + "/bin/java";
  static final String CLIENT = JAVA + " oracle.context.isearch.activation.ActivationClient";
  static final String STAND_IN_ERROR = "ActivationClient: no launch configuration on stdin";

  /**
   * Only the java path, config and sync flag vary between calls; every other argument stays fixed.
   */
  static String remote( String javapath, String config, int synchronousLaunch )
  {
    return LaunchProcess.launchRemoteCrawler( "localhost", javapath, "-Xmx64m", config, "none", 1001,
                                              "16", "64", "crawler.jar", "/tmp", synchronousLaunch );
  }

  @Test
  public void launchRemoteCrawler()
  {
    assertNull(remote(JAVA, "crawler.seed=a", 1));
    assertNull(remote(JAVA, "crawler.seed=a", 0));
    // An empty config makes the child print its error line and exit 1, so the returned text starts
    // with that line.
    assertTrue(remote(JAVA, "", 1).startsWith(STAND_IN_ERROR));
    // a process that fails without writing to stderr
    assertEquals("", remote("false", "crawler.seed=a", 1));

    // No executable exists at this path, so starting it fails with an IOException, reported as the
    // code-1001 message followed by the stack trace.
    String failure = remote("/no/such/java", "crawler.seed=a", 1);
    assertTrue(failure.startsWith("The crawler process could not be launched.\r\njava.io.IOException"));
  }

  @Test(timeout = 120000)
  public void launchThenSyncLaunchInOneJvm()
  {
    long start = System.currentTimeMillis();
    assertNull(LaunchProcess.launch(CLIENT, "", "crawler.seed=a", 1001));
    assertNull(LaunchProcess.launch(CLIENT, "", "crawler.seed=b", 1001));
    // Both launches returning within 20 seconds shows that launch returns once it sees the token,
    // not after a fixed wait.
    assertTrue(System.currentTimeMillis() - start < 20000);
    assertNull(LaunchProcess.syncLaunch(CLIENT, "", "crawler.seed=a", 1001));
    assertTrue(LaunchProcess.syncLaunch(CLIENT, "", "", 1001).startsWith(STAND_IN_ERROR));
    // a child that writes more to stdout than a pipe holds, and nothing to stderr
    assertEquals("", LaunchProcess.syncLaunch("seq", "100000", "crawler.seed=a", 1001));
    // no end token and no stderr text before the 60-second limit
    assertEquals("", LaunchProcess.launch("false", "", "crawler.seed=a", 1001));
  }

  @Test
  public void timeSensitiveScanGivesUpAfterItsLimit() throws Exception
  {
    // a stream that holds some text, then stays open without the token
    InputStream open = new InputStream()
    {
      // Once the text is used up, available reports 0 and nothing more arrives, like a live
      // process that has not yet finished.
      ByteArrayInputStream text = new ByteArrayInputStream("still crawling".getBytes());
      public int read() { return text.read(); }
      public int available() { return text.available(); }
    };
    StringBuffer text = new StringBuffer();
    long start = System.currentTimeMillis();

    // With a limit of 2, the scan must return false well within the 5-second bound, keeping the
    // text it read.
    assertFalse(LaunchProcess.getStreamContentsTimeSensitive(2, open, text));
    assertTrue(System.currentTimeMillis() - start < 5000);
    assertEquals("still crawling", text.toString());
  }

  /**
   * Builds a stream of the given text, then bytes 0 to tokenBytes-1, then more text; 100 bytes
   * match the full token.
   */
  static InputStream stderr( String before, int tokenBytes, String after ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(before.getBytes());
    for ( int i = 0; i < tokenBytes; i++ )
      out.write(i);
    out.write(after.getBytes());
    return new ByteArrayInputStream(out.toByteArray());
  }

  @Test
  public void examineFindsTokenAndKeepsTextBeforeIt() throws IOException
  {
    StringBuffer text = new StringBuffer();
    // The full token is found, so the result is true; text before it is kept and text after it is
    // dropped.
    assertTrue(LaunchProcess.examineByteArrayInputStream(stderr("warn", 100, "after"), text));
    assertEquals("warn", text.toString());

    // a token broken off after bytes 0, 1, 2 goes into the text with the byte that broke it
    text.setLength(0);
    assertFalse(LaunchProcess.examineByteArrayInputStream(stderr("a", 3, "x"), text));
    assertEquals("a\0\1\2x", text.toString());

    text.setLength(0);
    // With tokenBytes 0 there is no token, so all the text is kept.
    assertFalse(LaunchProcess.examineByteArrayInputStream(stderr("no token", 0, ""), text));
    assertEquals("no token", text.toString());
  }

  @Test
  public void handleExceptionGivesMessageThenStackTrace()
  {
    // Code 1001 gives the launch-failure message, then CRLF, then the exception's stack trace.
    String report = LaunchProcess.handleExceptionCommonMethod(new IOException("boom"), 1001);
    assertTrue(report.startsWith("The crawler process could not be launched.\r\njava.io.IOException: boom"));
    assertTrue(report.contains("at oracle.context.isearch.LaunchProcessTest"));

    // No message exists for code 42, so the lookup throws.
    assertThrows(MissingResourceException.class,
                 () -> LaunchProcess.handleExceptionCommonMethod(new IOException(), 42));
  }

  @Test
  public void getMessageInDefaultAndGivenLanguage()
  {
    // Code 1002 fills its five arguments in order.
    assertEquals("Crawler c1 on RMI hosts h1,h2, instance inst, launched at today with JVM arguments: -Xmx64m",
                 LaunchProcess.getMessage(1002, "c1", "h1,h2", "inst", "today", "-Xmx64m"));
    assertEquals("mail: results 1 to 10 of 42 for oracle",
                 LaunchProcess.getMessage(1003, "mail", "1", "10", "42", "oracle", "en-US"));
    // fr-CA and null both give the French text here, while en and en-US give English.
    assertEquals("mail : résultats 1 à 10 sur 42 pour oracle",
                 LaunchProcess.getMessage(1003, "mail", "1", "10", "42", "oracle", "fr-CA"));
    assertEquals("mail : résultats 1 à 10 sur 42 pour oracle",
                 LaunchProcess.getMessage(1003, "mail", "1", "10", "42", "oracle", null));
    assertEquals("mail: results 1 to 10 of 42 for oracle",
                 LaunchProcess.getMessage(1003, "mail", "1", "10", "42", "oracle", "en"));
  }
}
