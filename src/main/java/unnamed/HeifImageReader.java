/*
 * Recognises a stream with its own sniff, which checks two four-byte words near the start of the
 * input. Once the stream is recognised, init, read and seek all pass to a SingleSampleExtractor that
 * was given no signature, only a MIME type. The scratch buffer is shared by the two checks inside
 * one sniff call.
 */
package unnamed;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;
import java.io.IOException;
import java.util.List;

public final class HeifImageReader implements Extractor {
	public final ParsableByteArray scratch = new ParsableByteArray(4);
	public final SingleSampleExtractor delegate = new SingleSampleExtractor(-1, -1, "image/heif");

	/**
	 * Peeks the next four bytes into scratch without consuming them, reads them back as an int and
	 * compares that int with brand.
	 */
	private boolean readAndCheckBrand(ExtractorInput input, int brand) throws IOException {
		// Rewinds scratch to a four-byte window so every call reads from offset 0. Because each
		// peek advances the peek position, two calls check consecutive words.
		scratch.reset(4);
		input.peekFully(scratch.getData(), 0, 4);
		return scratch.readInt() == brand;
	}

	@Override
	public boolean sniff(ExtractorInput input) throws IOException {
		// Skips the four bytes that come before the box type, so the first check lands on the type
		// word.
		input.advancePeekPosition(4);
		// "ftyp" box type followed by the "heic" brand
		return readAndCheckBrand(input, 0x66747970) && readAndCheckBrand(input, 0x68656963);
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
