// The languages the app offers, each with its code, its own name and its English name.
package unnamed

/**
 * The code is the key passed to Localizer.setAppLanguage and to the subtitle cache read.
 */
data class LanguageOption(val code: String, val nativeName: String, val displayName: String)

object LanguageSource {
    /**
     * Only es, fr, de and ar have Localizer tables; choosing, for example, "it" leaves every text
     * in English.
     */
    val languages: List<LanguageOption> = listOf(
        LanguageOption("en", "English", "English"),
        LanguageOption("es", "Español", "Spanish"),
        LanguageOption("fr", "Français", "French"),
        LanguageOption("de", "Deutsch", "German"),
        LanguageOption("it", "Italiano", "Italian"),
        LanguageOption("pt", "Português", "Portuguese"),
        LanguageOption("nl", "Nederlands", "Dutch"),
        LanguageOption("pl", "Polski", "Polish"),
        LanguageOption("tr", "Türkçe", "Turkish"),
        LanguageOption("ar", "العربية", "Arabic"),
        LanguageOption("ur", "اردو", "Urdu"),
        LanguageOption("hi", "हिन्दी", "Hindi"),
    )

    /**
     * Matching is exact and case-sensitive, so "EN" gives null, and an unknown code also gives
     * null.
     */
    fun optionFor(code: String): LanguageOption? = languages.firstOrNull { it.code == code }
}
