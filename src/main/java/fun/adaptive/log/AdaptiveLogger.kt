/*
 * Minimal logger that writes prefixed lines only to standard error.
 */
package `fun`.adaptive.log

public class AdaptiveLogger {
  public fun info(message: String): Unit = System.err.println("INFO $message")
  public fun error(e: Throwable): Unit = System.err.println("ERROR $e")
}
