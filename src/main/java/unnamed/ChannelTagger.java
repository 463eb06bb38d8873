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

public final class ChannelTagger {
   public static final ChannelTagger INSTANCE = new ChannelTagger();
   /**
    * Matched as substrings inside a token, so "eurosport" counts through "sport".
    */
   public static final List sportWords = yg.o(new String[]{"sport", "deport", "desport", "football", "futbol", "soccer", "cricket", "rugby"});
   /**
    * Tokens that contain a sport word but must not count; only an exact whole-token match excludes
    * one.
    */
   public static final Set excludedSportWords = SetFactory.of(new String[]{"passport", "transport"});
   /**
    * Matched against whole tokens after trailing '+' signs are stripped, so "espn+" counts as
    * "espn".
    */
   public static final Set sportLeagues = SetFactory.of(new String[]{"ppv", "nfl", "nba", "wnba", "nhl", "mlb", "mls", "epl", "efl", "spfl", "uefa", "fifa", "ufc", "wwe", "afl", "nrl", "f1", "motogp", "formula", "racing", "golf", "tennis", "boxing", "wrestling", "snooker", "darts", "dazn", "espn", "ssc", "setanta", "fite", "gaago", "laliga"});
   /**
    * Consulted only for names whose first token is "live"; any of these tokens then rules the name
    * out.
    */
   public static final Set nonSportTags = SetFactory.of(new String[]{"christmas", "xmas", "news", "music", "radio", "religious", "kids", "movies", "cinema", "webcams"});
   public static final Set qualityTags = SetFactory.of(new String[]{"live", "sports", "sport", "int", "vip", "4k", "uhd", "fhd", "hd", "sd"});
   /**
    * The only codes honoured at the end of a name, so a trailing "de" is not read as a country
    * even though countryAliases knows it.
    */
   public static final Set countryCodes = SetFactory.of(new String[]{"uk", "gb", "us", "usa", "pt"});
   /**
    * Maps a short code to the region tag detectCountry returns; several codes fold into one tag,
    * e.g. "gbr" and "gb" both give "uk".
    */
   public static final Map countryAliases = MapFactory.of(new SubtitleFile[]{SubtitleFiles.of("uk", "uk"), SubtitleFiles.of("gb", "uk"), SubtitleFiles.of("gbr", "uk"), SubtitleFiles.of("us", "us"), SubtitleFiles.of("usa", "us"), SubtitleFiles.of("pt", "pt"), SubtitleFiles.of("prt", "pt"), SubtitleFiles.of("ie", "ie"), SubtitleFiles.of("ca", "ca"), SubtitleFiles.of("au", "au"), SubtitleFiles.of("nz", "nz"), SubtitleFiles.of("in", "in"), SubtitleFiles.of("inr", "in"), SubtitleFiles.of("pk", "pk"), SubtitleFiles.of("ar", "arab"), SubtitleFiles.of("af", "africa"), SubtitleFiles.of("ku", "kurd"), SubtitleFiles.of("nl", "nl"), SubtitleFiles.of("it", "it"), SubtitleFiles.of("fr", "fr"), SubtitleFiles.of("de", "de"), SubtitleFiles.of("es", "es"), SubtitleFiles.of("pl", "pl"), SubtitleFiles.of("tr", "tr"), SubtitleFiles.of("ro", "ro"), SubtitleFiles.of("ru", "ru"), SubtitleFiles.of("gr", "gr"), SubtitleFiles.of("al", "al"), SubtitleFiles.of("se", "se"), SubtitleFiles.of("dk", "dk"), SubtitleFiles.of("be", "be"), SubtitleFiles.of("br", "br"), SubtitleFiles.of("bd", "bd"), SubtitleFiles.of("sc", "scot")});
   /**
    * Searched in list order and the first whole-phrase match wins; phrases must be lower case to
    * ever match, because the joined tokens are.
    */
   public static final List countryNameHints = yg.o(new SubtitleFile[]{SubtitleFiles.of("united kingdom", "uk"), SubtitleFiles.of("great britain", "uk"), SubtitleFiles.of("britain", "uk"), SubtitleFiles.of("british", "uk"), SubtitleFiles.of("england", "uk"), SubtitleFiles.of("united states", "us"), SubtitleFiles.of("portugal", "pt"), SubtitleFiles.of("portuguese", "pt"), SubtitleFiles.of("ireland", "ie"), SubtitleFiles.of("irish", "ie"), SubtitleFiles.of("canada", "ca"), SubtitleFiles.of("australia", "au"), SubtitleFiles.of("new zealand", "nz"), SubtitleFiles.of("india", "in"), SubtitleFiles.of("indian", "in"), SubtitleFiles.of("pakistan", "pk"), SubtitleFiles.of("germany", "de"), SubtitleFiles.of("german", "de"), SubtitleFiles.of("france", "fr"), SubtitleFiles.of("french", "fr"), SubtitleFiles.of("italy", "it"), SubtitleFiles.of("italian", "it"), SubtitleFiles.of("spain", "es"), SubtitleFiles.of("spanish", "es"), SubtitleFiles.of("netherlands", "nl"), SubtitleFiles.of("netherland", "nl"), SubtitleFiles.of("poland", "pl"), SubtitleFiles.of("polish", "pl"), SubtitleFiles.of("turkey", "tr"), SubtitleFiles.of("turkish", "tr"), SubtitleFiles.of("romania", "ro"), SubtitleFiles.of("russia", "ru"), SubtitleFiles.of("greece", "gr"), SubtitleFiles.of("greek", "gr"), SubtitleFiles.of("albania", "al"), SubtitleFiles.of("hungary", "hu"), SubtitleFiles.of("lithuania", "lt"), SubtitleFiles.of("peru", "pe"), SubtitleFiles.of("slovakia", "sk"), SubtitleFiles.of("slovokia", "sk"), SubtitleFiles.of("scandinavia", "scan"), SubtitleFiles.of("afghanistan", "afg"), SubtitleFiles.of("iran", "ir"), SubtitleFiles.of("china", "cn"), SubtitleFiles.of("chinese", "cn"), SubtitleFiles.of("vietnam", "vn"), SubtitleFiles.of("thailand", "th"), SubtitleFiles.of("malaysia", "my"), SubtitleFiles.of("malaysian", "my"), SubtitleFiles.of("indonesia", "id"), SubtitleFiles.of("indonesian", "id"), SubtitleFiles.of("singapore", "sg"), SubtitleFiles.of("nepal", "np"), SubtitleFiles.of("sri lanka", "lk"), SubtitleFiles.of("argentina", "arg"), SubtitleFiles.of("africa", "africa"), SubtitleFiles.of("african", "africa"), SubtitleFiles.of("arabic", "arab"), SubtitleFiles.of("arab", "arab"), SubtitleFiles.of("brazil", "br"), SubtitleFiles.of("brasil", "br"), SubtitleFiles.of("belgium", "be"), SubtitleFiles.of("sweden", "se"), SubtitleFiles.of("norway", "no"), SubtitleFiles.of("denmark", "dk")});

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
      String joined = " " + ListUtils.join(tokens, " ", null, null, 0, null, null, 62, null) + " ";
      for (SubtitleFile hint : (List<SubtitleFile>) countryNameHints) {
         String phrase = (String) hint.first();
         String mapped = (String) hint.second();
         if (StringUtils.contains(joined, " " + phrase + " ", false, 2, null)) {
            return mapped;
         }
      }

