/*
 * Runs the chat screen: it renders the activity's chatStore messages into a RecyclerView and sends
 * typed text, a prepared photo or a picked file through MainActivity. Photos and files are
 * prepared on act.netExecutor(), posted back to the view thread, and held in pendingPhoto or
 * pendingFile until send consumes them. onViewCreated installs the chatStore, connection and
 * uploader progress listeners, and onDestroyView clears them. Outgoing text first passes through
 * ModelSet, which may intercept it as a model key depending on the stored model flow. A grid of
 * suggestion chips is expanded or collapsed by the «Начать» button, the keyboard and taps on the
 * message list.
 */
package su.seltenix.control

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Экран чата: лента сообщений, поле ввода, вложения (фото и файлы)
 * и сетка кнопок-подсказок.
 */
class ChatFragment : Fragment(R.layout.fragment_chat) {

    private lateinit var adapter: ChatAdapter
    private lateinit var etInput: EditText
    private lateinit var btnSend: ImageButton
    private lateinit var btnClip: ImageButton

    /**
     * Set only by showPendingPhoto after background preparation succeeds, and cleared by the
     * cancel button, by a failed preparation or by a send that sendChat accepted or ModelSet
     * intercepted.
     */
    private var pendingPhoto: PreparedPhoto? = null
    private lateinit var photoPreviewRow: View
    private lateinit var ivPhotoPreview: ImageView
    /**
     * Holds the capture target between launchTakePicture and the takePicture callback, because the
     * camera result carries only a success flag and not the file.
     */
    private var cameraFile: java.io.File? = null

    /**
     * A null uri means the picker was dismissed, so nothing happens.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) processPicked(uri) }

    private val takePicture = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val f = cameraFile
        // Cleared before branching so the next capture never sees this file.
        cameraFile = null
        // A capture reported as successful but with an empty file is treated as a failure, and the
        // file is deleted.
        if (ok && f != null && f.length() > 0) processPicked(fileUri(f))
        else f?.delete()
    }

    /**
     * Describes the cached copy of a picked document; size is the length of the copy, not the size
     * the provider reported.
     */
    private class PendingClip(val file: java.io.File, val name: String, val size: Long, val mime: String)
    /**
     * Filled only after the background copy finishes, and read and cleared by send.
     */
    private var pendingFile: PendingClip? = null

