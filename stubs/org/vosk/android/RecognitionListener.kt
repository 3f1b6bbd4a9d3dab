// Stand-in for vosk-android's RecognitionListener (not served here): the five callbacks MicLoop delivers on the main thread.
package org.vosk.android

interface RecognitionListener {
    /** Текущая гипотеза посреди фразы (JSON с полем "partial"). */
    fun onPartialResult(hypothesis: String?)

    /** Фраза закончилась (JSON с "text"; с моделью говорящего ещё "spk" и "spk_frames"). */
    fun onResult(hypothesis: String?)

    /** Последний результат при остановке. */
    fun onFinalResult(hypothesis: String?)

    /** Микрофон или распознаватель отказал. */
    fun onError(exception: Exception?)

    /** Время слушания вышло. */
    fun onTimeout()
}
