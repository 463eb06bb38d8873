/*
 * Classifies channel names by country and by sports content, then orders a channel list using
 * those results. Every check starts from tokenize, which yields lower-case word tokens.
 * detectCountry maps the tokens to a short region tag or null, and isSportsChannel tests them
 * against the static word, league and tag tables. sortChannels works out each channel's region
 * once into a map that it shares with UkFirstComparator and RegionRankComparator. It then splits
 * sports from the rest, orders each group with its comparator and returns sports followed by the
 * rest.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ChannelTagger {
   public static final ChannelTagger INSTANCE = new ChannelTagger();
   /**
    * Matched as substrings inside a token, so "eurosport" counts through "sport".
    */
   public static final List sportWords = CollectionsKt.listOf(new String[]{"sport", "deport", "desport", "football", "futbol", "soccer", "cricket", "rugby"});
   /**
    * Tokens that contain a sport word but must not count; only an exact whole-token match excludes
    * one.
    */
   public static final Set excludedSportWords = SetsKt.setOf(new String[]{"passport", "transport"});
   /**
    * Matched against whole tokens after trailing '+' signs are stripped, so "espn+" counts as
    * "espn".
    */
   public static final Set sportLeagues = SetsKt.setOf(new String[]{"ppv", "nfl", "nba", "wnba", "nhl", "mlb", "mls", "epl", "efl", "spfl", "uefa", "fifa", "ufc", "wwe", "afl", "nrl", "f1", "motogp", "formula", "racing", "golf", "tennis", "boxing", "wrestling", "snooker", "darts", "dazn", "espn", "ssc", "setanta", "fite", "gaago", "laliga"});
   /**
    * Consulted only for names whose first token is "live"; any of these tokens then rules the name
    * out.
    */
   public static final Set nonSportTags = SetsKt.setOf(new String[]{"christmas", "xmas", "news", "music", "radio", "religious", "kids", "movies", "cinema", "webcams"});
   public static final Set qualityTags = SetsKt.setOf(new String[]{"live", "sports", "sport", "int", "vip", "4k", "uhd", "fhd", "hd", "sd"});
   /**
    * The only codes honoured at the end of a name, so a trailing "de" is not read as a country
    * even though countryAliases knows it.
    */
   public static final Set countryCodes = SetsKt.setOf(new String[]{"uk", "gb", "us", "usa", "pt"});
   /**
    * Maps a short code to the region tag detectCountry returns; several codes fold into one tag,
    * e.g. "gbr" and "gb" both give "uk".
    */
   public static final Map countryAliases = MapsKt.mapOf(new Pair[]{TuplesKt.to("uk", "uk"), TuplesKt.to("gb", "uk"), TuplesKt.to("gbr", "uk"), TuplesKt.to("us", "us"), TuplesKt.to("usa", "us"), TuplesKt.to("pt", "pt"), TuplesKt.to("prt", "pt"), TuplesKt.to("ie", "ie"), TuplesKt.to("ca", "ca"), TuplesKt.to("au", "au"), TuplesKt.to("nz", "nz"), TuplesKt.to("in", "in"), TuplesKt.to("inr", "in"), TuplesKt.to("pk", "pk"), TuplesKt.to("ar", "arab"), TuplesKt.to("af", "africa"), TuplesKt.to("ku", "kurd"), TuplesKt.to("nl", "nl"), TuplesKt.to("it", "it"), TuplesKt.to("fr", "fr"), TuplesKt.to("de", "de"), TuplesKt.to("es", "es"), TuplesKt.to("pl", "pl"), TuplesKt.to("tr", "tr"), TuplesKt.to("ro", "ro"), TuplesKt.to("ru", "ru"), TuplesKt.to("gr", "gr"), TuplesKt.to("al", "al"), TuplesKt.to("se", "se"), TuplesKt.to("dk", "dk"), TuplesKt.to("be", "be"), TuplesKt.to("br", "br"), TuplesKt.to("bd", "bd"), TuplesKt.to("sc", "scot")});
   /**
    * Searched in list order and the first whole-phrase match wins; phrases must be lower case to
    * ever match, because the joined tokens are.
    */
   public static final List countryNameHints = CollectionsKt.listOf(new Pair[]{TuplesKt.to("united kingdom", "uk"), TuplesKt.to("great britain", "uk"), TuplesKt.to("britain", "uk"), TuplesKt.to("british", "uk"), TuplesKt.to("england", "uk"), TuplesKt.to("united states", "us"), TuplesKt.to("portugal", "pt"), TuplesKt.to("portuguese", "pt"), TuplesKt.to("ireland", "ie"), TuplesKt.to("irish", "ie"), TuplesKt.to("canada", "ca"), TuplesKt.to("australia", "au"), TuplesKt.to("new zealand", "nz"), TuplesKt.to("india", "in"), TuplesKt.to("indian", "in"), TuplesKt.to("pakistan", "pk"), TuplesKt.to("germany", "de"), TuplesKt.to("german", "de"), TuplesKt.to("france", "fr"), TuplesKt.to("french", "fr"), TuplesKt.to("italy", "it"), TuplesKt.to("italian", "it"), TuplesKt.to("spain", "es"), TuplesKt.to("spanish", "es"), TuplesKt.to("netherlands", "nl"), TuplesKt.to("netherland", "nl"), TuplesKt.to("poland", "pl"), TuplesKt.to("polish", "pl"), TuplesKt.to("turkey", "tr"), TuplesKt.to("turkish", "tr"), TuplesKt.to("romania", "ro"), TuplesKt.to("russia", "ru"), TuplesKt.to("greece", "gr"), TuplesKt.to("greek", "gr"), TuplesKt.to("albania", "al"), TuplesKt.to("hungary", "hu"), TuplesKt.to("lithuania", "lt"), TuplesKt.to("peru", "pe"), TuplesKt.to("slovakia", "sk"), TuplesKt.to("slovokia", "sk"), TuplesKt.to("scandinavia", "scan"), TuplesKt.to("afghanistan", "afg"), TuplesKt.to("iran", "ir"), TuplesKt.to("china", "cn"), TuplesKt.to("chinese", "cn"), TuplesKt.to("vietnam", "vn"), TuplesKt.to("thailand", "th"), TuplesKt.to("malaysia", "my"), TuplesKt.to("malaysian", "my"), TuplesKt.to("indonesia", "id"), TuplesKt.to("indonesian", "id"), TuplesKt.to("singapore", "sg"), TuplesKt.to("nepal", "np"), TuplesKt.to("sri lanka", "lk"), TuplesKt.to("argentina", "arg"), TuplesKt.to("africa", "africa"), TuplesKt.to("african", "africa"), TuplesKt.to("arabic", "arab"), TuplesKt.to("arab", "arab"), TuplesKt.to("brazil", "br"), TuplesKt.to("brasil", "br"), TuplesKt.to("belgium", "be"), TuplesKt.to("sweden", "se"), TuplesKt.to("norway", "no"), TuplesKt.to("denmark", "dk")});

   // Looks at the first non-quality token, then at country names in the text, then at a trailing country code.
   public final String detectCountry(String name) {
      name.getClass();
      List tokens = tokenize(name);
      Iterator iterator = tokens.iterator();
      Object candidate;
      String hit;
      // Skips leading quality tokens; candidate ends as the first other token, or null when there
      // are no tokens or all of them are quality tags.
      do {
         if (!iterator.hasNext()) {
            candidate = null;
            break;
         }
         candidate = iterator.next();
         hit = (String) candidate;
      } while (qualityTags.contains(hit));

      String firstToken = (String) candidate;
      // Step one: "UK: Sky Sports" gives tokens uk, sky, sports, and the first token "uk" maps
      // straight to "uk".
      if (firstToken != null) {
         String mapped = (String) countryAliases.get(firstToken);
         if (mapped != null) {
            return mapped;
         }
      }

      // Padding both ends with spaces makes each phrase match whole words only: " indian " does
      // not contain " india ", which is why "indian" has its own hint.
      String joined = " " + CollectionsKt.joinToString(tokens, " ", "", "", -1, "...", null) + " ";
      for (Pair hint : (List<Pair>) countryNameHints) {
         String phrase = (String) hint.getFirst();
         String mapped = (String) hint.getSecond();
         if (StringsKt.contains(joined, " " + phrase + " ", false)) {
            return mapped;
         }
      }

      // Last resort, traced with "Sport TV PT": "sport" is a quality tag, "tv" is no alias and no
      // phrase matches, so the trailing "pt" yields "pt".
      String lastToken = (String) CollectionsKt.lastOrNull(tokens);
      if (lastToken != null) {
         if (!countryCodes.contains(lastToken)) {
            lastToken = null;
         }
         if (lastToken != null) {
            return (String) countryAliases.get(lastToken);
         }
      }

      return null;
   }

   /**
    * Decides in three passes and returns true on the first hit: sport-word substrings, then league
    * tokens, then the leading-"live" rule.
    */
   public final boolean isSportsChannel(String name) {
      name.getClass();
      List tokens = tokenize(name);
      if (tokens.isEmpty()) {
         return false;
      }

      if (!tokens.isEmpty()) {
         for (String token : (List<String>) tokens) {
            List words = sportWords;
            if (Objects.nonNull(words) && words.isEmpty()) {
               continue;
            }
            Iterator iterator = words.iterator();
            while (iterator.hasNext()) {
               if (StringsKt.contains(token, (String) iterator.next(), false)) {
                  // A token like "transport" contains "sport" but is excluded; the break then
                  // moves on to the next token instead of trying the remaining words.
                  if (!excludedSportWords.contains(token)) {
                     return true;
                  }
                  break;
               }
            }
         }
      }

      if (!tokens.isEmpty()) {
         for (String token : (List<String>) tokens) {
            if (sportLeagues.contains(StringsKt.trimEnd(token, '+'))) {
               return true;
            }
         }
      }

      // A name starting with "live" counts unless some token marks a non-sport channel.
      if (Intrinsics.areEqual(CollectionsKt.first(tokens), "live")) {
         // Example: "Live News" fails on "news", while "Live 24" has no such token and is
         // accepted.
         if (!tokens.isEmpty()) {
            Iterator iterator = tokens.iterator();
            String token;
            do {
               if (!iterator.hasNext()) {
                  return true;
               }
               token = (String) iterator.next();
            } while (!nonSportTags.contains(token));
            return false;
         }
         return true;
      }

      return false;
   }

   // Sports channels first (uk ones leading), then the rest ranked by country: uk first, others in order of first appearance.
   public final List sortChannels(List channels) {
      channels.getClass();
      // Channel names are the map keys, so a duplicate name keeps one entry but still lands in an
      // output list each time it occurs.
      Map countryByChannel = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(channels, 10)), 16));
      Iterator iterator = channels.iterator();
      while (iterator.hasNext()) {
         Object channel;
         countryByChannel.put(channel = iterator.next(), detectCountry((String) channel));
      }

      ArrayList sports = new ArrayList<>();
      ArrayList others = new ArrayList<>();
      for (Object channel : channels) {
         if (isSportsChannel((String) channel)) {
            sports.add(channel);
            continue;
         }
         others.add(channel);
      }

      Pair split = new Pair(sports, others);
      List sportsList = (List) split.getFirst();
      Iterable rest = (List) split.getSecond();
      // Within the sports group, region matters only as uk versus everything else.
      List sortedSports = CollectionsKt.sortedWith(sportsList, new UkFirstComparator(countryByChannel));
      // Ranks come from the non-sports channels alone, with uk pinned at 0; e.g. "TF1 France",
      // "BBC One UK", "RTP Portugal" give uk=0, fr=1, pt=2.
      LinkedHashMap rank = new LinkedHashMap<>();
      rank.put("uk", 0);
      for (String channel : (Iterable<String>) rest) {
         String country = (String) countryByChannel.get(channel);
         // Channels with no detected region get no rank and so sort after every ranked one.
         if (country != null && rank.get(country) == null) {
            rank.put(country, rank.size());
         }
      }

      return CollectionsKt.plus(sortedSports, CollectionsKt.sortedWith(rest, new RegionRankComparator(countryByChannel, rank)));
   }

   // Lower-cases and splits on every run of characters that are not letters, digits or '+'.
   public final List tokenize(String name) {
      // Locale.ROOT keeps lower-casing independent of the device locale, so tokens compare against
      // the lower-case tables the same way everywhere.
      String lower = name.toLowerCase(Locale.ROOT);
      lower.getClass();
      Iterable parts = new Regex("[^\\p{L}\\p{N}+]+").split(lower, 0);
      ArrayList tokens = new ArrayList<>();
      for (Object part : parts) {
         // Empty pieces are dropped, so no returned token is ever empty and a name made only of
         // separators yields an empty list.
         if (((String) part).length() > 0) {
            tokens.add(part);
         }
      }
      return tokens;
   }
}
