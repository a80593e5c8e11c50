/*
 * Stand-in for the activation client program, which asks the RMI activation daemon on the RMI host
 * to start the remote crawler JVM (RMI activation is gone from the JDK), and for the crawler and
 * indexer processes that LaunchProcess.launch and syncLaunch start. It is not the real program: it
 * takes the launch configuration from stdin and answers on stderr as a launched process does.
 */
package oracle.context.isearch.activation;

import java.io.IOException;

public class ActivationClient
{
  /** The marker that LaunchProcess.launch and syncLaunch append to the config */
  private static final String END_MARKER = "-@END";

  /**
   * Reads the config from stdin to EOF. An empty config is an error on stderr and exit code 1;
   * otherwise the end token, the bytes 0, 1, ..., 99, goes to stderr and the exit code is 0.
   */
  public static void main( String[] args ) throws IOException
  {
    String config = new String(System.in.readAllBytes()).trim();

    if ( config.endsWith(END_MARKER) )
    {
      config = config.substring(0, config.length() - END_MARKER.length()).trim();
    }

    if ( config.isEmpty() )
    {
      System.err.println("ActivationClient: no launch configuration on stdin");
      System.exit(1);
    }

    for ( int i = 0; i < 100; i++ )
    {
      System.err.write(i);
    }
    System.err.flush();
    System.exit(0);
  }
}
