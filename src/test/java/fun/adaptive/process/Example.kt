/*
 * Runs a ProcessWorker from the command line that serves one greeting service. The tests drive it
 * with shell children that send a prepared call and capture what comes back.
 */
package `fun`.adaptive.process

import `fun`.adaptive.log.AdaptiveLogger
import `fun`.adaptive.process.api.jarCommand
import `fun`.adaptive.process.backend.ProcessWorker
import `fun`.adaptive.wireformat.api.json
import `fun`.adaptive.wireformat.api.proto
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test

// Args: FORMAT COMMAND...; serves `greeting`.
public fun main(args: Array<String>) {
  // The first argument names the wire format, and the remaining arguments form the child command.
  val worker = ProcessWorker(args.drop(1).toTypedArray(), wireFormat = args[0]).apply {
    logger = AdaptiveLogger()
    scope = CoroutineScope(Dispatchers.IO)
    // Any other name yields null, meaning no such service.
    adapter = { name -> if (name == "greeting") { payload -> "Hello, $payload!" } else null }
  }
  runBlocking { worker.run() }
}

public class ExampleTest {

  private fun call(payload: String) =
    json.decode("{\"serviceName\":\"greeting\",\"payload\":\"$payload\"}".byteInputStream()).first()

  @Test(timeout = 60000)
  public fun childGetsGreeting() {
    for ((name, format) in listOf("json" to json, "proto" to proto)) {
      val file = File.createTempFile("call", name)
      file.writeBytes(format.encode(call("Ann")))
      val reply = format.encode(call("Hello, Ann!"))
      // The child prints the stored call, then copies exactly reply.size bytes of its input over
      // the file. The file should therefore end up holding only the encoded reply.
      main(arrayOf(name, "sh", "-c", "cat $file; head -c ${reply.size} > $file"))
      assertContentEquals(reply, file.readBytes())
    }
    val file = File.createTempFile("cancel", "")
    // The pending interrupt should make main throw InterruptedException. The file still existing
    // two seconds later asserts the child never reached rm.
    Thread.currentThread().interrupt()
    assertFailsWith<InterruptedException> { main(arrayOf("json", "sh", "-c", "sleep 1; rm $file")) }
    Thread.sleep(2000)
    assertTrue(file.exists())
    // An unrecognised format name is expected to fail with IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> { main(arrayOf("xml", "no-such-command")) }
  }

  @Test
  public fun jarCommandRunsThisJava() {
    // Standard error is merged into the output, so the message naming the missing jar can be read
    // back.
    val process = ProcessBuilder(*jarCommand("missing.jar")).redirectErrorStream(true).start()
    assertContains(process.inputStream.reader().readText(), "missing.jar")
  }
}