      // Last resort, traced with "Sport TV PT": "sport" is a quality tag, "tv" is no alias and no
      // phrase matches, so the trailing "pt" yields "pt".
      String lastToken = (String) ListUtils.lastOrNull(tokens);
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
               if (StringUtils.contains(token, (String) iterator.next(), false, 2, null)) {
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
            if (sportLeagues.contains(StringUtils.trimEnd(token, '+'))) {
               return true;
            }
         }
      }

      // A name starting with "live" counts unless some token marks a non-sport channel.
      if (Equality.areEqual(ListUtils.first(tokens), "live")) {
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
      Map countryByChannel = new LinkedHashMap<>(MathUtils.coerceAtLeast(fp0.d(CollectionsSizes.sizeOrDefault(channels, 10)), 16));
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

      SubtitleFile split = new SubtitleFile(sports, others);
      List sportsList = (List) split.first();
      Iterable rest = (List) split.second();
      // Within the sports group, region matters only as uk versus everything else.
      List sortedSports = ListUtils.sortedWith(sportsList, new UkFirstComparator(countryByChannel));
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

      return ListUtils.plus(sortedSports, ListUtils.sortedWith(rest, new RegionRankComparator(countryByChannel, rank)));
   }

   // Lower-cases and splits on every run of characters that are not letters, digits or '+'.
   public final List tokenize(String name) {
      // Locale.ROOT keeps lower-casing independent of the device locale, so tokens compare against
      // the lower-case tables the same way everywhere.
      String lower = name.toLowerCase(Locale.ROOT);
      lower.getClass();
      Iterable parts = new cd1("[^\\p{L}\\p{N}+]+").k(lower, 0);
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
