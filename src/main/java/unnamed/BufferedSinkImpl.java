/*
 * Adds write buffering to a Sink. Each write goes into an in-memory Buffer, and then only the
 * complete segments are pushed to the sink, so the partly filled tail stays behind to batch later
 * small writes. flush pushes everything and then flushes the sink. close pushes what remains,
 * closes the sink, marks this sink closed and rethrows the first failure. Every write method
 * checks closed first and calls CoroutineErrors.fail when the sink is closed.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import okio.*;

public abstract class BufferedSinkImpl implements BufferedSink {
	public final Sink sink;
	public final Buffer buffer;
	public boolean closed;

	public BufferedSinkImpl(Sink sink) {
		this.sink = sink;
		this.buffer = new Buffer();
	}

	@Override
	public Buffer getBuffer() {
		return buffer;
	}

	/**
	 * Returns this so that the write methods can chain; they return its result directly.
	 */
	public BufferedSink emitCompleteSegments() {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		// Counts only the bytes held in full segments. The bytes of a partial last segment stay
		// buffered until a later write fills it, or until flush or close.
		long bufferSize = buffer.completeSegmentByteCount();
		if (bufferSize > 0) {
			try { sink.write(buffer, bufferSize); } catch (IOException e) { throw sneakyThrow(e); }
		}
		return this;
	}

	@Override
	public void close() {
		// A second close returns at once, so the sink is closed only once.
		if (closed) return;
		Throwable closeError = null;
		// The final write sits in its own try, so the sink is still closed when that write fails.
		try {
			if (buffer.size() > 0) {
				sink.write(buffer, buffer.size());
			}
		} catch (Throwable t) {
			closeError = t;
		}
		try {
			sink.close();
		} catch (Throwable t) {
			// The first error wins: a failure from sink.close is kept only when the final write
			// succeeded.
			if (closeError == null) {
				closeError = t;
			}
		}
		// Marked closed even when an error occurred, before the rethrow, so later calls see the
		// sink as closed.
		closed = true;
		// sneakyThrow never returns normally. The throw of its result only satisfies the compiler
		// and lets checked throwables leave undeclared.
		if (closeError != null) throw sneakyThrow(closeError);
	}

	@Override
	public void flush() throws IOException {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return;
		}
		if (buffer.size() > 0) {
			sink.write(buffer, buffer.size());
		}
		// The underlying sink is flushed even when nothing was buffered.
		sink.flush();
	}

	@Override
	public boolean isOpen() {
		return !closed;
	}

	@Override
	public Timeout timeout() {
		return sink.timeout();
	}

	@Override
	public String toString() {
		return "buffer(" + sink + ')';
	}

	@Override
	public int write(ByteBuffer source) throws IOException {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return 0;
		}
		// count is the number of bytes the Buffer took from source. It is returned after the
		// complete segments are emitted.
		int count = buffer.write(source);
		emitCompleteSegments();
		return count;
	}

	@Override
	public void write(Buffer source, long byteCount) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return;
		}
		buffer.write(source, byteCount);
		emitCompleteSegments();
	}

	@Override
	public BufferedSink writeUtf8(String string) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.writeUtf8(string);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink writeUtf8(String string, int startIndex, int endIndex) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.writeUtf8(string, startIndex, endIndex);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink writeDecimalLong(long value) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.writeDecimalLong(value);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink writeLong(long value) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.writeLong(value);
		return emitCompleteSegments();
	}

	public BufferedSink writeDecimalInt(int value) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.writeDecimalLong(value);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink write(ByteString byteString) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.write(byteString);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink writeByte(int value) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.writeByte(value);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink writeInt(int value) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.writeInt(value);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink writeShort(int value) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.writeShort(value);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink write(byte[] source) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.write(source);
		return emitCompleteSegments();
	}

	@Override
	public BufferedSink write(byte[] source, int offset, int byteCount) {
		if (!(!closed)) {
			CoroutineErrors.fail("closed");
			return null;
		}
		buffer.write(source, offset, byteCount);
		return emitCompleteSegments();
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable is erased, so no check happens at runtime and a checked
		// exception escapes as if it were unchecked.
		throw (T) thrown;
	}

	private static final class CoroutineErrors {
		static void fail(String message) {
			throw new IllegalStateException(message);
		}
	}
}
