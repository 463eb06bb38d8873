/*
 * Implements the extractor contract by forwarding sniffing, initialisation, reading and seeking to
 * one SingleSampleExtractor. That sniffer is built from a two-byte signature and a MIME type. The
 * underlying implementation is this reader itself, there are no sniff failure details, and
 * release has nothing of its own to free.
 */
package unnamed;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;
import java.io.IOException;
import java.util.List;

public final class BmpImageReader implements Extractor {
	public final SingleSampleExtractor delegate = new SingleSampleExtractor(0x424D, 2, "image/bmp");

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
	public Extractor getUnderlyingImplementation() {
		return this;
	}

	@Override
	public List getSniffFailureDetails() {
		return java.util.Collections.emptyList();
	}

	@Override
	public void release() {
	}
}
