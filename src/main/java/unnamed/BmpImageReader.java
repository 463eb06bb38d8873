/*
 * Implements the extractor contract by forwarding sniffing, initialisation, reading and seeking to
 * one SignatureSniffer. That sniffer is built from a two-byte signature and a MIME type. The
 * underlying extractor and the sniff details come from the shared ExtractorDefaults helpers, and
 * release has nothing of its own to free.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

public final class BmpImageReader implements Extractor {
	public final SignatureSniffer delegate = new SignatureSniffer(0x424D, 2, "image/bmp");

	@Override
	public boolean sniff(ExtractorInput input) throws IOException {
		return delegate.sniff(input);
	}

	@Override
	public void init(ExtractorOutput output) {
		delegate.init(output);
	}

	@Override
	public int read(ExtractorInput input, PositionHolder positionHolder) throws IOException {
		return delegate.read(input, positionHolder);
	}

	@Override
	public void seek(long position, long timeUs) {
		delegate.seek(position, timeUs);
	}

	@Override
	public Extractor getUnderlyingExtractor() {
		return ExtractorDefaults.underlyingExtractor(this);
	}

	@Override
	public List getSniffDetails() {
		return ExtractorDefaults.sniffDetails(this);
	}

	@Override
	public void release() {
	}
}
