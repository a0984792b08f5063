/*
 * Plays the alarm sound for an alert. playForAlert reads the saved sound settings and passes them
 * to play, which runs on the main looper and stops any earlier sound. It then loops the device
 * alarm ringtone through MediaPlayer or, if that fails, plays an emergency tone through
 * ToneGenerator. The player, the tone, the delayed stop task and the playing flow are shared
 * state, changed on the main-thread handler inside play and setVolume. stop releases both sources
 * and resets playing to false.
 */
package jp.solvitix.bousainavi

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 避難アラート音。
 * 音源を持たず RingtoneManager のデフォルトアラーム音を、設定音量で一定秒数だけループ再生する。
 */
object AlertSound {
    /** 秒数がこの値なら自動停止せず stop() まで鳴らし続ける */
    const val UNLIMITED_SECONDS = 0
    const val MAX_SECONDS = 60

    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    /**
     * The handler on the main looper runs the bodies of play and setVolume one at a time and
     * carries the delayed automatic stop.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A single shared Runnable lets stop cancel the pending timer with removeCallbacks.
     */
    private val stopRunnable = Runnable { stop() }

    /** 現在アラーム音が鳴っているか */
    private val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing

    /**
     * Alarm usage sends playback through the alarm stream, the same stream that isAlarmStreamMuted
     * checks.
     */
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** 設定に従って再生（音無効・0%なら何もしない） */
    fun playForAlert(ctx: Context) {
        val prefs = AppPrefs(ctx)
        if (!prefs.soundEnabled || prefs.soundVolume <= 0) return
        play(ctx, prefs.soundVolume, prefs.soundSeconds)
    }

    fun play(ctx: Context, volumePercent: Int, seconds: Int) {
        val app = ctx.applicationContext
        handler.post {
            // Stopping first means a new alert replaces any sound still playing and cancels its
            // timer, so the two do not overlap.
            stop()
            if (volumePercent <= 0) return@post
            // For example, 50% gives 0.5, which squared becomes 0.25, while 100% stays 1.0.
            val v = (volumePercent.coerceIn(0, 100) / 100f).let { it * it } // 音量比を二乗して絞る

            // Falls back from the user's chosen alarm sound to the system default alarm sound,
            // then to the default notification sound.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(attrs)
                mp.setDataSource(app, uri!!)
                mp.isLooping = true
                mp.setVolume(v, v)
                mp.prepare()
                mp.start()
                player = mp
            } catch (e: Exception) {
                // アラーム音を再生できない場合のフォールバック：ビープを再生
                mp.release()
                try {
                    // The tone volume is the squared ratio on a 1–100 scale, so 50% gives 25, and
                    // the lower bound keeps it from being 0.
                    val tg = ToneGenerator(AudioManager.STREAM_ALARM, (100 * v).toInt().coerceIn(1, 100))
                    // A duration of -1 makes the tone play until stopTone is called.
                    tg.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, if (seconds == UNLIMITED_SECONDS) -1 else seconds * 1000)
                    tone = tg
                } catch (ex: Exception) { return@post }
            }
            // playing becomes true only once a player or tone has started. If both fail, the early
            // return leaves it false from the earlier stop.
            _playing.value = true
            // One timer ends either the looping player or the tone after the set number of
            // seconds; UNLIMITED_SECONDS sets none.
            if (seconds != UNLIMITED_SECONDS) handler.postDelayed(stopRunnable, seconds * 1000L)
        }
    }

    /** 再生を継続したまま音量だけ変更 */
    fun setVolume(volumePercent: Int) {
        handler.post {
            // Uses the same squaring as play. Only the MediaPlayer is changed, so a fallback tone
            // keeps the volume it started with.
            val v = (volumePercent.coerceIn(0, 100) / 100f)
            player?.setVolume(v * v, v * v)
        }
    }

    fun stop() {
        handler.removeCallbacks(stopRunnable)
        // runCatching absorbs a failure from stop, and release runs either way.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        tone?.let { runCatching { it.stopTone() }; it.release() }
        tone = null
        _playing.value = false
    }

    /** 端末のアラーム音量が0（消音）かを判定 */
    fun isAlarmStreamMuted(ctx: Context): Boolean {
        // If there is no AudioManager service, the stream is treated as not muted.
        val am = ctx.getSystemService(AudioManager::class.java) ?: return false
        return am.getStreamVolume(AudioManager.STREAM_ALARM) == 0
    }
}
