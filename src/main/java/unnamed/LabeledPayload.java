/*
 * Keeps a label, returned as the string form, and passes metadata conversion, sink writing and
 * byte encoding of the instance to PayloadCodec's static helpers.
 */
package unnamed;

public abstract class LabeledPayload implements Payloads.Payload {
   public final String label;

   public LabeledPayload(String label) {
      this.label = label;
   }

   @Override
   public Metadata toMetadata() {
      return PayloadCodec.toMetadata(this);
   }

   @Override
   public void writeTo(Outputs.OutputSink sink) {
      PayloadCodec.writeTo(this, sink);
   }

   @Override
   public byte[] toBytes() {
      return PayloadCodec.toBytes(this);
   }

   @Override
   public String toString() {
      return this.label;
   }
}
