package su.seltenix.control

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Математика полёта модели корабля: поза по времени (yaw / pitch / roll / zoom / смещение центра),
 * проекция вершин в 2D и список команд закраски из [ShipModel].
 *
 *   Вход:  t (секунды), размер окна, модель.
 *   Выход: параметры позы, проекция в 2D, список команд закраски в [ShipFrame],
 *          отсортированный по глубине (дальние первыми).
 */
object ShipFlight {

    const val F = 4.0             // фокус
    const val CAM_Z = 3.2         // дистанция камеры
    const val COVER_FRAC = 0.80   // какую долю короткой стороны окна охватывает корабль

    const val BASE_AX = 0.36      // базовый наклон (pitch), рад
    const val BASE_AY = -0.95     // базовый yaw, рад
    const val SPIN_S = 6.0        // время одного оборота yaw, сек
    const val PITCH_AMP = 0.16    // амплитуда наклона вокруг ox, рад
    const val PITCH_PERIOD_S = 3.1
    const val ROLL_AMP = 0.30     // амплитуда крена вокруг oz, рад
    const val ROLL_PERIOD_S = 4.2

    const val ZOOM_OUT = 1.0      // зум по окончании входа
    const val ZOOM_IN = 0.55      // зум в начале входа
    const val FLIGHT_HOLD_S = 3600.0

    const val ENTER_S = 2.2   // длительность входа, сек: прогресс 0→1 (easeOut)

    // маршрут блуждания центра: ломаная из вершин ROUTE_PTS, сегменты по ROUTE_SEG_S секунд
    const val ROUTE_PAUSE_S = 0.6 // пауза после входа до начала маршрута, сек
    const val ROUTE_X_CAP = 0.20  // доля ширины окна под смещение по X
    const val ROUTE_Y_CAP = 0.25  // доля высоты окна под смещение по Y

    // коэффициенты слоёв звёзд для параллакса от крена и наклона
    val STAR_LAYER_K = floatArrayOf(120f, 220f, 360f)

    // множители слоёв звёзд для дрейфа против смещения корабля по маршруту
    val STAR_ROUTE_MULT = floatArrayOf(0.8f, 1.3f, 1.9f)

    private const val ROUTE_LEFT = 0.2
    private const val ROUTE_UP1 = 0.13888888888888887
    private const val ROUTE_UP2 = 1.0 / 9.0
    private const val ROUTE_RIGHT_END = 0.14999999999999997
    private val ROUTE_PTS = listOf(             // вершины маршрута в долях окна
        doubleArrayOf(0.0, 0.0),
        doubleArrayOf(0.0, -ROUTE_UP1),
        doubleArrayOf(-ROUTE_LEFT, -ROUTE_UP1),
        doubleArrayOf(-ROUTE_LEFT, -(ROUTE_UP1 + ROUTE_UP2)),
        doubleArrayOf(ROUTE_RIGHT_END, -(ROUTE_UP1 + ROUTE_UP2)),
        doubleArrayOf(0.0, 0.0),
    )
    private val ROUTE_SEG_S = doubleArrayOf(2.0, 2.0, 1.8, 2.6, 2.4)
    val ROUTE_CYCLE_S = ROUTE_SEG_S.sum()

    /** t-range: 0..[ENTER_S] прогресс входа с 0 до 1 (easeOut), затем держим 1. */
    fun enterFrac(t: Double): Double {
        // Clamping keeps negative or late t inside easeOut's 0..1 domain.
        val x = (t / ENTER_S).coerceIn(0.0, 1.0)
        return easeOut(x)
    }

    /** Параметры позы корабля на момент времени. */
    data class Pose(
        val ay: Double,
        val ax: Double,
        val roll: Double,
        val zoom: Double,
        val enter: Double,      // 0..1 — прогресс входа
        val pitchDelta: Double, // добавка к наклону сверх BASE_AX
        val fx: Double,         // смещение центра по X — доли ширины
        val fy: Double,         // Y — доли высоты
        val vx: Double,         // скорость смещения по маршруту
        val vy: Double,
    )

    /** easeOut (куб). */
    fun easeOut(f: Double): Double = 1 - (1 - f) * (1 - f) * (1 - f)
    /** smoothstep: плавный разгон и торможение на сегменте. */
    fun smooth(u: Double): Double = u * u * (3 - 2 * u)

