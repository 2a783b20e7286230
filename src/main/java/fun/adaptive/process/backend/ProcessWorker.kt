/*
 * Runs an external command as a child process and serves calls through its standard input and
 * output. run configures the process, picks a proto or json wire format, starts the child, and
 * attaches a StreamServiceCallTransport backed by the worker's adapter. Once incoming handling
 * ends, it waits while scope and child live, then stops the child and logs its exit code.
 */
package `fun`.adaptive.process.backend

import `fun`.adaptive.backend.BackendFragment
import `fun`.adaptive.backend.builtin.WorkerImpl
import `fun`.adaptive.log.AdaptiveLogger
import `fun`.adaptive.service.transport.StreamServiceCallTransport
import `fun`.adaptive.wireformat.api.json
import `fun`.adaptive.wireformat.api.proto
import java.io.File
import java.lang.ProcessBuilder.Redirect.INHERIT
import java.lang.ProcessBuilder.Redirect.PIPE
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

public class ProcessWorker(
  public val command: Array<String>,
  public val environment: Map<String, String> = emptyMap(),
  public val workingDirectory: String? = null,
  public val wireFormat: String,
) : WorkerImpl<ProcessWorker>() {
  
  override var fragment: BackendFragment? = null
  
  override lateinit var logger: AdaptiveLogger
  
  override suspend fun run() {
    
    val processBuilder = ProcessBuilder(*command).apply {
      // A null directory leaves the child in this JVM's current working directory.
      directory(workingDirectory?.let { File(it) })
      redirectInput(PIPE)
      redirectOutput(PIPE)
      // Stdin and stdout are piped for the transport; stderr goes straight to this process's
      // stderr.
      redirectError(INHERIT)
    }
    
    processBuilder.environment().putAll(environment)
    
    // Matched case-insensitively, so "JSON" selects json; checked before start so a bad value
    // spawns no process.
    val wireFormatProvider = when (wireFormat.lowercase()) {
      "proto" -> proto
      "json" -> json
      else -> throw IllegalArgumentException("invalid wire format: $wireFormat, expected proto or json")
    }
    
    val process = processBuilder.start()
    
    logger.info("${command.contentToString()} started, PID: ${process.pid()}")
    
    val transport = StreamServiceCallTransport(
      scope = scope,
      source = process.inputStream,
      sink = process.outputStream,
      wireFormat = wireFormatProvider
    ).apply {
      serviceImplFactory = adapter!!
      start()
    }
    
    try {
      transport.incoming()
    } catch (e: CancellationException) {
      // When the worker's own context is cancelled, the child is killed and ensureActive rethrows;
      // otherwise the cancellation is swallowed and waiting continues.
      if (!currentCoroutineContext().isActive) process.destroyForcibly()
      currentCoroutineContext().ensureActive()
    } catch (e: Exception) {
      transport.transportLog.error(e)
    }
    
    // keep the child process running while the worker scope is active
    while (scope.isActive && process.isAlive) {
      try {
        process.waitFor(1_000, TimeUnit.MILLISECONDS)
      } catch (e: InterruptedException) {
        return
      }
    }
    
    // Asks the child to exit, allows five seconds, then kills it and blocks until it ends, so
    // exitValue below cannot throw.
    process.destroy()
    process.waitFor(5_000, TimeUnit.MILLISECONDS)
    process.destroyForcibly().waitFor()
    
    logger.info("${command.contentToString()} stopped, PID: ${process.pid()}, exit code: ${process.exitValue()}")
  }
  
}
