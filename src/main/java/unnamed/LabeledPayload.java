/*
 * Keeps a label, returned as the string form; a metadata entry with no wrapped format or bytes.
 */
package unnamed;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

public abstract class LabeledPayload implements Metadata.Entry {
   public final String label;

   public LabeledPayload(String label) {
      this.label = label;
   }

   @Override
   public Format getWrappedMetadataFormat() {
      return null;
   }

   @Override
   public void populateMediaMetadata(MediaMetadata.Builder builder) {
   }

   @Override
   public byte[] getWrappedMetadataBytes() {
      return null;
   }

   @Override
   public String toString() {
      return this.label;
   }
}
