/*
 * Serves calls read from an input stream. Each decoded Struct names a service and carries a string
 * payload. The factory resolves that service, and the same Struct, with the payload replaced by
 * the result, is written back to the sink. Call start after setting serviceImplFactory and before
 * incoming.
 */
package `fun`.adaptive.service.transport

import `fun`.adaptive.log.AdaptiveLogger
import `fun`.adaptive.wireformat.api.WireFormatProvider
import com.google.protobuf.util.Values
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.produce

// The named service, or null.
public typealias ServiceImplFactory = (String) -> (suspend (String) -> String)?

public class StreamServiceCallTransport(
  public val scope: CoroutineScope,
  public val source: InputStream,
  public val sink: OutputStream,
  public val wireFormat: WireFormatProvider,
) {
  public val transportLog: AdaptiveLogger = AdaptiveLogger()
  public lateinit var serviceImplFactory: ServiceImplFactory
  private lateinit var serving: Deferred<Unit>

  public fun start() {
    // The blocking read runs on the IO dispatcher, and the channel hands calls over one at a time,
    // so replies leave in arrival order.
    val calls = scope.produce(Dispatchers.IO) { wireFormat.decode(source).forEach { send(it) } }
    serving = scope.async {
      for (call in calls) {
        val name = call.getFieldsOrThrow("serviceName").stringValue
        // An unknown name throws IllegalStateException, which ends serving and is rethrown by
        // incoming.
        val service = checkNotNull(serviceImplFactory(name)) { "unknown service: $name" }
        val payload = Values.of(service(call.getFieldsOrThrow("payload").stringValue))
        sink.write(wireFormat.encode(call.toBuilder().putFields("payload", payload).build()))
        sink.flush()
      }
    }
  }

  // Returns when the input is exhausted and every reply has been flushed.
  public suspend fun incoming(): Unit = serving.await()
}
