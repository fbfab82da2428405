package su.seltenix.control

/**
 * Чистые правила раскладки чипов чата (юнит-тестируемые, без Android-вью).
 */
object ChatChipsRules {

    /** Зазор (dp) под сеткой чипов. */
    const val BOTTOM_GAP_DP = 8

    /**
     * Высота расшторенной сетки: не больше доступной высоты. 0/неизмеренное → 0.
     */
    fun expandedGridHeight(gridMeasured: Int, available: Int): Int =
        if (available <= 0 || gridMeasured <= 0) 0 else minOf(gridMeasured, available)

    /**
     * Низ сетки ([gridTop] + [gridHeight]) не заходит ниже [inputTop] за вычетом зазора [gapPx].
     */
    fun gridBottomNoOverlap(gridTop: Int, gridHeight: Int, inputTop: Int, gapPx: Int): Boolean {
        // The gap counts against the grid. Top 100, height 200, input 308 and gap 8 gives 300 ≤
        // 300, which is true; one pixel taller is false.
        return gridTop + gridHeight <= inputTop - gapPx
    }

    /**
     * Измеренная сетка помещается в доступную высоту без прокрутки.
     */
    fun fitsWithoutScroll(gridMeasured: Int, available: Int): Boolean =
        available > 0 && gridMeasured in 1..available

    /** Клавиатура открылась при развёрнутой сетке → свернуть. Свёрнутая/нет клавиатуры → нет. */
    fun collapseOnKeyboard(imeVisible: Boolean, expanded: Boolean): Boolean =
        imeVisible && expanded
}
