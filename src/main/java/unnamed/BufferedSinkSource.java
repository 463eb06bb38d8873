package unnamed;

import okio.BufferedSink;
import okio.BufferedSource;

/**
 * Exposes a paired buffered source and buffered sink of an endpoint.
 */
public interface BufferedSinkSource {
	BufferedSource getBufferedSource();

	BufferedSink getBufferedSink();
}
