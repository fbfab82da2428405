package su.seltenix.control

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SprySceneFragment : Fragment() {

    // Вотчер окончания трека — снимаем в onDestroyView.
    private var trackEndWatch: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val version = "0.7.0-beta"
        val build = 36
        val scene = SprySceneView(requireContext())

        // Тексты сцены; версионные — с подстановкой.
        scene.crawlText = getString(R.string.spry_scene_crawl, version)
        scene.welcomeText = getString(R.string.spry_scene_welcome)
        scene.hintText = getString(R.string.spry_scene_hint)
        scene.creditsText = getString(R.string.spry_scene_credits, version, build, "0.1.0", "0.1.0")

        // The scene may finish after the fragment has been detached, so nothing runs unless it is
        // still added and hosted by MainActivity.
        scene.onFinish = {
            if (isAdded) {
                (activity as? MainActivity)?.let { act ->
                    if (isIntro) {
                        act.onIntroFinished()
                    } else {
                        // Help-режим: вернуться в чат и открыть инфо-тайл с версией.
                        act.showChat()
                        act.chatStore.toggleInfo(
                            getString(R.string.chip_spry_text) + "\n\n" +
                                getString(R.string.chip_spry_versions, version, build)
                        )
                    }
                }
            }
        }
        scene.onEmailTap = {
            try {
                // SENDTO with a mailto URI offers only mail apps. With none installed,
                // startActivity throws and the exception is swallowed.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SprySceneView.EMAIL))
                startActivity(intent)
            } catch (_: Exception) { /* нет почтового клиента — не критично */ }
        }
        scene.onCreditsShown = {
            holdCreditsUntilMusicEnds(scene)
        }

        return scene
    }

    /**
     * Если трек играет, титры держатся до окончания музыки: вотчер окончания трека
     * сообщает сцене, что музыка остановилась. Если трека нет, держать нечего.
     */
    private fun holdCreditsUntilMusicEnds(scene: SprySceneView) {
        if (!isAdded) return
        // Credits are held only when a track is playing, otherwise the scene continues by itself.
        if (!WolfPlayer.isPlaying) return   // без трека ждать нечего
        scene.holdCreditsForMusic()
        val act = activity ?: return
        // This guard stops a second listener from being registered if credits are shown again.
        if (trackEndWatch == null) {
            // The view is looked up when the track ends instead of capturing scene, so nothing
            // happens once the view is gone. The call is posted to the UI thread.
            val watch: () -> Unit = {
                (view as? SprySceneView)?.let { sv ->
                    act.runOnUiThread { sv.notifyMusicStopped() }   // в UI-поток
                }
            }
            trackEndWatch = watch; WolfPlayer.addTrackEndListener(watch)
        }
    }

    /**
     * The listener is removed here so the player no longer holds this fragment after the view is
     * destroyed.
     */
    override fun onDestroyView() {
        // Снять вотчер трека и остановить сцену.
        trackEndWatch?.let { WolfPlayer.removeTrackEndListener(it) }
        trackEndWatch = null
        (view as? SprySceneView)?.stop()
        super.onDestroyView()
    }

    /**
     * Missing arguments mean help mode, not intro.
     */
    private val isIntro: Boolean get() = arguments?.getBoolean(ARG_INTRO, false) ?: false

    companion object {
        private const val ARG_INTRO = "intro"

        /**
         * @param intro true -> холодный старт (онбординг); false -> help (возврат в чат).
         */
        fun newInstance(intro: Boolean): SprySceneFragment =
            SprySceneFragment().apply { arguments = Bundle().apply { putBoolean(ARG_INTRO, intro) } }
    }
}
