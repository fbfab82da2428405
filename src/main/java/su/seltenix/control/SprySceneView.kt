package su.seltenix.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The Spry opening scene, drawn on a Canvas: the title, an orbit of icons
 * that morph into hub nodes, a welcome line, a perspective text crawl and
 * the end credits.
 *
 * All times t below are SCALED seconds (TIME_SCALE × real seconds).
 */
class SprySceneView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    // ---- Text content ----
    @Volatile var crawlText: String = ""        // scrolls up, perspective-shrink
    @Volatile var welcomeText: String = ""      // shown from T_WELCOME
    @Volatile var creditsText: String = ""      // centered credits after the crawl
    @Volatile var hintText: String = ""         // bottom muted hint

    /** Tap on the drawn email line. */
    var onEmailTap: (() -> Unit)? = null

    /** Fired once when the credits first appear. */
    var onCreditsShown: (() -> Unit)? = null
    private var creditsShown = false

    /** Hit rect of the drawn email line, recomputed every frame. */
    private var emailRect: RectF? = null

    /** Fired once when the whole scene has finished. */
    var onFinish: (() -> Unit)? = null

    /**
     * When true the credits stay up and the timed finish is skipped; the
     * scene then ends on notifyMusicStopped() (or a tap).
     */
    @Volatile private var holdForMusic: Boolean = false
    private var finished = false

    fun holdCreditsForMusic() {
        // start() resets this flag, so it takes effect only when called after start().
        holdForMusic = true
    }

    /** Ends the scene when the music stops, if the credits are held for it. */
    fun notifyMusicStopped() {
        if (holdForMusic) finishOnce()
    }

    // ---- Loop state ----
    private var running = false
    /**
     * Zero means never started, and onDraw then uses t = 0. This is wall-clock time, and
     * pausedAtMs uses the same clock.
     */
    private var startWallMs = 0L
    private var pausedAtMs = 0L
    private var crawlLayout: CrawlLayout? = null
    private var crawlBasePx = 0f

    private fun measureAt(text: String, sizePx: Float): Float {
        paintProbe.textSize = sizePx
        return paintProbe.measureText(text)
    }

    /** Remembers the tap area of a line that contains the email address. */
    private fun noteEmailBounds(text: String, sizePx: Float, cx: Float, y: Float) {
        if (!text.contains(EMAIL)) return
        paintProbe.textSize = sizePx
        val wpx = paintProbe.measureText(text)
        // The rect spans the whole line plus 12 px on each side. It runs from one text size above
        // the baseline to 0.3 of it below. When several lines hold the address, the last one drawn
        // wins.
        emailRect = RectF(cx - wpx / 2f - 12f, y - sizePx, wpx / 2f + cx + 12f, 0.3f * sizePx + y)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Hidden time is shifted out of the scene clock so the scene resumes
        // where it was paused.
        if (visibility != VISIBLE) {
            if (running && pausedAtMs == 0L) pausedAtMs = System.currentTimeMillis()
        } else if (pausedAtMs != 0L) {
            // The start is moved forward by the hidden span, so t resumes where it stopped.
            // pausedAtMs is recorded only while running, and only on the first hidden notice.
            startWallMs += System.currentTimeMillis() - pausedAtMs
            pausedAtMs = 0L
            if (!finished) postInvalidateOnAnimation()
        }
    }

    /** Restarts the scene clock and the draw loop. */
    fun start() {
        rebuildCrawlLayout()
        pausedAtMs = 0L
        holdForMusic = false
        creditsShown = false
        startWallMs = System.currentTimeMillis()
        running = true
        postInvalidateOnAnimation()
    }

    fun stop() { running = false }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Start on window-attach whenever the scene text is set.
        if (crawlText.isNotBlank()) start()
    }

    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildCrawlLayout()
    }

    private fun rebuildCrawlLayout() {
        // Without a size or text the layout is null, and onDraw then skips both the crawl and the
        // credits.
        if (width <= 0 || height <= 0 || crawlText.isBlank()) { crawlLayout = null; return }
        crawlBasePx = height * CRAWL_BASE_FRAC
        crawlLayout = layoutCrawl(crawlText, width * TEXT_WIDTH_FRAC, crawlBasePx) { s, sz ->
            measureAt(s, sz)
        }
    }

    // ---- Tap: the email line calls onEmailTap, anywhere else skips ----
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val r = emailRect
            // The email area takes priority, and any other press ends the scene.
            if (r != null && r.contains(event.x, event.y)) onEmailTap?.invoke()
            else finishOnce()
        }
        // Every event is consumed, but only ACTION_DOWN acts.
        return true
    }

    private fun finishOnce() {
        // finished is never cleared, not even by start(), so onFinish fires at most once per view.
        if (finished) return
        finished = true
        running = false
        onFinish?.invoke()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        emailRect = null                // recomputed each draw by noteEmailBounds()
        val tD = if (startWallMs == 0L) 0.0
                 else (System.currentTimeMillis() - startWallMs) / 1000.0 * TIME_SCALE
        val t = tD.toFloat()
        val w = width.toFloat(); val h = height.toFloat()

        drawStars(canvas, tD / TIME_SCALE)

        // Title + orbit group; rises 40 % of the height after T_RISE and fades out.
        val fade = when {
            t < T_RISE -> 1f
            t < T_RISE + 1.8f -> (1f - (t - T_RISE) / 1.8f).toFloat()
            else -> 0f
        }
        if (fade > 0f) {
            // The rise reaches 0.4 h at T_RISE + 1.8. Example: with h = 2000, 0.9 scaled s after
            // T_RISE gives -400 px.
            val riseDy = if (t > T_RISE) -((t - T_RISE.toFloat()) / 1.8f * h * 0.4f) else 0f
            val cx = w / 2f
            val cy = h * 0.4f
            val saved = canvas.save()
            canvas.translate(0f, riseDy)
            drawTitle(canvas, tD, cx, cy, fade)
            if (t >= T_ORBIT_IN) drawOrbit(canvas, tD, cx, cy, fade, minOf(w, h))
            canvas.restoreToCount(saved)
        }

        // Welcome line: fade in, hold, fade out.
        if (t >= T_WELCOME) {
            val welcomeFadeOutStart = 14f
            // The welcome fades in over 11 to 12.2 and out over 14 to 15.6 scaled.
            val inA = ((t - T_WELCOME.toFloat()) / 1.2f).coerceIn(0f, 1f)
            val outA = (if (t > welcomeFadeOutStart) 1f - (t - welcomeFadeOutStart) / 1.6f else 1f)
                .coerceIn(0f, 1f)
            val a = inA * outA
            if (a > 0f) {
                val base = h * 0.055f
                val lines = wrapFit(welcomeText, w * TEXT_WIDTH_FRAC, base, ::measureAt)
                paintText.textAlign = Paint.Align.CENTER
                paintText.alpha = (255 * a).toInt()
                val lineH = base * 1.25f
                val startY = h * 0.18f - ((lines.size - 1) * lineH) / 2f
                for ((i, fl) in lines.withIndex()) {
                    paintText.textSize = base * fl.scale
                    canvas.drawText(fl.text, w / 2f, startY + i * lineH, paintText)
                }
            }
        }

        // Perspective crawl.
        val layout = crawlLayout
        if (t >= T_CRAWL && layout != null && layout.lines.isNotEmpty()) {
            drawCrawl(canvas, tD, w, h, layout)
        }

        // Credits after the last crawl line has climbed out.
        val crawlEnd = crawlLayout?.let { crawlEndSeconds(it, crawlBasePx, h) } ?: T_CRAWL
        if (tD >= crawlEnd && layout != null && layout.lines.isNotEmpty()) {
            if (!creditsShown) {
                creditsShown = true
                onCreditsShown?.invoke()
            }
            val a = creditsAlpha(tD - crawlEnd, holdForMusic)
            if (a > 0) {
                val base = h * 0.035f
                val lineH = base * 1.6f
                val cLines = wrapFit(creditsText, w * TEXT_WIDTH_FRAC, base, ::measureAt)
                paintText.textAlign = Paint.Align.CENTER
                paintText.alpha = (255 * a).toInt()
                for ((i, fl) in cLines.withIndex()) {
                    paintText.textSize = base * fl.scale
                    val cy = h / 2f + (i - (cLines.size - 1) / 2f) * lineH
                    canvas.drawText(fl.text, w / 2f, cy, paintText)
                    noteEmailBounds(fl.text, paintText.textSize, w / 2f, cy)
                }
            }
        }
        // sceneFinishSeconds() is in real seconds.
        if (!holdForMusic && tD / TIME_SCALE >= sceneFinishSeconds(crawlEnd)) finishOnce()

        // Bottom hint.
        if (hintText.isNotBlank() && t > 0.6f) {
            val base = h * 0.022f
            val hLines = wrapFit(hintText, w * TEXT_WIDTH_FRAC, base, ::measureAt)
            paintText.textAlign = Paint.Align.CENTER
            paintText.alpha = 110
            val lineH = base * 1.4f
            for ((i, fl) in hLines.withIndex()) {
                paintText.textSize = base * fl.scale
                canvas.drawText(fl.text, w / 2f, h * 0.96f - (hLines.size - 1 - i) * lineH, paintText)
            }
        }

        // Once finishOnce clears running, no further frames are requested.
        if (running) postInvalidateOnAnimation()
    }

    // ---- Beats ----

    private fun drawStars(canvas: Canvas, t: Double) {
        // Twinkle runs on real seconds and ranges from 0.5 to 1.0. With base 0.35 to 1.0, star
        // alpha ranges from about 45 to 255.
        val twinkle = 0.75f + 0.25f * sin(2.0 * t).toFloat()
        val w = width.toFloat(); val h = height.toFloat()
        for (s in stars) {
            paintStar.alpha = (s.base * twinkle * 255).toInt().coerceIn(0, 255)
            canvas.drawCircle(s.x * w, s.y * h, s.r, paintStar)
        }
    }

    private fun drawTitle(canvas: Canvas, t: Double, cx: Float, cy: Float, alpha: Float) {
        val u = (t / 0.7).coerceIn(0.0, 1.0).toFloat()
        val scale = if (t < T_ORBIT_IN) {
            // The title shrinks from 2.2× to 1× with ease-out by T_ORBIT_IN. Halfway through, k =
            // 0.875 and the scale is 1.15.
            val k = easeOut(((t - T_TITLE_IN) / (T_ORBIT_IN - T_TITLE_IN)).coerceIn(0.0, 1.0).toFloat())
            2.2f - 1.2f * k
        } else 1f
        paintText.textAlign = Paint.Align.CENTER
        paintText.textSize = width * 0.11f * scale
        paintText.isFakeBoldText = true
        paintText.alpha = (u * alpha * 255f).toInt()
        // Offsetting the baseline by a third of the size roughly centres the glyphs on cy.
        canvas.drawText("Spry", cx, cy + paintText.textSize / 3f, paintText)
        paintText.isFakeBoldText = false
    }

    private fun drawOrbit(canvas: Canvas, t: Double, cx: Float, cy: Float, alpha: Float, dim: Float) {
        val radius = dim * 0.15f
        // The ring draws clockwise from the top over 1.8 scaled seconds.
        val ringK = ((t - T_ORBIT_IN) / 1.8).coerceIn(0.0, 1.0).toFloat()
        // orbit ring
        val sweep = 360f * ringK
        if (sweep > 0f) {
            paintCircle.alpha = (255 * alpha).toInt()
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90f, sweep, false, paintCircle)
        }
        // icons + hubs, staggered
        val nodes = 8
        for (i in 0 until nodes) {
            // Node i appears at 2.9 + 0.32i, so node 7 appears at 5.14 scaled.
            val dropT = i * 0.32 + 2.9
            if (t < dropT) continue
            val u = ((t - dropT) / 0.7).coerceIn(0.0, 1.0).toFloat()
            val rad = (i * 360.0 / nodes - 90.0) * PI / 180.0   // first node straight above, CW
            val lx = cx + cos(rad).toFloat() * radius * 1.9f
            val ly = cy + sin(rad).toFloat() * radius * 1.9f
            // spoke from the ring to the icon's edge
            paintLine.alpha = (u * alpha * 255f).toInt()
            val ux = cos(rad).toFloat(); val uy = sin(rad).toFloat()
            val pad = dim * 0.085f
            canvas.drawLine(cx + ux * radius, cy + uy * radius, lx - ux * pad, ly - uy * pad, paintLine)
            // icon crossfades into the hub node over the morph window
            val mu = ((t - morphStart(i)) / MORPH_DUR).coerceIn(0.0, 1.0).toFloat()
            if (mu < 1f) drawIcon(canvas, i, lx, ly, dim, alpha * u * (1f - mu))
            if (mu > 0f) {
                val r = 0.095f * dim * mu
                paintNode.alpha = (alpha * u * mu * 255f).toInt()
                canvas.drawCircle(lx, ly, r, paintNode)
                paintText.textAlign = Paint.Align.CENTER
                paintText.textSize = dim * 0.03f
                paintText.alpha = (alpha * u * mu * 255f).toInt()
                canvas.drawText("Spry", lx, dim * 0.01f + ly, paintText)
            }
        }
    }

    /** Icon glyphs drawn from simple strokes, three kinds by index. */
    private fun drawIcon(canvas: Canvas, i: Int, cx: Float, cy: Float, dim: Float, alpha: Float) {
        if (alpha <= 0.01f) return
        paintNode.alpha = (255 * alpha.coerceIn(0f, 1f)).toInt()
        val s = dim * 0.078f
        // With 8 nodes the kinds cycle 0, 1, 2, 0, 1, 2, 0, 1.
        when (i % 3) {
            0 -> { // screen on a stand
                canvas.drawRect(cx - s, cy - s * 0.75f, cx + s, cy + s * 0.5f, paintNode)
                canvas.drawLine(cx, cy + s * 0.5f, cx, cy + s * 0.85f, paintNode)
                canvas.drawLine(cx - s * 0.5f, cy + s * 0.85f, cx + s * 0.5f, cy + s * 0.85f, paintNode)
            }
            1 -> { // ruled sheet
                canvas.drawRect(cx - s * 0.55f, cy - s, cx + s * 0.55f, cy + s, paintNode)
                for (k in 1..3) canvas.drawLine(cx - s * 0.55f, cy - s + (2 * s * k) / 4f, cx + s * 0.55f, cy - s + (2 * s * k) / 4f, paintNode)
            }
            else -> { // card with a circle
                canvas.drawRect(cx - s * 0.7f, cy - s * 0.9f, cx + s * 0.7f, cy + s * 0.9f, paintNode)
                canvas.drawCircle(cx, cy - s * 0.3f, s * 0.22f, paintNode)
            }
        }
    }

    /** Crawl: lines scroll up at constant speed from the bottom, then shrink
     * and fade toward the vanish line above the center lane. */
    private fun drawCrawl(canvas: Canvas, t: Double, w: Float, h: Float, layout: CrawlLayout) {
        // crawlEndSeconds times the credits with the same fractions.
        val vanish = h * CRAWL_VANISH_FRAC
        val nearY = h * CRAWL_NEAR_FRAC
        val bottomY = h * CRAWL_BOTTOM_FRAC
        val speed = crawlSpeedPxPerSec(crawlBasePx)
        val scrolled = ((t - T_CRAWL) / CRAWL_SLOWDOWN * speed).toFloat()
        paintText.textAlign = Paint.Align.CENTER
        for ((i, fl) in layout.lines.withIndex()) {
            if (scrolled - layout.offsetsPx[i] < 0f) continue       // still below the screen
            val flat = crawlFlatY(layout.offsetsPx[i], scrolled, bottomY)
            // Lines below the near lane get f = 0 and draw flat at full size. Above it, flyY pulls
            // them toward the vanish line. With h = 2000, a flat y of 640 gives f = 0.5, y 460,
            // scale 0.56 and alpha ≈ 0.44.
            val f = flyFrac(flat, nearY.toDouble(), vanish.toDouble())
            val a = (flyAlpha(f) * 255).toInt().coerceIn(0, 255)
            if (a == 0) continue
            val y = flyY(flat, f, nearY.toDouble(), vanish.toDouble()).toFloat()
            paintText.textSize = crawlBasePx * fl.scale * flyScale(f).toFloat()
            paintText.alpha = a
            canvas.drawText(fl.text, w / 2f, y, paintText)
            // Crawl lines register their tap area at the perspective-scaled size and position they
            // are drawn at.
            noteEmailBounds(fl.text, paintText.textSize, w / 2f, y)
        }
    }

    // ---- helpers ----
    private fun easeOut(x: Float): Float = 1f - (1f - x) * (1f - x) * (1f - x)
    private val stars = run {
        // A fixed seed gives the same star field on every run.
        val r = Random(20261129)
        List(130) { i ->
            Star(
                x = r.nextFloat(), y = r.nextFloat(),
                r = 0.6f + r.nextFloat() * 1.4f,
                base = 0.35f + r.nextFloat() * 0.65f, // brightness
                phase = PI.toFloat() * (r.nextFloat() * 2f),
                layer = i % 3
            )
        }
    }
    private class Star(val x: Float, val y: Float, val r: Float, val base: Float, val phase: Float, val layer: Int)

    private val paintStar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val paintCircle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f
    }
    private val paintNode = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 5f
    }
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val paintProbe = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * One wrapped line with the scale it must be drawn at. `scale` drops
     * below 1 when a single word is too wide at the base size: it shrinks by
     * FIT_STEP down to the minimum scale. A word wider than the column even
     * then stays whole on its own line.
     */
    class FittedLine(val text: String, val scale: Float)

    /** A crawl laid out once before the animation. `paraOf` is parallel to
     * `lines`; `offsetsPx[i]` is the scroll offset of line i. */
    class CrawlLayout(
        val lines: List<FittedLine>,
        val paraOf: IntArray,
        val offsetsPx: FloatArray,
        val totalHeightPx: Float,
    )

    // ====================================================================
    // Pure core, free of any Canvas dependency. Text measurement is
    // injected so it runs under plain JUnit.
    // ====================================================================

    companion object {
        // ---- Scene-wide timing (scaled seconds) ----
        const val TIME_SCALE = 2.0
        const val T_TITLE_IN = 0.0
        const val T_TITLE_SETTLE = 2.4
        const val T_ORBIT_IN = 2.4
        const val T_ORBIT_FULL = 5.4
        const val T_MORPH = 6.0
        const val T_RISE = 10.8                     // title group starts to rise
        const val T_WELCOME = 11.0
        // Equals the last morph's end: morphStart(7) + MORPH_DUR = 6.0 + 4.2 + 0.6 = 10.8.
        const val T_MORPH_END = 10.8
        const val MORPH_STAGGER = 0.6
        const val MORPH_DUR = 0.6
        const val T_CRAWL = 12.0
        const val CREDITS_HOLD_S = 3.0
        const val CREDITS_FADE_S = 3.2

        /** Real-time second at which the scene finishes: crawl end plus
         *  credits hold and fade, converted from scaled time. */
        fun sceneFinishSeconds(crawlEndScaled: Double) =
            (CREDITS_HOLD_S + crawlEndScaled + CREDITS_FADE_S) / TIME_SCALE

        /** Credits opacity: fades in; without a music hold it fades out
         *  after CREDITS_HOLD_S over CREDITS_FADE_S. */
        fun creditsAlpha(tSinceCreditsScaled: Double, holdForMusic: Boolean): Double {
            // Fade-in ends at 1.6, before the 3.0 hold ends, so fade-out always starts from full.
            // Example: at 4.6 the opacity is 1 × (1 - 1.6 / 3.2) = 0.5. With a music hold it stays
            // at 1.
            var a = (tSinceCreditsScaled / 1.6).coerceIn(0.0, 1.0)
            if (!holdForMusic && tSinceCreditsScaled > CREDITS_HOLD_S)
                a *= (1.0 - (tSinceCreditsScaled - CREDITS_HOLD_S) / CREDITS_FADE_S).coerceIn(0.0, 1.0)
            return a
        }

        /** True once hold and fade are over, unless held for music. */
        fun creditsFinishAt(tSinceCreditsScaled: Double, holdForMusic: Boolean): Boolean =
            !holdForMusic && tSinceCreditsScaled >= 6.2   // hold + fade

        // ---- Text fit ----
        /** full text-block width, fraction of screen width */
        const val TEXT_WIDTH_FRAC = 0.9f
        const val FIT_STEP = 0.1f
        const val FIT_MIN_SCALE = 0.45f
        const val PARA_GAP_FRAC = 0.5f
        const val LINE_GAP_PX = 5f
        /** line height as a multiple of the text size — see fontHeightPx() */
        const val LINE_HEIGHT_FACTOR = 1.2f

        /** icon i's morph start (scaled). */
        fun morphStart(i: Int): Double = T_MORPH + i * MORPH_STAGGER

        // ---- Crawl: perspective bottom-to-horizon ----
        const val CRAWL_BASE_FRAC = 0.0378f
        const val LINES_PER_SEC = 2.25
        const val CRAWL_VANISH_FRAC = 0.14f
        /** largest text sits at the center lane */
        const val CRAWL_NEAR_FRAC = 0.5f
        const val CRAWL_BOTTOM_FRAC = 0.9f
        const val CRAWL_SLOWDOWN = 2.0
        const val SPEED_BOOST = 1.15
        const val SPEED_BOOST_46 = 1.1
        const val SPEED_BOOST_53 = 1.1
        const val SPEED_BOOST_58 = 1.1
        const val EMAIL = "info@studio.example"
        // Example with h = 2000: basePx 75.6, advance 95.72, × 2.25 / 4 ≈ 53.8, × 1.15 × 1.1³ ≈
        // 82.4 px/s.
        fun crawlSpeedPxPerSec(basePx: Float): Float =
            (lineAdvancePx(basePx, 1f) * LINES_PER_SEC / (CRAWL_SLOWDOWN * TIME_SCALE) *
                SPEED_BOOST * SPEED_BOOST_46 * SPEED_BOOST_53 * SPEED_BOOST_58).toFloat()

        /** Flat-screen Y of a line at offsetPx after the crawl has scrolled
         * scrolledPx; linear from the bottom upward, before perspective. */
        fun crawlFlatY(offsetPx: Float, scrolledPx: Float, bottomY: Float): Double =
            bottomY.toDouble() - (scrolledPx - offsetPx)

        /** fly-frac: 0 at the near lane -> 1 at the vanish line. */
        fun flyFrac(y: Double, midY: Double, vanishY: Double): Double =
            if (midY <= vanishY) 1.0
            else ((midY - y) / (midY - vanishY)).coerceIn(0.0, 1.0)

        /** near->horizon flight carries a line to the vanish line. */
        fun flyY(y: Double, f: Double, midY: Double, vanishY: Double): Double =
            midY - (midY - vanishY) * f + (y - midY) * (1 - f)

        // The scale runs from 1 at the near lane down to 0.12 at the vanish line.
        fun flyScale(f: Double): Double = 1.0 - 0.88 * f
        // Lines are fully transparent from f = 0.9, before they reach the vanish line.
        fun flyAlpha(f: Double): Double =
            (1.0 - f / 0.9).coerceIn(0.0, 1.0)

        /**
         * Wraps each paragraph of [text] into lines no wider than [maxWidth].
         * [measure] returns the width of a string at a given px size.
         */
        fun wrapFit(
            text: String, maxWidth: Float, baseSize: Float,
            measure: (String, Float) -> Float,
            minScale: Float = FIT_MIN_SCALE,
        ): List<FittedLine> {
            val out = mutableListOf<FittedLine>()
            if (text.isBlank()) return out
            // A non-positive width means no limit, and a non-positive base size falls back to 1
            // px.
            val maxW = if (maxWidth > 0f) maxWidth else Float.MAX_VALUE
            val base = if (baseSize > 0f) baseSize else 1f
            // Every newline starts a paragraph here, and blank ones produce no line.
            for (para in text.replace("\r", "").split("\n")) {
                if (para.isBlank()) continue
                val words = para.trim().split(Regex("\\s+"))
                var scale = 1f
                // shrink while some word is too wide
                while (scale > minScale) {
                    var anyTooWide = false
                    for (word in words) {
                        if (measure(word, base * scale) > maxW) {
                            anyTooWide = true
                            break
                        }
                    }
                    if (!anyTooWide) break
                    scale = (scale - FIT_STEP).coerceAtLeast(minScale)
                }
                var line = ""
                for (word in words) {
                    val cand = if (line.isEmpty()) word else "$line $word"
                    // flush when the candidate doesn't fit, except on a line's first word
                    if (line.isNotEmpty() && !(measure(cand, base * scale) <= maxW)) {
                        out.add(FittedLine(line, scale))
                        line = word
                    } else {
                        line = cand
                    }
                }
                if (line.isNotEmpty()) out.add(FittedLine(line, scale))
            }
            return out
        }

        /** Paragraphs are blank-line-separated; internal newlines become
         * spaces and empty paragraphs are dropped. */
        fun crawlParagraphs(text: String): List<String> {
            val out = mutableListOf<String>()
            // A paragraph break needs a blank line, which may hold whitespace. Single newlines are
            // joined with spaces.
            for (p in text.replace("\r", "").split(Regex("\\n\\s*\\n"))) {
                val joined = p.replace("\n", " ").trim()
                if (joined.isNotEmpty()) out.add(joined)
            }
            return out
        }

        /** Lays out the crawl: advances by each wrapped line's height plus
         * LINE_GAP_PX, and adds PARA_GAP_FRAC * height where the next line
         * opens a new paragraph. */
        fun layoutCrawl(
            text: String, maxWidth: Float, basePx: Float,
            measure: (String, Float) -> Float,
        ): CrawlLayout {
            val lines = mutableListOf<FittedLine>()
            val paraOf = mutableListOf<Int>()
            for ((p, para) in crawlParagraphs(text).withIndex()) {
                for (fl in wrapFit(para, maxWidth, basePx, measure)) {
                    lines.add(fl); paraOf.add(p)
                }
            }
            val offsets = FloatArray(lines.size)
            var acc = 0f
            for (i in lines.indices) {
                offsets[i] = acc
                val h = fontHeightPx(basePx, lines[i].scale)
                acc += LINE_GAP_PX + h
                // The paragraph gap goes only between paragraphs. Example at basePx 75.6: height
                // 90.72 and advance 95.72, plus 45.36 when the next line opens a paragraph.
                if (i + 1 < lines.size && paraOf[i + 1] != paraOf[i])
                    acc += PARA_GAP_FRAC * h
            }
            // The total ends at the last line's bottom, without a trailing gap.
            val total = if (lines.isEmpty()) 0f
                        else offsets[lines.size - 1] + fontHeightPx(basePx, lines.last().scale)
            return CrawlLayout(lines, paraOf.toIntArray(), offsets, total)
        }

        /** Line height for a given base size and scale. */
        fun fontHeightPx(basePx: Float, scale: Float): Float =
            LINE_HEIGHT_FACTOR * basePx * scale

        fun lineAdvancePx(basePx: Float, scale: Float): Float =
            fontHeightPx(basePx, scale) + LINE_GAP_PX

        /** Scaled time at which the last crawl line reaches the vanish line. */
        fun crawlEndSeconds(layout: CrawlLayout, basePx: Float, h: Float): Double {
            // With no lines, the credits begin as soon as the crawl would have started.
            if (layout.lines.isEmpty()) return T_CRAWL
            val speedF = crawlSpeedPxPerSec(basePx)
            // This guards the division below against a zero or negative speed.
            if (speedF <= 0f) return T_CRAWL
            val bottomY = h * CRAWL_BOTTOM_FRAC
            val vanishY = h * CRAWL_VANISH_FRAC
            val scrolledToVanish =
                layout.offsetsPx[layout.lines.size - 1] + (bottomY - vanishY)
            // This must mirror drawCrawl's scroll, scrolled = (t - T_CRAWL) / CRAWL_SLOWDOWN ×
            // speed, solved for the moment the last line's flat Y reaches the vanish line.
            // Example: speed 82.4, offset 1000, travel 1440 gives 12 + 2440 / 82.4 × 2 ≈ 71.2
            // scaled.
            return T_CRAWL + (scrolledToVanish / speedF) * CRAWL_SLOWDOWN
        }
    }
}
