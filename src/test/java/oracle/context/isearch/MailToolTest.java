/*
 * Tests MailTool in two ways. Connections run against a live repository, where the user name
 * decides the crawler instance. The other tests call static helpers: link building, exception
 * formatting, assert_ and recursive directory deletion.
 */
package oracle.context.isearch;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.MissingResourceException;

import org.junit.Test;

/** connect needs the stand-in repository that stubs/start-repository.sh starts */
public class MailToolTest
{
  @Test
  public void connectSelectsTheUsersCrawlerInstance() throws Exception
  {
    MailTool tool = new MailTool();
    // For user crawler, the connection sets the session variable @crawler_instance to
    // MAIL_ARCHIVE.
    tool.connect("crawler");
    ResultSet rs = tool.getConnection().createStatement().executeQuery("SELECT @crawler_instance");
    assertTrue(rs.next());
    assertEquals("MAIL_ARCHIVE", rs.getString(1));
    tool.close();
    // A second close must not throw, and the connection must report itself closed.
    tool.close();
    assertTrue(tool.getConnection().isClosed());
  }

  @Test
  public void connectFailsForUserWithoutInstanceOrBundle()
  {
    // visitor has no instance in the repository, so the query reports No data; nobody leads to a
    // missing resource bundle.
    SQLException e = assertThrows(SQLException.class, () -> new MailTool().connect("visitor"));
    assertTrue(e.getMessage().contains("No data"));
    assertThrows(MissingResourceException.class, () -> new MailTool().connect("nobody"));
  }

  @Test
  public void createLink()
  {
    // The link without an attachment goes to mail.jsp; adding the attachment number switches it to
    // mailattach.jsp.
    assertEquals("mail.jsp?user=a&mlid=3&msgid=7", MailTool.createLink("a", 3, 7));
    assertEquals("mailattach.jsp?user=a&mlid=3&msgid=7&attach=2", MailTool.createLink("a", 3, 7, 2));
  }

  @Test
  public void formatExceptionAndStackTrace() throws Exception
  {
    // A message that starts with <pre> comes back without that prefix; any other exception gives
    // its full stack trace, and null gives "null".
    assertEquals("detail", MailTool.formatException(new Exception("<pre>detail")));

    Exception plain = new Exception("plain");
    assertEquals(MailTool.getStackTrace(plain), MailTool.formatException(plain));
    assertTrue(MailTool.getStackTrace(plain).startsWith("java.lang.Exception: plain"));
    assertEquals("null", MailTool.formatException(null));
    assertEquals("null", MailTool.getStackTrace(null));

    MailTool.assert_(true, "unused");
    assertEquals("broken", assertThrows(Exception.class, () -> MailTool.assert_(false, "broken")).getMessage());
  }

  @Test
  public void deleteFilesCascade() throws Exception
  {
    Path top = Files.createTempDirectory("cascade");
    Files.createDirectories(top.resolve("a/b"));
    Files.writeString(top.resolve("a/b/f.txt"), "x");
    Files.writeString(top.resolve("g.txt"), "y");

    // The whole tree is deleted, including the top directory, so a second call finds nothing and
    // returns FILE_NOT_FOUND.
    assertEquals("SUCCESS", MailTool.deleteFilesCascade(top.toString()));
    assertFalse(new File(top.toString()).exists());
    assertEquals("FILE_NOT_FOUND", MailTool.deleteFilesCascade(top.toString()));
  }
}
