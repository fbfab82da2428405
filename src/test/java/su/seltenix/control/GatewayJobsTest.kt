/*
 * Tests gateway-backed features end to end from the app's own screens. Each test taps real views,
 * then polls with waitFor until the chat store, a view or the recorded inbox shows the result.
 * Tests that need a live link call connect first. The offline tests queue work before connect and
 * then check that it goes out afterwards. Dialogs and pickers are driven through Robolectric
 * shadows, and helpers flatten view trees into text for assertions.
 */
package su.seltenix.control

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Each job that talks to the gateway, from the app's own screens, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GatewayJobsTest : GatewayTestBase() {
    /**
     * Agent entries that are still pending are excluded, so only finished replies count.
     */
    private fun agentReplies() = act.chatStore.all().filter { it.from == "agent" && !it.pending }

    private fun click(id: Int) = act.findViewById<View>(id).performClick()

    private fun openChat() {
        act.showChat()
        idle()
    }

    @Test
    fun chatReplyStreamsIntoTheFeed() {
        connect()
        openChat()
        act.findViewById<EditText>(R.id.etChatInput).setText("hello stand-in gateway")
        click(R.id.btnChatSend)
        waitFor("reply") { agentReplies().isNotEmpty() }
        // The reply counts the sent text: 5+1+8+1+7 = 22 characters and three space-separated
        // words. waitingReplyId goes back to null once the reply is in.
        assertTrue(agentReplies().last().text.contains("22 characters, 3 words"))
        assertEquals(null, act.chatStore.waitingReplyId)
    }

    @Test
    fun offlineMessageWaitsInTheOutboxAndGoesOutOnConnect() {
        assertTrue(act.sendChat("sent later"))
        assertTrue(act.sendChat("and this one"))
        // While offline, each send still returns true and is shown with the outbox suffix. Both
        // messages wait in the outbox until connect sends them.
        assertTrue(act.chatStore.all().last().text.endsWith(ChatStore.OUTBOX_SUFFIX))
        assertEquals(2, act.chatStore.outboxSize())
        connect()
        waitFor("both queued replies") { agentReplies().size == 2 }
        assertEquals(0, act.chatStore.outboxSize())
        assertTrue(act.chatStore.all().none { it.text.endsWith(ChatStore.OUTBOX_SUFFIX) })
    }

    /** Picks [item] in the latest list dialog, then answers the picker it opens with [uri]. */
    private fun pick(item: Int, uri: Uri) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        idle()
        // The item click launches a picker for result. Its intent is answered with RESULT_OK and
        // the given uri as data.
        val picker = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoFromTheGalleryGoesOutAsTheChatAttachment() {
        connect()
        openChat()
        val f = File(act.cacheDir, "shot.jpg")
        // The source image is 2000x1000. The reply expects 1600x800, which is the same 2:1 ratio
        // scaled by 0.8.
        f.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        click(R.id.btnChatClip); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        idle()
        // Item 1 of the clip menu was chosen above. pick then selects item 0 of the next dialog
        // and answers its picker with the file.
        pick(0, Uri.fromFile(f))
        waitFor("preview") { act.findViewById<View>(R.id.photoPreviewRow).visibility == View.VISIBLE }
        act.findViewById<EditText>(R.id.etChatInput).setText("look")
        click(R.id.btnChatSend)
        waitFor("photo reply") { agentReplies().isNotEmpty() }
        assertTrue(agentReplies().last().text.contains("1600x800 by the JPEG header"))
        // The first user entry carries the photo, and its photoState must end as sent.
        assertEquals("sent", act.chatStore.all().first { it.from == "user" }.photoState)
    }

    private fun count(t: String) = gw.inbox.count { it.optString("t") == t }

    @Test
    fun fileOfSeveralChunksFromTheClipMenuArrivesIntactThoughItsBeginIsAnsweredTwice() {
        // The 500 ms delay leaves time for the model update below to go out while the first
        // file.begin is still outstanding.
        gw.readyDelayMs = 500
        connect()
        openChat()
        // 614400 bytes, each mapped by its low four bits to one of the letters a..p; Random(7)
        // makes the content repeatable. Three chunks means a chunk size of at least 204800 bytes
        // and below 307200.
        val bytes = Random(7).nextBytes(614_400).map { ('a'.code + (it.toInt() and 15)).toByte() }.toByteArray()
        val f = PhotoPick.newCameraFile(act).apply { writeBytes(bytes) }
        click(R.id.btnChatClip); idle()
        pick(0, FileProvider.getUriForFile(act, "su.seltenix.control.files", f))
        waitFor("file staged") { act.chatStore.all().any { it.from == "system" } }
        click(R.id.btnChatSend)
        waitFor("file.begin") { count("file.begin") == 1 }
        // A model set while the begin waits: the gateway's state after it makes the upload begin again.
        act.saveModelKey("sk-abcdefghijklmnopqrstuvwx1")
        act.saveModelBaseUrl("https://api.provider.example/v1")
        act.sendModelSetFromPrefs()
        waitFor("file.done") { gw.files.isNotEmpty() && !act.getUploader().isUploading() }
        // The begin is sent twice but there are only three chunks, so no data chunk was sent
        // twice. The stored file must also match the source byte for byte.
        assertEquals(2, count("file.begin"))
        assertEquals(3, count("file.chunk"))
        assertArrayEquals(bytes, gw.files.single().readBytes())
    }

    @Test
    fun sessionJobIsSubmittedAndItsAnswerShown() {
        connect()
        act.showSettings(); idle()
        click(R.id.btnGotoLog); idle()
        act.findViewById<EditText>(R.id.etTask).setText("count these words")
        click(R.id.btnSubmit)
        // The newest job comes first in jobStore.all, and the wait ends when that job reports
        // done.
        waitFor("job done") { act.jobStore.all().firstOrNull()?.status == "done" }
        idle()
        val job = act.jobStore.all().single()
        assertTrue(act.findViewById<TextView>(R.id.tvAnswer).text.toString() == job.answer && job.answer.isNotBlank())
        act.showSettings(); idle()
        click(R.id.btnGotoJobs); idle()
        assertEquals(1, act.findViewById<RecyclerView>(R.id.rvJobs).adapter!!.itemCount)
        click(R.id.btnClearJobs)
        assertTrue(act.jobStore.all().isEmpty())
    }

    @Test
    fun serversScreenShowsThisMachine() {
        connect()
        act.showServers()
        // The expected host is read from the machine running the test, so this test needs
        // /etc/hostname to exist.
        val host = File("/etc/hostname").readText().trim()
        waitFor("server rows") { act.srvList != null && act.findViewById<LinearLayout>(R.id.boxMine).childCount > 0 }
        assertEquals(host, act.srvList!!.mine.single().host)
    }

    @Test
    fun powerChipConsentGivenOfflineGoesOutAtConnectAndALaterChoiceAtOnce() {
        openChat()
        var acked: Boolean? = null
        // The listener records each acknowledgment's accept flag. acked starts as null, so the
        // first wait ends only on a real ack.
        act.poolAckListener = { accept, _ -> acked = accept }
        fun choose(accept: Boolean) {
            click(R.id.chipPower); idle()
            val dlg = ShadowDialog.getLatestDialog() as AlertDialog
            dlg.findViewById<CheckBox>(R.id.cbPoolConsent)!!.isChecked = accept
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The choice is made before connect, so the consent has to be kept and sent once the link
        // is up.
        choose(true)
        connect()
        waitFor("pool ack") { acked == true }
        assertTrue(act.poolAccepted())
        openChat()
        choose(false)
        waitFor("pool leave ack") { acked == false }
        assertEquals(2, count("pool.consent"))
    }

    @Test
    fun modelChipTakesAKeyAndTheGatewayConnectsTheModel() {
        connect()
        openChat()
        click(R.id.chipModel)
        // Tapping the chip puts the flow into await_key, so the next chat send is read as the key,
        // the base URL and the model name.
        assertEquals("await_key", act.modelFlow())
        act.findViewById<EditText>(R.id.etChatInput).setText("sk-abcdefghijklmnopqrstuvwx1 https://api.provider.example/v1 model gpt-x")
        click(R.id.btnChatSend)
        waitFor("model state") { act.lastModelState?.connected == true }
        assertEquals("gpt-x", act.lastModelState!!.model)
        assertEquals("", act.modelFlow())
        // The key must not appear in any chat entry, even though it was typed into the chat input.
        assertFalse(act.chatStore.all().any { it.text.contains("sk-abc") })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun termsScreenSendsAScreenshotForReviewAndOpensTheBot() {
        connect()
        act.showTerms()
        waitFor("platform rows") { act.findViewById<LinearLayout>(R.id.llSubRows).childCount > 0 }
        val jpeg = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        act.sendSubScreenshots("vk", listOf(jpeg))
        waitFor("vk under review") { rowTexts().any { it.startsWith(act.getString(R.string.subs_platform_checking, "VK")) } }
        // While the review is in progress, no row may show a check mark as confirmed.
        assertTrue(rowTexts().none { it.startsWith("✓") })
        val rows = act.findViewById<LinearLayout>(R.id.llSubRows)
        // The bot link is found by position: the last row, then its second child, then that
        // child's second child. Changing that layout breaks this lookup.
        val tg = rows.getChildAt(rows.childCount - 1) as LinearLayout
        val bot = (tg.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
        assertEquals(act.getString(R.string.subs_open_bot), bot.text.toString())
        bot.performClick()
        val opened = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://t.me/") && opened.dataString == act.subDeepLink)
    }

    private fun rowTexts(): List<String> {
        val rows = act.findViewById<LinearLayout>(R.id.llSubRows)
        return (0 until rows.childCount).map { texts(rows.getChildAt(it)) }
    }

    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is android.view.ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun supportReportMadeOfflineGoesOutAtConnectAndOneMadeOnlineIsAcknowledged() {
        val status = { act.findViewById<TextView>(R.id.tvLogsStatus).text.toString() }
        act.showLogs(); idle()
        click(R.id.btnLogsSend)
        waitFor("promise") { status() == act.getString(R.string.logs_queued_local) }
        idle()
        assertEquals(act.getString(R.string.logs_queued_local), status())
        connect()
        // The report kept offline is sent on connect without a second tap.
        waitFor("kept report") { count("support.report") == 1 }
        act.showLogs(); idle()
        click(R.id.btnLogsSend)
        waitFor("support ack") {
            // The acknowledged status names the id of the latest support.report in the inbox.
            status() == act.getString(R.string.logs_sent, gw.inbox.lastOrNull { it.optString("t") == "support.report" }?.optString("id"))
        }
        assertEquals(2, count("support.report"))
        // Every report sent, offline or online, carries a payload that contains a JSON section.
        assertTrue(gw.inbox.all { it.optString("t") != "support.report" || it.getJSONObject("support").getString("payload").contains("=== JSON ===") })
    }

    @Test
    fun helpChipSendsItsLabelAndInfoChipsToggleATile() {
        connect()
        openChat()
        click(R.id.chipFree)
        // The info chip toggles: the first tap adds an info tile and the second removes it, with
        // no gateway round trip awaited.
        assertTrue(act.chatStore.all().any { it.from == "info" })
        click(R.id.chipFree)
        assertTrue(act.chatStore.all().none { it.from == "info" })
        click(R.id.chipHelp)
        waitFor("help reply") { agentReplies().isNotEmpty() }
        assertEquals(act.getString(R.string.chip_help), act.chatStore.all().first { it.from == "user" }.text)
    }
}
