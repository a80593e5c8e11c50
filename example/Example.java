import java.sql.ResultSet;

import oracle.context.isearch.LaunchProcess;
import oracle.context.isearch.MailTool;

/** Calls Back end as a caller would; see README.md for the command that runs it. */
public class Example
{
  public static void main( String[] args ) throws Exception
  {
    // launch a crawler process (here the stand-in) and wait for its end token: null is success
    String java = System.getProperty("java.home") + "/bin/java";
    String error = LaunchProcess.launch(java + " oracle.context.isearch.activation.ActivationClient",
                                        "", "crawler.seed=http://localhost/", 1001);
    System.out.println("launch: " + (error == null ? "succeeded" : error));

    // connect to the crawler repository as user crawler, which selects its crawler instance
    MailTool tool = new MailTool();
    tool.connect("crawler");
    ResultSet rs = tool.getConnection().createStatement().executeQuery("SELECT @crawler_instance");
    rs.next();
    System.out.println("crawler instance: " + rs.getString(1));
    tool.close();

    System.out.println("link: " + MailTool.createLink("crawler", 3, 7));
    System.out.println(LaunchProcess.getMessage(1003, "mail", "1", "10", "42", "oracle", "fr"));
  }
}
