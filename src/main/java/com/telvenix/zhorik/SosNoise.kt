/*
 * Raises the alarm and music streams to their maximum, plays a looping siren from a raw resource
 * and flashes the first camera torch that reports a flash unit. start records the prior music
 * volume and brings up the player, enhancer and strobe; stop tears these down and puts the music
 * volume back. The strobe reposts itself on the main looper until running turns false.
 */
package com.telvenix.zhorik

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.Handler
import android.os.Looper

/**
 * Оглушающий сигнал + стробоскоп фонариком.
 *
 * MediaPlayer с сиреной на выкрученной громкости (будильник и музыка
 * на максимум), плюс стробоскоп фонариком через
 * CameraManager.setTorchMode с шагом 180 мс.
 * Прежняя громкость музыки восстанавливается в stop().
 */
object SosNoise {

    private var appCtx: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var enhancer: LoudnessEnhancer? = null
    private var torchId: String? = null
    private var torchOn = false
    /**
     * -1 means no saved volume; stop restores music only when a value of zero or more was read
     * into it.
     */
    private var oldMusic = -1

    /**
     * Volatile so the strobe's check on the main thread sees the change that stop makes from
     * whatever thread calls it.
     */
    @Volatile private var running = false
    val isRunning: Boolean get() = running

    fun start(c: Context) {
        if (running) return
        val ctx = c.applicationContext
        appCtx = ctx
        // Set before any setup, so a repeated start returns at once even if the siren or torch
        // setup below fails.
        running = true

        // === Сирена — плеер ===
        runCatching {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            // Read after the alarm change; if anything above throws, oldMusic stays -1 and stop
            // leaves the music volume alone.
            oldMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // музыку тоже на максимум; ошибка здесь запуск не прерывает
            runCatching {
                am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
            }
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build())
                ctx.resources.openRawResourceFd(R.raw.sirena_policiya)
                    .use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                isLooping = true
                setVolume(1f, 1f)  // на max самого канала
                prepare()
                // дополнительное усиление через LoudnessEnhancer
                runCatching {
                    enhancer = LoudnessEnhancer(audioSessionId).apply {
                        setTargetGain(1200)  // в миллибелах — +12 дБ
                        setEnabled(true)
                    }
                } // если не получилось — без усиления
                start()
            }
        }

        // === Фонарик -- стробоскоп ===
        torchId = runCatching {
            val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Comparing with true treats a missing FLASH_INFO_AVAILABLE as no flash; if no camera
            // qualifies or the lookup throws, torchId is null and no strobe is posted.
            cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        }.getOrNull()
        if (torchId != null) main.post(strobe)
    }

    private val strobe = object : Runnable {
        override fun run() {
            if (!running) return
            // Each run flips the torch, so at 180 ms per step a full on-off cycle takes 360 ms,
            // about 2.8 flashes a second.
            setTorch(!torchOn)
            main.postDelayed(this, 180L)
        }
    }

    private fun setTorch(on: Boolean) {
        val id = torchId ?: return
        val ctx = appCtx ?: return
        runCatching {
            (ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
                .setTorchMode(id, on)
            // Updated only after setTorchMode succeeds, so a failed call leaves torchOn on the
            // last state actually set.
            torchOn = on
        }
    }

    fun stop() {
        if (!running) return
        running = false
        // Cancels any queued strobe before switching the torch off, so a pending toggle cannot
        // turn it back on.
        main.removeCallbacks(strobe)
        setTorch(false)
        runCatching {
            player?.stop(); player?.release()
        }
        player = null
        runCatching { enhancer?.release() }
        enhancer = null
        val ctx = appCtx
        if (ctx != null && oldMusic >= 0) {
            runCatching {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_MUSIC, oldMusic, 0)
            }
        }
        oldMusic = -1
    }
}