    /** Номер сегмента маршрута и доля пройденного в нём; null до начала маршрута. */
    private fun routeLocate(t: Double): Pair<Int, Double>? {
        var u = t - ENTER_S - ROUTE_PAUSE_S
        /**
         * The route is silent through the entry and the pause, 2.8 s in total.
         */
        if (u <= 0.0) return null // вход и пауза перед маршрутом
        u %= ROUTE_CYCLE_S
        for (i in ROUTE_SEG_S.indices) {
            if (u < ROUTE_SEG_S[i]) return i to (u / ROUTE_SEG_S[i])
            u -= ROUTE_SEG_S[i]
        }
        /**
         * Reached only when floating-point remainders leave u at or just past the last segment's
         * end; it pins the ship to the end of the last segment.
         */
        return (ROUTE_SEG_S.size - 1) to 1.0
    }

    /** Смещение центра по маршруту в долях окна. */
    fun routeOffset(t: Double): DoubleArray {
        val (i, u) = routeLocate(t) ?: return doubleArrayOf(0.0, 0.0)
        val k = smooth(u)
        val (ax, ay) = ROUTE_PTS[i]
        // ROUTE_PTS has one more vertex than ROUTE_SEG_S has segments, so i + 1 is always a valid
        // index. The last vertex equals the first, so each cycle closes without a jump.
        val (bx, by) = ROUTE_PTS[i + 1]
        return doubleArrayOf(ax + (bx - ax) * k, ay + (by - ay) * k)
    }

    /** Скорость смещения по маршруту (доли/с). */
    fun routeVelocity(t: Double): DoubleArray {
        val (i, u) = routeLocate(t) ?: return doubleArrayOf(0.0, 0.0)
        val (ax, ay) = ROUTE_PTS[i]
        val (bx, by) = ROUTE_PTS[i + 1]
        // Derivative of smooth(u) = 3u² − 2u³ is 6u(1 − u), divided by the segment length to get
        // per-second speed. For u = 0.5 on a 2.0 s segment: 6·0.25/2 = 0.75 of the segment vector
        // per second. Speed is zero at both segment ends.
        val speed = 6.0 * u * (1.0 - u) / ROUTE_SEG_S[i] // d/dt smooth
        return doubleArrayOf((bx - ax) * speed, (by - ay) * speed)
    }

    /**
     * Масштаб смещения по маршруту по X/Y (не больше 1), чтобы корабль
     * с полуразмером shipHalf оставался в пределах окна.
     */
    fun routeFit(w: Float, h: Float, shipHalf: Float): FloatArray {
        // Margins are floored at 1 px so the scale stays positive when the ship is wider than the
        // window.
        val mx = (w / 2f - shipHalf).coerceAtLeast(1f)
        val my = (h / 2f - shipHalf).coerceAtLeast(1f)
        // Example: w = 1000 and shipHalf = 400 give mx = 100 against a cap of 200 px, so fx = 0.5.
        val fx = minOf(1.0, mx / (w * ROUTE_X_CAP)).toFloat()
        val fy = minOf(1.0, my / (h * ROUTE_Y_CAP)).toFloat()
        return floatArrayOf(fx, fy)
    }

    fun pose(t: Double): Pose {
        // крен и качание наклона нарастают от нуля до полной амплитуды за ENTER_S
        val ramp = (t / ENTER_S).coerceIn(0.0, 1.0)
        // With ramp at 0 when t = 0, roll and pitch start level and reach full amplitude at
        // ENTER_S.
        val roll = sin(t * (2 * PI) / ROLL_PERIOD_S) * ROLL_AMP * ramp
        val pitchDelta = sin(t * (2 * PI) / PITCH_PERIOD_S) * PITCH_AMP * ramp
        val (fx, fy) = routeOffset(t)
        val (vx, vy) = routeVelocity(t)
        return Pose(
            ay = BASE_AY + 2 * PI * t / SPIN_S,
            ax = pitchDelta + BASE_AX,
            roll = roll,
            zoom = enterFrac(t) * (ZOOM_OUT - ZOOM_IN) + ZOOM_IN,
            enter = enterFrac(t),
            pitchDelta = pitchDelta,
            fx = fx, fy = fy, vx = vx, vy = vy,
        )
    }

    /** Проектируем вершину: ay (yaw) → ax (pitch) → roll, затем перспектива. */
    fun project(vx: Double, vy: Double, vz: Double, ay: Double, ax: Double, roll: Double): DoubleArray {
        var x = cos(ay) * vx + sin(ay) * vz
        var z = -sin(ay) * vx + cos(ay) * vz
        var y = cos(ax) * vy - sin(ax) * z
        z = sin(ax) * vy + cos(ax) * z
        val rx = cos(roll) * x - sin(roll) * y
        val ry = sin(roll) * x + cos(roll) * y
        x = rx; y = ry
        // z grows away from the camera, so farther points shrink. At z = 0, k = 4/7.2 ≈ 0.56.
        val den = z + F + CAM_Z
        val k = F / den
        return doubleArrayOf(x * k, y * k, z)
    }

