/*
 * Wraps another SeekMap and passes every call through unchanged to the public delegate, so
 * subclasses override only the queries they need to change.
 */
package unnamed;

import androidx.media3.extractor.SeekMap;

public abstract class ForwardingSeekMap implements SeekMap {
   public final SeekMap delegate;

   public ForwardingSeekMap(SeekMap delegate) {
      this.delegate = delegate;
   }

   @Override
   public boolean isSeekable() {
      return this.delegate.isSeekable();
   }

   @Override
   public SeekMap.SeekPoints getSeekPoints(long timeUs) {
      return this.delegate.getSeekPoints(timeUs);
   }

   @Override
   public long getDurationUs() {
      return this.delegate.getDurationUs();
   }
}
