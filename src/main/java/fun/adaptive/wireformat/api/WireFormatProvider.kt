/*
 * Pairs an encoder, which turns one Struct into bytes, with a decoder, which turns a stream into
 * Structs. It also supplies JSON-lines and length-delimited protobuf formats.
 */
package `fun`.adaptive.wireformat.api

import com.google.protobuf.Struct
import com.google.protobuf.util.JsonFormat
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Decoded sequences are lazy, so input is read only as they are consumed. JSON decoding stops at
 * the last line, and protobuf decoding stops when parseDelimitedFrom returns null at end of input.
 */
public class WireFormatProvider(
  public val encode: (Struct) -> ByteArray,
  public val decode: (InputStream) -> Sequence<Struct>,
)

// One JSON object a line.
public val json: WireFormatProvider = WireFormatProvider(
  { (JsonFormat.printer().omittingInsignificantWhitespace().print(it) + "\n").toByteArray() },
  { input ->
    input.bufferedReader().lineSequence().map { line ->
      Struct.newBuilder().also { JsonFormat.parser().merge(line, it) }.build()
    }
  },
)

// Length-delimited protobuf.
public val proto: WireFormatProvider = WireFormatProvider(
  { ByteArrayOutputStream().also { out -> it.writeDelimitedTo(out) }.toByteArray() },
  { input -> generateSequence { Struct.parseDelimitedFrom(input) } },
)
