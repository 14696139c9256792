/*
 * Shows a floating card over a dimmed, and on newer devices blurred, background that previews the
 * clipboard text next to a send button. The clipboard is read only once, on the first window focus
 * gain rather than in onCreate, and the result is stored in clipboardText for the button's click
 * handler. Pressing the button sends the text to the shared clipboard, puts the outcome in place
 * of the preview, hides the button, and fades out and closes after a short delay. Tapping outside
 * the card closes it immediately, and every close path skips the exit animation through the
 * overridden finish.
 */
package ru.zaltavan.mimic_client

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.mimic.protocol.ClipClickListener
import app.mimic.protocol.PreviewDismisser

/**
 * Floating-диалог отправки текста в общий буфер.
 */
class ClipSendActivity : Activity() {
    lateinit var preview: TextView
    lateinit var sendBtn: Button
    @JvmField
    var clipboardText: String? = null
    /**
     * Guards onWindowFocusChanged so the clipboard is read only on the first focus gain, not each
     * time the window regains focus.
     */
    private var hasReadClipboard = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFinishOnTouchOutside(true)
        window.apply {
            // From API 31 the window gets a blur plus a light dim, while older versions get only a
            // heavier dim, because blurBehindRadius exists only from API 31.
            if (Build.VERSION.SDK_INT >= 31) {
                addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                attributes = attributes.also {
                    it.blurBehindRadius = 40
                    it.dimAmount = 0.30f
                }
            } else {
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                attributes = attributes.also { it.dimAmount = 0.55f }
            }
        }

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 52, 60, 48)
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#4D2A3350"), Color.parseColor("#CC111626"))
            ).apply { cornerRadius = 56f; setStroke(2, Color.parseColor("#40FFFFFF")) }
            elevation = 24f
            // The clickable card consumes taps, so taps inside it never reach the root's finish
            // listener.
            isClickable = true
        }

        card.addView(TextView(this).apply {
            text = "Отправить в общий буфер"
            setTextColor(Color.parseColor("#F1F2F8"))
            textSize = 17f
        })

        preview = TextView(this).apply {
            text = "…"
            setTextColor(Color.parseColor("#AEB3C9"))
            textSize = 14f
            maxLines = 4
            setPadding(0, 22, 0, 28)
        }

        sendBtn = Button(this).apply {
            text = "Отправить"
            isAllCaps = false
            setTextColor(Color.parseColor("#0C0D17"))
            textSize = 15f
            stateListAnimator = null
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#F5A24B"), Color.parseColor("#F5861E"))
            ).apply { cornerRadius = 44f }
            setOnClickListener(ClipClickListener(this@ClipSendActivity, 0))
        }

        card.addView(preview)
        card.addView(sendBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140))

        val root = LinearLayout(this).apply {
            setOnClickListener(ClipClickListener(this@ClipSendActivity, 1))
            // The card is 86% of the screen width, so a 1080 px wide screen gives 928.8, truncated
            // to 928 px.
            val glp = LinearLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.86).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
            gravity = Gravity.CENTER
            addView(card, glp)
        }
        setContentView(root)
        // The card starts invisible at 96% scale and grows to full size over 180 ms.
        card.alpha = 0f; card.scaleX = 0.96f; card.scaleY = 0.96f
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !hasReadClipboard) {
            hasReadClipboard = true
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Only the first clip item is used, and coerceToText turns non-text items into text. A
            // null clip or a clip with zero items gives null, which disables the button below.
            clipboardText = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                ?.coerceToText(this)?.toString()
            val text = clipboardText
            if (text.isNullOrEmpty()) {
                preview.text = "Буфер пуст — скопируйте текст и повторите"
                sendBtn.isEnabled = false
                sendBtn.alpha = 0.4f
            } else {
                // The preview is capped at 240 characters plus an ellipsis, and the view also
                // limits it to 4 lines.
                preview.text = if (text.length > 240) text.take(240) + "…" else text
            }
        }
    }

    fun showSentFeedback(text: String) {
        preview.text = text
        sendBtn.visibility = View.GONE
        // The 950 ms delay keeps the confirmation visible before the card fades out and closes.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(PreviewDismisser(this, 0), 950)
    }

    override fun finish() { super.finish(); overridePendingTransition(0, 0) }
}
