/*
 * Builds a command line that runs a jar with this JVM.
 */
package `fun`.adaptive.process.api

public fun jarCommand(jarName: String): Array<String> {
  val java = System.getProperty("java.home") + "/bin/java"
  return arrayOf(java, "-jar", jarName)
}
