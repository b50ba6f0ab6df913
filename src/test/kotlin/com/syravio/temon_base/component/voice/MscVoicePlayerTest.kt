package com.syravio.temon_base.component.voice

import com.syravio.temon_base.model.db.DBHelper
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vi.com.temon.Launcher

/** A voice prompt is synthesized (MSC stand-in over espeak-ng) to PCM, played, and cached per text. */
@RunWith(RobolectricTestRunner::class)
class MscVoicePlayerTest {
    @Test
    fun promptIsSynthesizedPlayedAndCached() {
        val db = vi.com.temon.ui.TemplateHost.koin().get<DBHelper>()
        db.deleteAllVoice()
        vi.com.temon.ui.TemplateHost.koin().get<VoicePlayer>().speak(VoiceTag.HOME, "该商品暂时缺货")
        assertTrue(Launcher.idleUntil(20_000) { db.getVoice("该商品暂时缺货") != null })
        val pcm = File(db.getVoice("该商品暂时缺货")!!.path!!)
        assertTrue(pcm.length() > 16_000) // over half a second of 16 kHz 16-bit audio
    }
}
