// Decides whether a Wikipedia search hit is the page of a given cast member: same name, and described as a person.
package unnamed

object TitleMatcher {
    private val qualifier = Regex("""\s*\(([^)]*)\)\s*$""")
    private val person = Regex(
        """(?i)\b(actor|actress|performer|comedian|entertainer|singer|rapper|musician|presenter|host|model|director|filmmaker|producer|writer|screenwriter|voice|dancer|personality|athlete|footballer|wrestler|born)\b|\b(1[89]|20)\d\d\s*[–-]""",
    )

    /**
     * [pageTitle] without a trailing "(…)" must be [name] (ignoring case, accents and punctuation), and the page's
     * description or title qualifier must describe a person; an empty description is accepted.
     */
    fun matches(name: String, pageTitle: String, pageDescription: String): Boolean {
        val wanted = TitleParser.normalize(name)
        if (wanted.isEmpty() || TitleParser.normalize(pageTitle.replace(qualifier, "")) != wanted) return false
        val tag = qualifier.find(pageTitle)?.groupValues?.get(1).orEmpty()
        return pageDescription.isBlank() || person.containsMatchIn(pageDescription) || person.containsMatchIn(tag)
    }
}
