package su.seltenix.control

/**
 * Список команд закраски для одного кадра. [ShipFlight.buildFrame] добавляет их
 * упорядоченными по глубине (от дальней к ближней), чтобы UI просто прогнал список по порядку.
 */
class ShipFrame {
    /**
     * Implemented by Fill and Edge, which the UI tells apart by type.
     */
    interface Cmd

    /** Залитый треугольник: [pts] — координаты x/y трёх вершин. */
    data class Fill(val pts: FloatArray, val depth: Double = 0.0) : Cmd

    /** Линия (ребро модели). */
    data class Edge(
        val x1: Float, val y1: Float, val x2: Float, val y2: Float,
        val depth: Double = 0.0,
    ) : Cmd

    /**
     * Filled by buildFrame in far-to-near order and never cleared here.
     */
    val commands: ArrayList<Cmd> = ArrayList()

    /** Центр корабля по Y на экране ([ShipFlight.buildFrame]); NaN, пока кадр не построен. */
    var centerY: Float = Float.NaN

    /** Полуразмер корабля в px текущего кадра. */
    var shipHalf: Float = 0f
}
