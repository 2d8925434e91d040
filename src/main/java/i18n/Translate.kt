package i18n

/** The text in the user's language; the app ships English only, so the text itself. */
fun translate(text: String): String = text
