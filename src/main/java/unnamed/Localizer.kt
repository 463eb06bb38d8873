// The app's in-code translation table: the chosen language, its right-to-left flag and translate().
package unnamed

import android.content.Context

/**
 * Texts are written in English in the code and looked up here by that English text; a text with
 * no entry for the chosen language comes back unchanged, so it shows in English.
 */
object Localizer {
    /**
     * fa and he are not offered in LanguageSource, yet they still count as right-to-left; ur
     * reports right-to-left even though its texts come back in English.
     */
    private val rtlLanguages = setOf("ar", "ur", "fa", "he")

    /**
     * Only setAppLanguage changes this. It starts as "en", which has no table, so every text
     * returns unchanged until another language is set.
     */
    var language: String = "en"
        private set

    /**
     * Lookup goes by language code, then by the exact English text. Keys are case-sensitive: with
     * "fr" chosen, "Settings" gives "Paramètres", but "settings" comes back as "settings". A
     * language without a table, such as "es" missing a key or "nl" missing entirely, returns the
     * English text unchanged.
     */
    private val tables: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            "Choose your language" to "Elige tu idioma", "Before you start" to "Antes de empezar",
            "I understand" to "Entendido", "Exit" to "Salir", "Cancel" to "Cancelar", "OK" to "Aceptar",
            "Settings" to "Ajustes", "Search" to "Buscar", "Account" to "Cuenta", "Home" to "Inicio",
            "Live TV" to "TV en directo", "Movies" to "Películas", "Series" to "Series",
            "TV Guide" to "Guía de TV", "Watch Now" to "Ver ahora", "Language" to "Idioma",
            "Light" to "Claro", "Dark" to "Oscuro", "Back" to "Atrás", "Later" to "Más tarde",
            "channels" to "canales", "titles" to "títulos", "shows" to "series",
            "Removed" to "Eliminado", "Nothing to remove" to "Nada que eliminar",
            "Enter PIN" to "Introduce el PIN", "Wrong PIN" to "PIN incorrecto",
        ),
        "fr" to mapOf(
            "Choose your language" to "Choisissez votre langue", "Before you start" to "Avant de commencer",
            "I understand" to "J'ai compris", "Exit" to "Quitter", "Cancel" to "Annuler", "OK" to "OK",
            "Settings" to "Paramètres", "Search" to "Rechercher", "Account" to "Compte", "Home" to "Accueil",
            "Live TV" to "TV en direct", "Movies" to "Films", "Series" to "Séries",
            "TV Guide" to "Guide TV", "Watch Now" to "Regarder", "Language" to "Langue",
            "Light" to "Clair", "Dark" to "Sombre", "Back" to "Retour", "Later" to "Plus tard",
            "channels" to "chaînes", "titles" to "titres", "shows" to "séries",
            "Removed" to "Supprimé", "Nothing to remove" to "Rien à supprimer",
            "Enter PIN" to "Saisissez le code PIN", "Wrong PIN" to "Code PIN incorrect",
        ),
        "de" to mapOf(
            "Choose your language" to "Sprache wählen", "Before you start" to "Bevor du beginnst",
            "I understand" to "Verstanden", "Exit" to "Beenden", "Cancel" to "Abbrechen", "OK" to "OK",
            "Settings" to "Einstellungen", "Search" to "Suchen", "Account" to "Konto", "Home" to "Start",
            "Live TV" to "Live-TV", "Movies" to "Filme", "Series" to "Serien",
            "TV Guide" to "TV-Programm", "Watch Now" to "Jetzt ansehen", "Language" to "Sprache",
            "Light" to "Hell", "Dark" to "Dunkel", "Back" to "Zurück", "Later" to "Später",
            "channels" to "Sender", "titles" to "Titel", "shows" to "Serien",
            "Removed" to "Entfernt", "Nothing to remove" to "Nichts zu entfernen",
            "Enter PIN" to "PIN eingeben", "Wrong PIN" to "Falsche PIN",
        ),
        "ar" to mapOf(
            "Choose your language" to "اختر لغتك", "Before you start" to "قبل أن تبدأ",
            "I understand" to "فهمت", "Exit" to "خروج", "Cancel" to "إلغاء", "OK" to "موافق",
            "Settings" to "الإعدادات", "Search" to "بحث", "Account" to "الحساب", "Home" to "الرئيسية",
            "Live TV" to "البث المباشر", "Movies" to "أفلام", "Series" to "مسلسلات",
            "TV Guide" to "دليل التلفاز", "Watch Now" to "شاهد الآن", "Language" to "اللغة",
            "Light" to "فاتح", "Dark" to "داكن", "Back" to "رجوع", "Later" to "لاحقًا",
            "channels" to "قنوات", "titles" to "عناوين", "shows" to "مسلسلات",
            "Removed" to "تمت الإزالة", "Nothing to remove" to "لا شيء لإزالته",
            "Enter PIN" to "أدخل الرمز", "Wrong PIN" to "رمز خاطئ",
        ),
    )

    /** The text in the chosen language, or [text] itself when the table has no entry. */
    fun translate(text: String): String = tables[language]?.get(text) ?: text

    /**
     * The check compares the stored code exactly: "ar" is right-to-left, while "AR" is not.
     */
    fun isRtl(): Boolean = language in rtlLanguages

    /** Switches the texts to [code]; an empty code means English. */
    fun setAppLanguage(context: Context, code: String) {
        // Any code is stored as given, without checking it against LanguageSource. An unknown code
        // such as "xx" makes translate() return English for every text and isRtl() return false;
        // an empty code becomes "en".
        language = code.ifEmpty { "en" }
    }
}
