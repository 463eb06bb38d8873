/*
 * Orders the non-sports group in ChannelTagger.sortChannels using the shared channel-to-region map
 * and the rank map built there. In that map uk is 0 and other regions count up by first
 * appearance.
 */
package unnamed;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

// Orders channels by the rank of their country; channels without a ranked country go last.
public final class RegionRankComparator implements Comparator {
   public final Map countryByChannel;
   public final LinkedHashMap countryRank;

   public RegionRankComparator(Map countryByChannel, LinkedHashMap countryRank) {
      this.countryByChannel = countryByChannel;
      this.countryRank = countryRank;
   }

   @Override
   public final int compare(Object first, Object second) {
      String channel = (String) first;
      String country = (String) this.countryByChannel.get(channel);
      // Integer.MAX_VALUE marks a channel as unranked. A channel with a null region, or a region
      // missing from the rank map, gets the same value as every other unranked one and goes after
      // all ranked channels.
      int otherRank = Integer.MAX_VALUE;
      Integer rank;
      int firstRank;
      if (country != null && (rank = (Integer) this.countryRank.get(country)) != null) {
         firstRank = rank;
      } else {
         firstRank = Integer.MAX_VALUE;
      }
      Integer boxedRank = firstRank;
      String otherChannel = (String) second;
      String otherCountry = (String) this.countryByChannel.get(otherChannel);
      if (otherCountry != null) {
         Integer found = (Integer) this.countryRank.get(otherCountry);
         if (found != null) {
            otherRank = found;
         }
      }
      return ComparisonsKt.compareValues(boxedRank, otherRank);
   }
}