    private val pickFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) processPickedFile(uri) }

    /**
     * On denial the user gets a system message in the chat instead of the camera.
     */
    private val askCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchTakePicture()
        else (activity as? MainActivity)?.chatStore?.addSystem(getString(R.string.camera_permission))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act = requireActivity() as MainActivity

        val rv = view.findViewById<RecyclerView>(R.id.rvChat)
        // stackFromEnd anchors a short conversation to the bottom, next to the input bar.
        rv.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        adapter = ChatAdapter()
        rv.adapter = adapter

        etInput = view.findViewById(R.id.etChatInput)
        btnSend = view.findViewById(R.id.btnChatSend)
        photoPreviewRow = view.findViewById(R.id.photoPreviewRow)
        ivPhotoPreview = view.findViewById(R.id.ivPhotoPreview)
        btnSend.setOnClickListener { send(act) }
        view.findViewById<ImageButton>(R.id.btnPhotoCancel).setOnClickListener { clearPendingPhoto() }
        btnClip = view.findViewById(R.id.btnChatClip)
        btnClip.setOnClickListener { showClipMenu(act) }
        // Полоска передачи файла: прогресс, «Повторить» для зависшей
        // отправки и отмена активной.
        val transferRow = view.findViewById<View>(R.id.transferRow)
        val pbTransfer = view.findViewById<ProgressBar>(R.id.pbTransfer)
        val tvTransferName = view.findViewById<TextView>(R.id.tvTransferName)
        val btnTransferRetry = view.findViewById<TextView>(R.id.btnTransferRetry)
        btnTransferRetry.setOnClickListener { act.getUploader().retryFailed() }
        view.findViewById<ImageButton>(R.id.btnTransferCancel)
            .setOnClickListener { act.getUploader().cancel() }
        // The uploader callback posts to the view, so all widget updates run on the main thread;
        // isAdded skips updates once the fragment is detached.
        act.getUploader().progressListener = {
            view.post {
                val a = act.getUploader().active
                if (a != null && isAdded) {
                    transferRow.visibility = View.VISIBLE
                    // A failed transfer shows Retry and the stalled label in place of the
                    // percentage text; the bar still shows progressPct.
                    if (a.failed) {
                        btnTransferRetry.visibility = View.VISIBLE
                        tvTransferName.text = getString(R.string.clip_stalled)
                    } else {
                        btnTransferRetry.visibility = View.GONE
                        var status = getString(R.string.clip_sending, a.name, a.progressPct)
                        // The states are checked in order. For example, interrupted with
                        // awaitingAck gives only the wait-for-link suffix, and awaitingAck with
                        // watch.attempt 2 gives the wait-for-ack suffix plus the retry count.
                        // Attempt 0 adds no count.
                        if (a.interrupted) status += " · " + getString(R.string.clip_wait_link)
                        else if (a.awaitingReady || a.awaitingAck) {
                            status += " · " + getString(R.string.clip_wait_ack)
                            val n = a.watch.attempt
                            if (n > 0) status += " (" + getString(R.string.clip_retry_fmt, n) + ")"
                        }
                        tvTransferName.text = status
                    }
                    pbTransfer.progress = a.progressPct
                } else {
                    // With no active transfer the whole row and the Retry button are hidden.
                    transferRow.visibility = View.GONE
                    btnTransferRetry.visibility = View.GONE
                }
            }
        }

        // «Начать» раскрывает и сворачивает сетку кнопок-подсказок.
        val btnStart = view.findViewById<Button>(R.id.btnChipsStart)
        btnStart.setOnClickListener {
            chipsExpanded = !chipsExpanded
            applyChipsState(view)
        }
        // Появление клавиатуры и тап по списку сообщений сворачивают сетку.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            if (ChatChipsRules.collapseOnKeyboard(
                    insets.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime()),
                    chipsExpanded)) {
                chipsExpanded = false
                applyChipsState(v)
            }
            insets
        }
        rv.setOnClickListener {
            if (chipsExpanded) {
                chipsExpanded = false
                applyChipsState(view)
            }
        }
        // Кнопки-вопросы отправляют свой текст в чат.
        for (cid in intArrayOf(R.id.chipHelp, R.id.chipWhereBuy)) {
            view.findViewById<Button>(cid).setOnClickListener { b ->
                collapseChips(view)
                val text = (b as Button).text.toString()
                if (act.sendChat(text)) etInput.requestFocus()
            }
        }
        // «Делюсь мощностью» — диалог согласия на участие в пуле.
        view.findViewById<Button>(R.id.chipPower).setOnClickListener {
            collapseChips(view); showPoolDialog(act)
        }
        // Справки показываются и скрываются пузырём в чате.
        for ((cid, textOf) in mapOf<Int, () -> String>(
                R.id.chipFree to { getString(R.string.chip_free_text) },
                R.id.chipAbilities to { getString(R.string.chip_abilities_text) })) {
            view.findViewById<Button>(cid).setOnClickListener {
                collapseChips(view)
                // toggleInfo receives the same text on every tap, so a second tap can hide the
                // bubble the first one showed.
                act.chatStore.toggleInfo(textOf())
            }
        }
        // Чип модели: справка о подключении, дальше чат ждёт ключ (см. send).
        view.findViewById<Button>(R.id.chipModel).setOnClickListener {
            collapseChips(view)
            showModelConnectInfo(act)
        }
        view.findViewById<Button>(R.id.chipModelShop).setOnClickListener {
            collapseChips(view)
            act.showModelShop()
        }
        view.findViewById<Button>(R.id.chipExperiment).setOnClickListener {
            collapseChips(view)
            showExperiment(act)
        }
        // Оба чипа серверов открывают один и тот же экран.
        view.findViewById<Button>(R.id.chipServersMine).setOnClickListener { collapseChips(view); act.showServers() }
        view.findViewById<Button>(R.id.chipServersSpry).setOnClickListener { collapseChips(view); act.showServers() }
        view.findViewById<Button>(R.id.chipLogs).setOnClickListener { collapseChips(view); act.showLogs() }
        view.findViewById<Button>(R.id.chipTerms).setOnClickListener { collapseChips(view); act.showTerms() }
        // Чип Spry: переключить музыку и показать сцену.
        view.findViewById<Button>(R.id.chipSpry).setOnClickListener {
            collapseChips(view)
            act.toggleSpryMusic()
            act.showSpryScene()
        }
        // Пока в поле ввода есть текст, кнопка «Начать» ужимается.
        etInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                applyStartCompact(view, !s.isNullOrBlank())
            }
        })

        // Both callbacks post the refresh to the view. They are replaced on every onViewCreated
        // and set to null in onDestroyView.
        act.chatStore.onChanged = { view.post { refresh(act, rv) } }
        act.connectionListener = { view.post { refresh(act, rv) } }
        refresh(act, rv)
    }

    /**
     * Rebuilds the whole list from chatStore.all(), scrolls to the last message and recomputes the
     * enabled state of the controls.
     */
    private fun refresh(act: MainActivity, rv: RecyclerView) {
        val msgs = act.chatStore.all()
        adapter.submit(msgs)
        if (msgs.isNotEmpty()) rv.scrollToPosition(msgs.size - 1)
        act.updateHeader()

        // Поле ввода доступно всегда; кнопка отправки — по состоянию
        // активности и отсутствию ожидаемого ответа.
        val canSend = act.isConnected && act.chatStore.waitingReplyId == null
        btnSend.isEnabled = canSend
        etInput.isEnabled = true
        // Недоступная скрепка не прячется, а только приглушается.
        btnClip.alpha = if (act.clipAvailable()) 1f else 0.4f
    }

    // ── Фото: из галереи или с камеры (через FileProvider) ───

    private fun askPhotoSource() {
        // Item 0 is the gallery; any other index starts the camera.
        val items = arrayOf<CharSequence>(
            getString(R.string.photo_menu_gallery),
            getString(R.string.photo_menu_camera))
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.photo_menu_title)
            .setItems(items) { _, which -> if (which == 0) launchGallery() else launchCamera() }
            .show()
    }

    private fun launchGallery() {
        pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun launchCamera() {
        // The camera opens directly only when the permission is already granted; otherwise
        // askCamera requests it first and continues on grant.
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                requireContext(), android.Manifest.permission.CAMERA) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            askCamera.launch(android.Manifest.permission.CAMERA)
        } else launchTakePicture()
    }

    private fun launchTakePicture() {
        try {
            // Creating the file or its URI can throw; the error is shown as a system message, with
            // a fallback text when the exception has no message.
            val f = PhotoPick.newCameraFile(requireContext())
            cameraFile = f
            takePicture.launch(fileUri(f))
        } catch (e: Exception) {
            (activity as? MainActivity)?.chatStore?.addSystem(
                getString(R.string.camera_fail_fmt, e.message ?: "ошибка"))
        }
    }

    /**
     * FileProvider.getUriForFile throws if no provider with this authority covers the file's
     * directory, which launchTakePicture catches.
     */
    private fun fileUri(f: java.io.File): Uri =
        FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".files", f)

    /** Фото из галереи и с камеры готовятся одинаково, в фоне на netExecutor. */
    private fun processPicked(uri: Uri) {
        // If the fragment is detached or has no view, the picked image is dropped silently.
        val act = activity as? MainActivity ?: return
        // The background task keeps only the application context and the captured view, not the
        // fragment's own context.
        val ctx = requireContext().applicationContext
        val v = view ?: return
        act.netExecutor().execute {
            try {
                val prep = PhotoPick.prepare(ctx, uri)
                // Decodes a thumbnail (160 is passed as the size) from the prepared JPEG bytes for
                // the preview row.
                val thumb = PhotoPick.decodeThumb(prep.jpeg, 160)
                v.post { showPendingPhoto(prep, thumb) }
            } catch (e: Exception) {
                // A failure also clears any previously pending photo, so nothing stale is sent
                // afterwards.
                v.post {
                    clearPendingPhoto()
                    act.chatStore.addSystem(getString(
                        R.string.photo_fail_fmt, e.message ?: "не читается"))
                }
            }
        }
    }

    private fun showPendingPhoto(prep: PreparedPhoto, thumb: android.graphics.Bitmap?) {
        pendingPhoto = prep
        // If no thumbnail could be decoded, the photo is still pending and the row shows whatever
        // image the preview already held.
        if (thumb != null) ivPhotoPreview.setImageBitmap(thumb)
        photoPreviewRow.visibility = View.VISIBLE
    }

    private fun clearPendingPhoto() {
        pendingPhoto = null
        ivPhotoPreview.setImageDrawable(null)
        photoPreviewRow.visibility = View.GONE
    }

    /**
     * Reads name, size and type on the calling thread, rejects early through ClipUpload.preCheck,
     * then copies the content into the cache on netExecutor.
     */
    private fun processPickedFile(uri: Uri) {
        val act = activity as? MainActivity ?: return
        val ctx = requireContext().applicationContext
        try {
            val cr = requireContext().contentResolver
            val name = ClipMimes.displayName(cr, uri)
            val size = ClipMimes.sizeBytes(cr, uri)
            // An unknown type becomes an empty string.
            val mime = cr.getType(uri).orEmpty()
            // Быстрый отказ до копирования — с понятной причиной.
            ClipUpload.preCheck(name, size)?.let {
                act.chatStore.addSystem(ClipUpload.humanError(it)); return
            }
            val dir = java.io.File(ctx.cacheDir, "clip_outbox").apply { mkdirs() }
            // Every character outside Latin and Cyrillic letters, digits, dot, underscore and
            // hyphen becomes an underscore, so "my report (1).pdf" turns into "my_report__1_.pdf".
            val safe = name.replace(Regex("[^A-Za-zА-Яа-яЁё0-9._-]"), "_")
            // The millisecond prefix keeps repeated picks of the same name from overwriting each
            // other.
            val copy = java.io.File(dir, "${System.currentTimeMillis()}_$safe")
            act.netExecutor().execute {
                try {
                    // A provider that returns no stream raises an error, which the catch below
                    // turns into a message.
                    cr.openInputStream(uri)?.use { input ->
                        copy.outputStream().use { input.copyTo(it) }
                    } ?: throw IllegalStateException("нет содержимого")
                    val realSize = copy.length()
                    view?.post {
                        pendingFile = PendingClip(copy, name, realSize, mime)
                        act.chatStore.addSystem(getString(
                            R.string.clip_picked,
                            ClipState.humanType(mime) + " «" + name + "»",
                            ClipState.humanSize(realSize)))
                    }
                } catch (e: Exception) {
                    // Removes the partial copy so failed picks do not pile up in clip_outbox.
                    copy.delete()
                    view?.post { act.chatStore.addSystem(getString(R.string.clip_open_failed)) }
                }
            }
        } catch (e: Exception) {
            // Catches failures while reading the metadata, before any background work starts.
            act.chatStore.addSystem(getString(R.string.clip_open_failed))
        }
    }

    /**
     * A pending file goes out first, as a user bubble plus an uploader start. Text and photo then
     * go through ModelSet. With only a file pending, the method returns right after the upload
     * starts.
     */
    private fun send(act: MainActivity) {
        val text = etInput.text.toString().trim()
        val file = pendingFile
        val photo = pendingPhoto
        // Nothing typed, no photo and no file: the tap does nothing.
        if (text.isEmpty() && photo == null && file == null) return
        if (file != null) {
            addUserFileBubble(act, file)
            // Cleared before the upload starts, so a second tap cannot send the same file again.
            pendingFile = null
            act.getUploader().start(file.file, file.name, file.size, file.mime)
            if (text.isEmpty()) return
        }
        // Сообщение с ключом модели перехватывается и в чат не уходит (см. ModelSet).
        when (val d = ModelSet.handleOutgoing(text, act.modelFlow(), act.modelKey(), act.modelBaseUrl(), act.modelName())) {
            is ModelSet.Decision.Pass -> {
                // disarm resets the model flow before the text is sent as an ordinary message.
                if (d.disarm) act.setModelFlow("")
                // Input and photo are cleared only when sendChat accepts, so a refused message
                // stays in place to try again.
                if (act.sendChat(text, photo)) {
                    etInput.setText("")
                    clearPendingPhoto()
                    etInput.requestFocus()
                }
            }
            is ModelSet.Decision.Intercept -> {
                // An intercepted key is wiped from the input and never reaches sendChat; a pending
                // photo is discarded with it.
                etInput.setText("")
                clearPendingPhoto()
                handleModelKeyDecision(act, d)
                etInput.requestFocus()
            }
        }
    }

    private fun addUserFileBubble(act: MainActivity, f: PendingClip) {
        act.chatStore.addUser(
            getString(R.string.clip_user_file, f.name, ClipState.humanSize(f.size)))
    }

    /**
     * True while the suggestion grid is shown and the message list is hidden.
     */
    private var chipsExpanded: Boolean = false

    /** Раскрыть/свернуть сетку кнопок: видимость сетки и списка сообщений,
     *  высота сетки — по доступному месту. */
    private fun applyChipsState(view: View) {
        // Layouts without the grid scroll view make this a no-op.
        val scroll = view.findViewById<ScrollView>(R.id.chipsGridScroll) ?: return
        scroll.visibility = if (chipsExpanded) View.VISIBLE else View.GONE
        // Раскрытая сетка занимает место списка сообщений: прячем/возвращаем его.
        val rv = view.findViewById<RecyclerView>(R.id.rvChat)
        if (!chipsExpanded) {
            // Collapsing restores wrap_content, so the next expansion measures from scratch.
            scroll.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            rv?.visibility = View.VISIBLE
            return
        }
        rv?.visibility = View.GONE
        // Высоту считаем после раскладки, по реальной ширине экрана.
        scroll.post {
            if (!isAdded || !chipsExpanded) return@post
            val grid = view.findViewById<View>(R.id.chipsGrid) ?: return@post
            // Width is capped at the fragment's width and height is unconstrained, which gives the
            // grid's natural height.
            grid.measure(
                View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED
            )
            val d = resources.displayMetrics.density
            val startRow = view.findViewById<View>(R.id.chipsStartRow)
            val bar = view.findViewById<View>(R.id.chatInputBar)
            // For example, a 2000 px view, a 120 px start row, a 160 px input bar and a 16 dp gap
            // at density 2.5 (40 px) leave 1680 px for expandedGridHeight.
            val available = view.height - (startRow?.height ?: 0) -
                (bar?.height ?: 0) - (ChatChipsRules.BOTTOM_GAP_DP * d).toInt()
            scroll.layoutParams.height =
                ChatChipsRules.expandedGridHeight(grid.measuredHeight, available)
            // Reassigning the same params object makes the view request a new layout; changing
            // height alone does not.
            scroll.layoutParams = scroll.layoutParams
        }
    }

    /**
     * Does nothing when the grid is already collapsed.
     */
    private fun collapseChips(view: View) {
        if (!chipsExpanded) return
        chipsExpanded = false
        applyChipsState(view)
    }

    /** Уменьшенная или обычная кнопка «Начать». */
    private fun applyStartCompact(view: View, compact: Boolean) {
        val b = view.findViewById<Button>(R.id.btnChipsStart) ?: return
        val d = resources.displayMetrics.density
        // The compact form uses half the normal minimum height and padding; at density 3 that is a
        // 60 px minimum height instead of 120 px. textSize here is in sp.
        b.minHeight = ((if (compact) 20 else 40) * d).toInt()
        b.textSize = if (compact) 7f else 14f
        val padV = ((if (compact) 5 else 10) * d).toInt()
        val padH = (8 * d).toInt()
        b.setPadding(padH, padV, padH, padV)
    }

    /**
     * Тап по чипу «модель»: статус, если модель подключена, иначе варианты
     * подключения и подсказка. Затем чат ждёт ключ следующим сообщением (см. send).
     */
    private fun showModelConnectInfo(act: MainActivity) {
        // When connected, a status bubble is toggled; otherwise one line per ModelShop option in
        // the form "title — price", followed by a hint. Both paths arm the await_key flow, so the
        // next sent text is checked as a key.
        val st = act.lastModelState
        if (st?.connected == true) {
            act.chatStore.toggleInfo(getString(R.string.model_connected_btn, ModelSet.stateLabel(st)))
        } else {
            val sb = StringBuilder(getString(R.string.model_connect_explain))
            for (o in ModelShop.OPTIONS) sb.append("\n• ").append(o.title).append(" — ").append(o.price)
            sb.append("\n").append(getString(R.string.model_connect_hint))
            act.chatStore.toggleInfo(sb.toString())
        }
        act.setModelFlow("await_key")
    }

    /**
     * Перехваченный ключ: сохраняем ключ, адрес и модель, затем либо
     * спрашиваем адрес, либо сразу отправляем настройки.
     */
    private fun handleModelKeyDecision(act: MainActivity, d: ModelSet.Decision.Intercept) {
        // The key is always saved. Address and model name are saved only when non-blank, so blanks
        // never overwrite stored values.
        act.saveModelKey(d.secret)
        if (d.baseUrl.isNotBlank()) act.saveModelBaseUrl(d.baseUrl)
        if (d.model.isNotBlank()) act.saveModelName(d.model)
        act.chatStore.addSystem(ModelSet.CHAT_SAVED)
        // Without an address, the flow moves to await_address and asks for one. Otherwise the flow
        // is cleared and the stored settings are sent at once.
        if (d.askAddress) {
            act.setModelFlow("await_address")
            act.chatStore.addSystem(ModelSet.CHAT_ASK_ADDRESS)
        } else {
            act.setModelFlow("")
            act.sendModelSetFromPrefs()
        }
    }

    /** Скрепка: прикрепить файл или фото. */
    private fun showClipMenu(act: MainActivity) {
        // Item 0 is a file, gated by clipAvailable and by an upload already running; the photo
        // option has no such checks.
        val items = arrayOf<CharSequence>(
            getString(R.string.clip_menu_file), getString(R.string.clip_menu_photo),
        )
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.clip_menu_title)
            .setItems(items) { _, which ->
                if (which == 0) {
                    if (!act.clipAvailable()) {
                        act.chatStore.addSystem(
                            ClipState.DISABLED_HINT); return@setItems
                    }
                    if (act.getUploader().isUploading()) {
                        act.chatStore.addSystem(getString(R.string.clip_already_sending)); return@setItems
                    }
                    pickFile.launch(ClipMimes.OPENABLE)
                } else askPhotoSource()
            }.show()
    }

    /** Диалог пула: согласие и статус. «Подтвердить» отправляет выбор. */
    private fun showPoolDialog(act: MainActivity) {
        // Nothing is sent while the box is toggled; only Confirm sends the choice, and Close
        // discards it.
        val panel = layoutInflater.inflate(R.layout.dialog_pool_consent, null)
        val cb = panel.findViewById<android.widget.CheckBox>(R.id.cbPoolConsent)
        val tvStatus = panel.findViewById<TextView>(R.id.tvPoolStatus)
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(R.string.chip_power)
            .setView(panel)
            .setPositiveButton(R.string.pool_confirm, null)
            .setNegativeButton(R.string.btn_close, null)
            .show()
        cb.isChecked = act.poolAccepted()
        cb.setOnCheckedChangeListener { _, _ -> refreshPoolStatus(act, tvStatus, cb) }
        refreshPoolStatus(act, tvStatus, cb)
        // getButton returns a button only after show(). Replacing its listener lets the choice be
        // sent and a message added before the dialog is dismissed.
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val accept = cb.isChecked
            act.sendPoolConsent(accept)
            act.chatStore.addSystem(getString(
                if (accept) R.string.pool_join_msg else R.string.pool_leave_msg))
            dlg.dismiss()
        }
    }

    /**
     * With no server list yet, both credit values fall back to zero.
     */
    private fun refreshPoolStatus(act: MainActivity, tvStatus: TextView, cb: android.widget.CheckBox) {
        val srv = act.srvList
        tvStatus.text = PoolState.statusLine(
            cb.isChecked, srv?.creditsGivenS ?: 0L, srv?.creditsTakenS ?: 0L)
    }

    /** Диалог эксперимента: «Попробовать» шлёт реплику в чат,
     *  «Как это работает» показывает справку. */
    private fun showExperiment(act: MainActivity) {
        val panel = layoutInflater.inflate(R.layout.dialog_experiment, null)
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(R.string.chip_experiment)
            .setView(panel)
            .setNegativeButton(R.string.btn_close, null)
            .show()
        panel.findViewById<Button>(R.id.btnExperimentTry).setOnClickListener {
            dlg.dismiss()
            val text = getString(R.string.experiment_try)
            // Focus moves to the input only if sendChat accepted the text.
            if (act.sendChat(text)) etInput.requestFocus()
        }
        panel.findViewById<Button>(R.id.btnExperimentHow).setOnClickListener {
            // Opens a second dialog on top of the experiment dialog, which stays open.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.experiment_how)
                .setMessage(R.string.experiment_how_text)
                .setPositiveButton(R.string.btn_close, null)
                .show()
        }
    }

    /**
     * Detaches all three callbacks, so the activity and uploader stop posting into a destroyed
     * view.
     */
    override fun onDestroyView() {
        val act = activity as? MainActivity ?: return
        act.chatStore.onChanged = null
        act.connectionListener = null
        act.getUploader().progressListener = null
        super.onDestroyView()
    }
}
