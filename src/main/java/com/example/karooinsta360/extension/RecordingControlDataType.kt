/*
 * Renders a tappable recording-control field on the ride screen, either as a plain record toggle
 * or as a timed-clip variant. startView does an immediate render, then re-renders on camera state
 * changes and field theme changes, and every second in the timed variant. Each render reads camera
 * states fresh from Insta360ConnectionManager and builds a short list of label candidates. TextFit
 * then picks the candidate and font size that fit the field best, and the result is pushed as
 * RemoteViews with a broadcast PendingIntent for taps. Between renders, the only state kept is the
 * last logged fit report.
 */
package com.example.karooinsta360.extension

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.example.karooinsta360.AppSettings
import com.example.karooinsta360.PilotSettings
import com.example.karooinsta360.R
import com.example.karooinsta360.RecordingActions
import com.example.karooinsta360.RecordingToggleReceiver
import com.example.karooinsta360.connection.Insta360ConnectionManager
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig
import kotlin.jvm.internal.Ref

/**
 * Pole danych sterujące nagrywaniem kamer z ekranu Karoo.
 *
 * Stan pobieramy z [Insta360ConnectionManager.getCameraStates]. W wariancie czasowym co sekundę
 * przerysowujemy licznik, a listenery odświeżają widok przy zmianach stanu kamer i motywu pola.
 */
