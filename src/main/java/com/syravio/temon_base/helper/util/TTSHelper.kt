/*
 * Wraps one shared TextToSpeech engine behind two flags that gate each step. init creates the
 * engine, and its async callback sets isInitSuccess. setLanguage runs only after that flag is set,
 * and it treats any result other than LANG_MISSING_DATA or LANG_NOT_SUPPORTED as accepted in
 * isLanguageOK. speak runs only once a language was accepted, so calls go init, wait for the
 * callback, setLanguage, speak.
 */
package com.syravio.temon_base.helper.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

//需要系统含有tts转译引擎
object TTSHelper {

    val TAG = "Vii TTS"
    var mTTS: TextToSpeech? = null
    //当前实例初始化是否成功
    var isInitSuccess = false
    //设置的语言是否有效
    var isLanguageOK = false

    fun init(context: Context){
        mTTS = TextToSpeech(context){status ->
            if (TextToSpeech.SUCCESS == status)
            {
                isInitSuccess = true
                Log.e(TAG, "初始化成功 status=$status")
            }
            else
            {
                isInitSuccess = false
                Log.e(TAG, "初始化失败 status=$status")
            }
        }
    }


    fun onDestory(){
        mTTS?.stop()
        mTTS?.shutdown()
    }

    //设置语言
    fun setLanguage(locale: Locale){
        if (!isInitSuccess)
        {
            Log.e(TAG, "语言播报未初始化，或者初始化失败")
            return
        }
        val result = mTTS?.setLanguage(locale)
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)//数据缺失或不支持
        {
            isLanguageOK = false
            Log.e(TAG, "设置语言失败 result=$result")
        }
        else
        {
            isLanguageOK = true
            Log.e(TAG, "设置语言成功 result=$result")
        }
    }

    //发声
    fun speak(content: String){
        if (!isLanguageOK)
        {
            Log.e(TAG, "设置语言失败或者未设置语言")
            return
        }
        // QUEUE_FLUSH drops whatever is queued or still speaking, so each call cuts off the
        // previous utterance.
        mTTS?.speak(content, TextToSpeech.QUEUE_FLUSH, null)
    }


}