    /** Глубина грани = среднее z её проецированных точек. */
    fun faceDepth(face: IntArray, depths: DoubleArray): Double {
        var s = 0.0
        for (i in face.indices) s += depths[face[i]]
        return s / face.size
    }

    /**
     * Добавляет в [out] команды кадра для [model] в позе [pose] и окне w×h:
     * грани разбиваются на треугольники, вместе с рёбрами сортируются по убыванию глубины.
     */
    fun buildFrame(
        model: ShipModel, pose: Pose, w: Float, h: Float, out: ShipFrame,
    ) {
        val nv = model.vertexCount
        val px = DoubleArray(nv)
        val py = DoubleArray(nv)
        val pz = DoubleArray(nv)
        for (i in 0 until nv) {
            val v = project(
                model.vertices[i * 3],
                model.vertices[i * 3 + 1],
                model.vertices[i * 3 + 2],
                pose.ay, pose.ax, pose.roll,
            )
            px[i] = v[0]; py[i] = v[1]; pz[i] = v[2]
        }
        var radius = 0.0
        for (i in 0 until nv) {
            val r = max(abs(px[i]), abs(py[i]))
            radius = max(radius, r)
        }
        // Zero radius (no vertices, or all projected to the origin) would divide by zero below.
        // The frame is then left untouched.
        if (radius <= 0.0) return

        // радиус проекции вписывается в короткую сторону × COVER_FRAC
        val pxPerUnit = (min(w, h).toDouble() * COVER_FRAC) / (radius * 2.0) * pose.zoom
        // This equals min(w, h)·COVER_FRAC/2·zoom. For an 800 px short side that is 320·zoom, or
        // 176 px at ZOOM_IN.
        val shipHalf = (radius * pxPerUnit).toFloat()

        // центр смещается по маршруту в пределах, допустимых routeFit
        val (fitX, fitY) = routeFit(w, h, shipHalf)
        val cx = w / 2f + (w * (pose.fx * fitX)).toFloat()
        val cy = h / 2f + (h * (pose.fy * fitY)).toFloat()

        // во время входа корабль поднимается из-под нижнего края к центру
        val enterK = pose.enter.toFloat()
        // At enter = 0 the offset is h/2 + shipHalf, so with cy = h/2 the ship sits wholly below
        // the bottom edge. At enter = 1 the offset is 0.
        val cyShown = cy + (1f - enterK) * (h / 2f + shipHalf)

        val sx = FloatArray(nv) { (px[it] * pxPerUnit + cx).toFloat() }
        val sy = FloatArray(nv) { (py[it] * pxPerUnit + cyShown).toFloat() }
        out.centerY = cyShown
        out.shipHalf = shipHalf

        // Hull faces take precedence whenever the model supplies any.
        val faces = if (model.hullFaces.isNotEmpty()) model.hullFaces else model.faces

        val n = faces.size + model.edgeCount
        val depthCmds = ArrayList<Pair<Double, ShipFrame.Cmd>>(n)
        for (poly in faces) {
            // многоугольник раскладывается веером от первой вершины
            for (k in 1 until poly.size - 1) {
                val a = poly[0]
                val b = poly[k]
                val c = poly[k + 1]
                val depth = (pz[a] + pz[b] + pz[c]) / 3.0
                val pts = floatArrayOf(sx[a], sy[a], sx[b], sy[b], sx[c], sy[c])
                depthCmds.add(depth to ShipFrame.Fill(pts, depth))
            }
        }
        for (e in 0 until model.edgeCount) {
            val a = model.edges[e * 2]
            val b = model.edges[e * 2 + 1]
            val depth = (pz[a] + pz[b]) / 2.0
            depthCmds.add(depth to ShipFrame.Edge(sx[a], sy[a], sx[b], sy[b], depth))
        }
        // дальние (большая z) рисуются первыми
        depthCmds.sortByDescending { it.first }
        // Commands are appended, so out must be cleared by the caller between frames.
        for (item in depthCmds) out.commands.add(item.second)
    }

    /** Параллакс слоя звёзд от крена и наклона: `(-k*roll, -k*pitchDelta)`. */
    fun starOffset(roll: Double, pitchDelta: Double, layerK: Float): FloatArray {
        return floatArrayOf((-layerK * roll).toFloat(), (-layerK * pitchDelta).toFloat())
    }

    /** Дрейф слоя звёзд против смещения корабля по маршруту, в пикселях. */
    fun starRouteDrift(fx: Double, fy: Double, fitX: Float, fitY: Float, w: Float, h: Float, mult: Float): FloatArray {
        return floatArrayOf((-mult * fx * fitX * w).toFloat(), (-mult * fy * fitY * h).toFloat())
    }
}
