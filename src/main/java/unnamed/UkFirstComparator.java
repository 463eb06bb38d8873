/*
 * Orders the sports group in ChannelTagger.sortChannels, reading regions from the shared
 * channel-to-region map.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

// Orders channels tagged "uk" before all others.
public final class UkFirstComparator implements Comparator {
   public final Map countryByChannel;

   public UkFirstComparator(Map countryByChannel) {
      this.countryByChannel = countryByChannel;
   }

   @Override
   public final int compare(Object first, Object second) {
      String channel = (String) first;
      // A channel missing from the map reads as null and so counts as non-uk; all non-uk channels
      // pass the same value 1.
      Integer notUk = !Intrinsics.areEqual(this.countryByChannel.get(channel), "uk") ? 1 : 0;
      String otherChannel = (String) second;
      return ComparisonsKt.compareValues(notUk, !Intrinsics.areEqual(this.countryByChannel.get(otherChannel), "uk") ? 1 : 0);
   }
}
