package `fun`.adaptive.service.transport

import `fun`.adaptive.log.AdaptiveLogger
import `fun`.adaptive.wireformat.api.WireFormatProvider
import com.google.protobuf.Value
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.produce

// Gives the implementation of the named service, null when there is none.
public typealias ServiceImplFactory = (serviceName: String) -> (suspend (payload: String) -> String)?

public class StreamServiceCallTransport(
  public val scope: CoroutineScope,
  public val source: InputStream,
  public val sink: OutputStream,
  public val wireFormat: WireFormatProvider,
) {
  public val transportLog: AdaptiveLogger = AdaptiveLogger()
  public lateinit var serviceImplFactory: ServiceImplFactory
  private lateinit var serving: Deferred<Unit>

  // Only the reading blocks; the consumer ends at once when the scope is cancelled.
  public fun start() {
    val calls = scope.produce(Dispatchers.IO) { wireFormat.decode(source).forEach { send(it) } }
    serving = scope.async {
      for (call in calls) {
        val name = call.getFieldsOrThrow("serviceName").stringValue
        val service = checkNotNull(serviceImplFactory(name)) { "unknown service: $name" }
        val payload = Value.newBuilder().setStringValue(service(call.getFieldsOrThrow("payload").stringValue)).build()
        sink.write(wireFormat.encode(call.toBuilder().putFields("payload", payload).build()))
        sink.flush()
      }
    }
  }

  // Returns when the source ends, throws what failed.
  public suspend fun incoming(): Unit = serving.await()
}
