/*
 * Holds one post filter: a pattern, the chans, boards and fields it covers, and its action.
 * Constructor defaults build the regex, and unless isRegex is set the pattern is escaped, so "a.b"
 * matches only the literal "a.b".
 */
package one.phobos.omnichan.models

/**
 * filterRegex is fixed at construction, so later assignments to pattern do not change what it
 * matches.
 */
data class Filter(
        var pattern: String = "",
        var chans: List<String> = listOf(),
        var allChans: Boolean = true,

        var boards: List<String> = listOf(),
        var allBoards: Boolean = true,

        var action: Int = 0,
        var filterType: List<Int> = listOf(), // Values are the FILTER_* constants

        val isRegex: Boolean = false,
        val ignoreCase: Boolean = false,

        val regexPattern: String =
                    if(!isRegex)
                        "" + Regex.escape(pattern) + ""
                    else
                        pattern,
        val filterRegex: Regex =
                if(ignoreCase)
                    Regex(regexPattern, RegexOption.IGNORE_CASE)
                else
                    Regex(regexPattern)

) {
    companion object {
        /**
         * Values for action; the default of 0 means hide.
         */
        val ACTION_HIDE = 0
        val ACTION_MINIMIZE = 1
        val ACTION_HIGHLIGHT = 2

        val FILTER_SUBJECT = 0
        val FILTER_COMMENT = 1
        val FILTER_ID = 2
        val FILTER_FILENAME = 3
        val FILTER_TRIPCODE = 4
        val FILTER_NAME = 5
        val FILTER_FLAG = 6
    }
}
