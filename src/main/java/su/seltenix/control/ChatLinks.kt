package su.seltenix.control

import java.util.ArrayList

/**
 * Разбор URL в тексте чата.
 *
 * Даёт диапазоны, чтобы вёрстка могла вставить кликабельный спан на «чистый»
 * URL, а остальное оставить обычным текстом.
 */
object ChatLinks {
    /**
     * end is exclusive, so text.substring(start, end) equals url.
     */
    data class LinkRange(val start: Int, val end: Int, val url: String)

    private val URL_RE = Regex("https?://[^\\s<>«»\"']+", RegexOption.IGNORE_CASE)

    // Хвостовая пунктуация, которая часто приклеивается к URL в конце
    // предложения или элемента списка.
    private const val TRAILING = ".,;:!?]>}»\"'”’…—–"

    fun findLinks(text: String): List<LinkRange> {
        val out = ArrayList<LinkRange>()
        for (m in URL_RE.findAll(text)) {
            var url = m.value
            // end is trimmed one step per dropped character, so the range still covers exactly
            // url.
            var end = m.range.last + 1
            // убираем хвостовую пунктуацию и лишние закрывающие скобки по одному символу
            while (url.isNotEmpty()) {
                val last = url.last()
                if (last == ')') {
                    // A ')' is dropped only while closing brackets outnumber opening ones, so
                    // "x_(y)" keeps its bracket but "(see a.b/x)" loses the last one.
                    if (url.count { it == '(' } < url.count { it == ')' }) {
                        url = url.dropLast(1)
                        end -= 1
                        continue
                    }
                } else if (TRAILING.indexOf(last) >= 0) {
                    url = url.dropLast(1)
                    end -= 1
                    continue
                }
                break
            }
            // отбраковываем «URL» с пустым хостом и без точки или двоеточия:
            // случайный "https://" без контента не кликаем
            if (!url.substringAfter("://", "").let { rest ->
                    rest.isNotEmpty() && (rest.contains('.') || rest.contains(':'))
                }
            ) continue
            // Trimming only shortens the tail, so the match start stays valid.
            out += LinkRange(m.range.first, end, url)
        }
        return out
    }
}
