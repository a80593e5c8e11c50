package oracle.context.isearch;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Hands the launch configuration to a launched process
 */
public class GenerateConfig
{
  /**
   * Writes config to the process's stdin and closes the stream, so that the process receives EOF.
   * Callers append the -@END marker themselves.
   */
  public static void writeConfig( OutputStream out, String config )
  {
    PrintWriter myPrintWriter = new PrintWriter(out);

    myPrintWriter.print(config);

    // close the PrintWriter stream and cause the process to receive EOF
    myPrintWriter.close();
  }
}