class RecordingControlDataType(
    extension: String,
    /** Wariant klipu czasowego zamiast zwykłego przełącznika nagrywania. */
    private val timed: Boolean = false,
    /** Stały czas klipu (30/300 s); null = czas z ustawień Pilota. */
    private val fixedSeconds: Int? = null,
) : DataTypeImpl(extension, when (fixedSeconds) {
    /**
     * The type ID is chosen by fixedSeconds before timed, so fixedSeconds 30 gives "timed_clip_30"
     * even when timed is false; any other value falls back to CLIP_TYPE_ID or TYPE_ID.
     */
    30 -> "timed_clip_30"
    300 -> "timed_clip_300"
    else -> if (timed) CLIP_TYPE_ID else TYPE_ID
}) {

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        val fullWidth = isFullWidth(config)
        // A field counts as tall when its row span is above QUARTER_HEIGHT_ROWS (15), so 16 rows
        // is tall and 15 is not; this only raises the font ceiling in render.
        val tallField = config.gridSize.second > QUARTER_HEIGHT_ROWS
        // Tekst trzyma się lewej/środka/prawej zgodnie z wyrównaniem pola.
        val holderGravity = when (config.alignment) {
            ViewConfig.Alignment.LEFT -> Gravity.START
            ViewConfig.Alignment.CENTER -> Gravity.CENTER_HORIZONTAL
            ViewConfig.Alignment.RIGHT -> Gravity.END
        } or Gravity.CENTER_VERTICAL
        // Pomiar czcionki i dostępnego miejsca robimy raz na pole.
        val fit = TextFit(context, config)
        // Ostatnio zalogowany wpis — loguj tylko przy zmianie, by nie spamować logcata.
        val lastLogged = Ref.ObjectRef<String?>()

        // Uses a main-looper handler, so ticks and their renders run on the main thread; the same
        // handler is used to cancel the ticker later.
        val handler = Handler(Looper.getMainLooper())
        // Zegar potrzebny tylko w wariancie timed (przelicza licznik co sekundę).
        val ticker: Runnable = object : Runnable {
            override fun run() {
                render(fullWidth, tallField, fit, config, lastLogged, context, emitter, holderGravity)
                // The runnable re-posts itself, so ticking continues once per second until
                // setCancellable removes it.
                handler.postDelayed(this, 1_000L)
            }
        }
        // Pierwszy render natychmiast (niezależnie czy listener zdąży zadziałać).
        render(fullWidth, tallField, fit, config, lastLogged, context, emitter, holderGravity)
        // The non-timed field never schedules the ticker and redraws only on listener callbacks.
        if (timed) handler.postDelayed(ticker, 1_000L)

        val listener = object : Insta360ConnectionManager.Listener {
            override fun onCameraStateChanged(address: String) {
                render(fullWidth, tallField, fit, config, lastLogged, context, emitter, holderGravity)
            }
        }
        Insta360ConnectionManager.addListener(listener)

        val themeListener = AppSettings.registerFieldThemeListener(context) {
            render(fullWidth, tallField, fit, config, lastLogged, context, emitter, holderGravity)
        }

        // Cancelling the view stops all three refresh sources; without this, a closed field would
        // keep receiving renders.
        emitter.setCancellable {
            handler.removeCallbacks(ticker)
            Insta360ConnectionManager.removeListener(listener)
            AppSettings.unregisterFieldThemeListener(context, themeListener)
        }
    }

    private fun render(
        fullWidth: Boolean,
        tallField: Boolean,
        fit: TextFit,
        config: ViewConfig,
        lastLogged: Ref.ObjectRef<String?>,
        context: Context,
        emitter: ViewEmitter,
        holderGravity: Int,
    ) {
        // States are re-read on every render instead of being cached, so a render from any of the
        // three triggers reflects the latest camera data.
        val states = Insta360ConnectionManager.getCameraStates(context)
        val recCams = states.filter { it.recording }
        // W wariancie czasowym REC liczy się dopiero po potwierdzeniu przez kamerę.
        val recording = if (timed) {
            // In the timed variant, a camera reporting recording without confirmation leaves
            // recording false; that case shows "Sprawdzam REC…" further down.
            recCams.any { Insta360ConnectionManager.isRecordingConfirmed(it.address) }
        } else {
            recCams.isNotEmpty()
        }
        // Kolory z wybranego motywu pola (jasny/ciemny).
        val dark = AppSettings.isFieldThemeDark(context)
        val baseBackground = if (dark) R.color.field_dark_bg else R.color.field_light_bg
        // Paski w kolorze baterii nagrywających kamer (tylko zwykłe pole, gdy włączone w ustawieniach).
        val stripeCams = if (!timed && AppSettings.isRecordingColorFromBattery(context)) {
            // At most three cameras get stripes, one per entry in STRIPE_IDS; a fourth recording
            // camera is still counted in recCams but gets no stripe.
            recCams.take(STRIPE_IDS.size)
        } else {
            emptyList()
        }
        // The solid recording background is used only when no stripes are shown, so stripes
        // replace it rather than layering over it.
        val background = if (stripeCams.isEmpty() && recording) R.color.field_recording_bg else baseBackground
        val textColor = if (dark) R.color.field_dark_text else R.color.field_light_text
        val textBox = if (dark) R.drawable.bg_field_text_box_dark else R.drawable.bg_field_text_box_light
        // Tapnięcie wysyła do [RecordingToggleReceiver] akcję zależną od wariantu pola.
        val toggleIntent = Intent(context, RecordingToggleReceiver::class.java)
            .setAction(when (fixedSeconds) {
                30 -> RecordingActions.ACTION_CLIP_30
                300 -> RecordingActions.ACTION_CLIP_300
                else -> if (timed) RecordingActions.ACTION_TIMED_CLIP
                        else RecordingActions.ACTION_TOGGLE_ALL
            })
        // The request code differs by variant (1 timed, 0 plain); FLAG_UPDATE_CURRENT reuses a
        // matching existing PendingIntent and refreshes its intent on each render.
        val togglePending = PendingIntent.getBroadcast(
            context,
            if (timed) 1 else 0,
            toggleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // % baterii każdej nagrywającej kamery w kolejności.
        val batteryList = recCams.mapNotNull { it.batteryPercent }
        // Cameras without a battery value are skipped, so percentages [80, 45] give "@ 80% @ 45%",
        // and no values give an empty string.
        val batteries = if (batteryList.isEmpty()) "" else batteryList.joinToString(" ") { "@ $it%" }
        val connected = states.filter { it.connected }
        // Pierwszy dostępny licznik klipu wśród połączonych kamer.
        val clipRemaining = connected.firstNotNullOfOrNull { Insta360ConnectionManager.clipSecondsRemaining(it.address) }
        // Komunikat startu klipu pokazujemy tylko, gdy kamera jest jedna.
        val solePending = states.singleOrNull()?.let { Insta360ConnectionManager.clipMessage(it.address) }
        // fixedSeconds overrides the Pilot setting, so the 30 s and 300 s fields ignore the
        // configured clip length.
        val clipLabel = "Klip " + PilotSettings.label(fixedSeconds ?: PilotSettings.seconds(context))
        // Kolejność = priorytet; w obrębie listy kandydaci na jedną i dwie linie.
        val candidates = when {
            // In each list, the one-line form comes first and the two-line form second, and
            // fit.best keeps the first one on a size tie. Every branch returns at least one
            // candidate.
            !timed -> when {
                recording && batteries.isEmpty() -> listOf("● REC")
                recording -> listOf("● REC $batteries", "● REC\n$batteries")
                connected.isEmpty() -> listOf("Brak połączenia")
                else -> listOf("Nagrywaj", "Nagrywaj\nbez limitu")
            }
            // Licznik już biegnie, ale kamera jeszcze nie potwierdziła nagrywania.
            timed && clipRemaining != null && !recording -> listOf("Start…")
            timed && clipRemaining != null -> {
                val head = "● REC · " + clipRemaining + "s"
                // Battery is appended only when exactly one camera is connected; with two
                // connected, the head alone is shown.
                val pct = connected.singleOrNull()?.batteryPercent
                when (pct) {
                    null -> listOf(head)
                    else -> listOf(head + " · " + pct + "%", head + "\n" + pct + "%")
                }
            }
            // Po połączeniu zamiast "Wybudzam…" pokazujemy sprawdzanie kamery.
            timed && solePending == "Wybudzam…" ->
                listOf(if (connected.isNotEmpty()) "Sprawdzam kamerę…" else "Wybudzam…")
            timed && solePending != null -> listOf(solePending)
            timed && connected.isEmpty() && states.size == 1 -> listOf("Połącz kamerę", "Połącz\nkamerę")
            timed && connected.isEmpty() -> listOf("Brak kamery")
            // Timed clips require a single connected camera; two or more stop here before any REC
            // check.
            timed && connected.size > 1 -> listOf("Podłącz 1 kamerę")
            // Kamera zgłasza nagrywanie, ale bez potwierdzenia.
            timed && recCams.isNotEmpty() && !recording -> listOf("Sprawdzam REC…")
            timed && recording -> listOf("● REC $batteries")
            else -> {
                val pct = connected.singleOrNull()?.batteryPercent
                when (pct) {
                    null -> listOf(clipLabel)
                    else -> listOf("$clipLabel · $pct%", "$clipLabel\n$pct%")
                }
            }
        }
        // Auto-fit: wybierz kandydata i rozmiar, w którym tekst mieści się w obu osiach
        // i jest jak największy; górny limit zależy od rozmiaru pola.
        val maxSpFit: Float = when {
            fullWidth && tallField -> 22f
            fullWidth -> 18f
            tallField -> 16f
            else -> 14f
        }
        val (payload, fitSp) = fit.best(candidates, maxSp = maxSpFit)
        // Ślad rozmiaru do debugu (adb logcat -s RecordingControl): wymiary pola, wybrane sp i tekst.
        val geomReport = "viewSize=${config.viewSize} textSize=${config.textSize} grid=${config.gridSize}"
        val report = "fit: $geomReport -> ${fitSp}sp ${payload.replace('\n', '|')}"
        // Logs only when the report text changes, so a ticking counter logs once per second, and
        // idle re-renders log nothing.
        if (report != lastLogged.element) {
            lastLogged.element = report
            Log.i(TAG, report)
        }

        emitter.updateView(
            RemoteViews(context.packageName, R.layout.view_recording_control).apply {
                setTextViewText(R.id.recordingControlText, payload)
                setTextViewTextSize(R.id.recordingControlText, TypedValue.COMPLEX_UNIT_SP, fitSp)
                setTextColor(R.id.recordingControlText, ContextCompat.getColor(context, textColor))
                setInt(R.id.recordingControlRoot, "setBackgroundColor", ContextCompat.getColor(context, background))
                setInt(R.id.recordingControlText, "setBackgroundResource", textBox)
                setInt(R.id.recordingControlTextHolder, "setGravity", holderGravity)
                setInt(R.id.recordingControlText, "setGravity", holderGravity)
                // Jeden pasek na nagrywającą kamerę, w kolorze jej poziomu baterii; reszta ukryta.
                STRIPE_IDS.forEachIndexed { index, stripeId ->
                    val camera = stripeCams.getOrNull(index)
                    // Unused stripe views are set to GONE on every render, so a stripe disappears
                    // once its camera stops recording.
                    if (camera == null) {
                        setViewVisibility(stripeId, View.GONE)
                    } else {
                        // A camera without a battery band falls back to the recording background
                        // colour.
                        val colorRes = camera.batteryBand?.fillColor ?: R.color.field_recording_bg
                        setViewVisibility(stripeId, View.VISIBLE)
                        setInt(stripeId, "setBackgroundColor", ContextCompat.getColor(context, colorRes))
                    }
                }
                // Tapnięcie w dowolne miejsce pola wysyła akcję do receivera.
                setOnClickPendingIntent(R.id.recordingControlRoot, togglePending)
            },
        )
    }

    /**
     * Dopasowanie tekstu do pola. Mierzy czcionkę raz na pole i wylicza największy
     * rozmiar SP, w którym tekst mieści się w obu osiach jednocześnie.
     */
    private class TextFit(context: Context, config: ViewConfig) {
        /**
         * All measurements below are taken once at construction, so a TextFit must not be reused
         * across fields of different size.
         */
        private val dm = context.resources.displayMetrics
        private val pxPerSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, dm)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
            // A 100 px base lets every metric be divided by 100 to get a value per pixel of text
            // size.
            textSize = 100f // baza do skalowania (metryki rosną liniowo z rozmiarem)
        }
        private val fm = paint.fontMetrics
        /**
         * The first line takes the font's full top-to-bottom extent; each later line adds only
         * ascent-to-descent plus leading.
         */
        private val firstLinePerPx = (fm.bottom - fm.top) / 100f
        private val extraLinePerPx = (fm.descent - fm.ascent + fm.leading) / 100f

        // Dostępne miejsce = rozmiar pola minus nagłówek Karoo i marginesy, z zapasem [SAFETY].
        private val availW = (config.viewSize.first - dp(8f) - dp(20f)) * (1f - SAFETY)
        /**
         * Height also subtracts the header, estimated as 3 dp plus 0.55 of the configured text
         * size in sp, plus 12 dp of margin, before the same 6% safety cut.
         */
        private val availH = (config.viewSize.second - dp(HEADER_BASE_DP) - config.textSize * HEADER_RATIO * pxPerSp - dp(12f)) * (1f - SAFETY)

        /** Największy SP, przy którym [text] mieści się w obu osiach (nie mniej niż [MIN_SP]). */
        fun sizeFor(text: String, maxSp: Float): Float {
            val lines = text.split('\n')
            // The widest line is measured at the 100 px base, so 300 px measured means 3 px of
            // width per pixel of text size.
            val widestPerPx = (lines.maxOf { paint.measureText(it) }) / 100f
            val heightPerPx = firstLinePerPx + (lines.size - 1) * extraLinePerPx
            // Continuing the example, 424.9 / 3 ≈ 141.6 px, which at 1 px per sp is about 141.6 sp
            // before the caps apply.
            val byWidth = availW / widestPerPx / pxPerSp
            val byHeight = availH / heightPerPx / pxPerSp
            // The floor of MIN_SP is applied last, so a field too small for any text still gets 9
            // sp even when the text overflows.
            return minOf(maxSp, byWidth, byHeight).coerceAtLeast(MIN_SP)
        }

        /** Zwycięzca = kandydat dający największy rozmiar fontu (przy remisie pierwszy). */
        fun best(candidates: List<String>, maxSp: Float): Pair<String, Float> =
            candidates.map { it to sizeFor(it, maxSp) }.maxBy { it.second }

        /**
         * Converts dp to pixels with the same display metrics used for sp, so margins scale with
         * screen density.
         */
        private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, dm)

        /**
         * These tune the header estimate, the smallest allowed font size and the safety margin
         * used in the availH and sizeFor calculations.
         */
        companion object {
            private const val HEADER_BASE_DP = 3f
            private const val HEADER_RATIO = 0.55f
            private const val MIN_SP = 9f
            /** Zapas odejmowany od dostępnego miejsca. */
            private const val SAFETY = 0.06f
        }
    }

    companion object {
        private const val TAG = "RecordingControl"

        /** ID zwykłego pola nagrywania w profilu. */
        const val TYPE_ID = "recording_control"
        /** ID pola klipu czasowego. */
        const val CLIP_TYPE_ID = "timed_clip"
        /**
         * Wiersze (rowspan) „ćwierć wysokości ekranu Karoo": gdy [ViewConfig.gridSize].second >
         * tego progu, pole dostaje większy rozmiar fontu.
         */
        const val QUARTER_HEIGHT_ROWS = 15

        /**
         * The number of IDs here caps how many cameras can show battery stripes.
         */
        private val STRIPE_IDS = intArrayOf(R.id.recordingStripe1, R.id.recordingStripe2, R.id.recordingStripe3)

        /**
         * A field is treated as full width when it spans at least 45 grid columns; only font
         * ceilings depend on this.
         */
        fun isFullWidth(config: ViewConfig): Boolean = config.gridSize.first >= 45
    }
}
