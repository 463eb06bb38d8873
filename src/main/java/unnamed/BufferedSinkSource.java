package unnamed;

/**
 * Exposes a paired buffered source and buffered sink of an endpoint.
 */
public interface BufferedSinkSource extends StreamEndpoint {
	BufferedSource getBufferedSource();

	BufferedSink getBufferedSink();
}
