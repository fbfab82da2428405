/*
 * A plain stand-in for the gateway, for running and testing the app locally; not the real gateway.
 * It speaks SCP/1 the way ScpClient does, listens on 127.0.0.1 only and runs no commands: every
 * answer is computed from what arrived. Run: GatewayStubKt PORT [KEYFILE] (default gateway.key).
 *
 * Handshake: hello -> hello_ack (plain); auth -> auth_ok {regd} (first encrypted frames). A refused
 * auth gets auth_err {reason: unknown_device | bad_pair_code | bad_pub | bad_sig}, then the socket
 * is closed. regd is true only when this auth registered the device (pairing with a new key).
 *
 * Session messages, client -> stand-in:
 *   ping {id}, pong {id}, chat.send {id, chat:{chat_id, text, model_pref?, attachments?}},
 *   chat.abort {id}, job.submit {job:{id, kind, task, timeout_s, workdir?, session?}},
 *   job.cancel {id}, support.report {id, support:{device_id, app_version, payload}},
 *   sub.request {id}, sub.status {id}, sub.confirm {id, sub:{platforms:{<p>:{}}}},
 *   music.state {id, music:{playing, track?}} (only logged), srv.get,
 *   pool.consent {accept, text_version, share_percent, consent:{...}},
 *   model.set {provider, base_url, model, api_key}, file.begin {id, name, size, mime, offset},
 *   file.chunk {id, seq, data, last}, file.end {id, sha256}, sub.begin {platform, count},
 *   sub.image {id, seq, data, last}.
 * Stand-in -> client:
 *   state {server, agent, model} (after auth and after each model.set), ping {id} (once, after
 *   auth), pong {id},
 *   chat.start {id}, chat.delta {id, text}, chat.done {id}, chat.error {id, reason: empty|aborted},
 *   job.status {job:{id, status: accepted|running|done|error|rejected|cancelled, exit_code?,
 *   answer?}},
 *   support.ack {id, status: ok|error, note},
 *   sub.state {id?, sub:{device_id, platforms:{<p>:{key, title, url, mode, status, verified_at,
 *   until, reason}}, extended, extended_until, code, code_expires_at, deep_link (a t.me link that
 *   carries the code), notice, err}},
 *   sub.result {platform, ok, status: pending|rejected, reason} (pictures that read as images wait
 *   for a manual check; the stand-in never verifies, so it never turns extended mode on),
 *   srv.list {srv:{mine:[{id, host, ms, status, os, cpu, cores, ram_mb, disk_free_gb,
 *   disk_total_gb, uptime_s, load1, agent, agent_version, model, last_seen}],
 *   community:[{id, host, city, ms, share_percent, status}], credits:{given_s, taken_s}}},
 *   pool.ack {consent:{accept, since, text_version, share_percent}, credits:{given_s, taken_s}},
 *   model.state {connected, provider, model, error},
 *   file.ready {id, offset}, file.ack {id, seq, received}, file.done {id, path, size, sha, chars},
 *   file.error {id, reason: bad_mime|too_large|no_space|unknown_id|bad_data|size_mismatch|
 *   sha_mismatch}.
 */
package su.seltenix.gateway

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.XECPublicKey
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a local SCP/1 gateway on the loopback address: main checks the port, builds a GatewayStub,
 * prints its key and pair code and then blocks forever. Each accepted socket gets its own Session
 * thread, which does the plain hello and encrypted auth handshake and then decrypts frames in a
 * loop, dispatching on their t field. Replies come from the received message, in-memory per-device
 * state and, for srv.get, the host's own system files. Only the key file, registered device keys,
 * uploaded files and support reports go to disk. Chat deltas and job stages are paced by stepMs on
 * a shared two-thread timer.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull()
    if (port == null || port !in 1..65535) {
        System.err.println("usage: GatewayStubKt PORT [KEYFILE]")
        exitProcess(2)
    }
    val gw = GatewayStub(port, File(args.getOrNull(1) ?: "gateway.key"))
    gw.log = { println(it) }
    gw.start()
    println("listening: 127.0.0.1:${gw.port}")
    println("server key: ${gw.pubB64}")
    println("pair code: ${gw.pairCode}")
    CountDownLatch(1).await()
}

class GatewayStub(port: Int = 0, private val keyFile: File, pairCode: String? = null) {
    private val random = SecureRandom()
    var port: Int = port
        private set
    var pairCode: String = pairCode ?: newPairCode()
    @Volatile var log: (String) -> Unit = {}
    /** Delay between streamed chat deltas and job stages, ms. */
    @Volatile var stepMs: Long = 150L
    /** Delay before each file.ready, ms: a slow gateway (test hook). */
    @Volatile var readyDelayMs: Long = 0L
    /** Session idle limit, ms (ScpClient pings every 30 s). */
    @Volatile var idleMs: Int = 90_000
    /** Every session message received, in order (test hook). */
    val inbox = CopyOnWriteArrayList<JSONObject>()
    /** Files stored after a good file.end (test hook). */
    val files = CopyOnWriteArrayList<File>()

    private val seed: ByteArray
    private val pub: ByteArray
    private val signKey: PrivateKey
    val pubB64: String
    private val devFile = File(keyFile.absolutePath + ".devices")
    private val dataDir = File(keyFile.absolutePath + ".data")
    private val devices = ConcurrentHashMap<String, ByteArray>()
    private val devState = ConcurrentHashMap<String, Dev>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val jobs = ConcurrentHashMap<String, String>()
    private val aborted = ConcurrentHashMap.newKeySet<String>()
    private val live = CopyOnWriteArrayList<Session>()
    private val timer = Executors.newScheduledThreadPool(2) { r -> Thread(r, "gw-timer").apply { isDaemon = true } }
    private var server: ServerSocket? = null
    private val startedMs = System.currentTimeMillis()

    init {
        if (keyFile.isFile && keyFile.length() == 64L) {
            val b = keyFile.readBytes()
            seed = b.copyOfRange(0, 32); pub = b.copyOfRange(32, 64)
        } else {
            val kp = KeyPairGenerator.getInstance("Ed25519", JDK_EC).generateKeyPair()
            seed = (kp.private as EdECPrivateKey).bytes.get()
            pub = kp.public.encoded.copyOfRange(12, 44) // X.509 = 12-byte prefix + raw key
            keyFile.absoluteFile.parentFile?.mkdirs()
            keyFile.writeBytes(seed + pub)
            keyFile.setReadable(false, false); keyFile.setReadable(true, true)
        }
        signKey = KeyFactory.getInstance("Ed25519", JDK_EC).generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed))
        pubB64 = b64(pub)
        if (devFile.isFile) devFile.readLines().forEach { l ->
            val p = l.trim().split(' ')
            if (p.size == 2) runCatching { devices[p[0]] = b64d(p[1]) }
        }
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the bound port. */
    fun start(): Int {
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        server = ss
        port = ss.localPort
        Thread({
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (_: Exception) { break }
                Thread({ Session(s).run() }, "gw-session").apply { isDaemon = true }.start()
            }
        }, "gw-accept").apply { isDaemon = true }.start()
        return port
    }

    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        dropAll()
        timer.shutdownNow()
    }

    /** Closes every live session. */
    fun dropAll() = live.forEach { it.close() }

    fun sessionCount(): Int = live.size

    fun isRegistered(devId: String): Boolean = devices.containsKey(devId)

    // Per-device state, in memory.
    private class Dev {
        var poolAccept = false; var poolSince = 0L; var poolShare = 10; var givenS = 0L
        var provider = ""; var model = ""; var modelOk = false; var modelErr = ""
        var code = ""; var codeExp = 0L
        val subs = LinkedHashMap<String, Sub>().apply {
            for ((k, t) in listOf("vk" to "VK", "ok" to "OK", "dzen" to "Dzen", "rutube" to "Rutube", "tg" to "Telegram")) {
                put(k, Sub(k, t))
            }
        }
    }

    private class Sub(val key: String, val title: String) {
        var status = ""; var mode = ""; var verifiedAt = 0L; var until = 0L; var reason = ""
    }

    private class Upload(val id: String, val name: String, val size: Long, val part: File) {
        var lastSeq = -1; var prevLen = 0L
    }

    private inner class Session(private val sock: Socket) {
        private val input = DataInputStream(sock.getInputStream().buffered())
        private val out = DataOutputStream(sock.getOutputStream().buffered())
        private lateinit var rk: ByteArray // client -> server
        private lateinit var wk: ByteArray // server -> client
        private var devId = ""
        private var hsMs = 0L
        private var lastFrameMs = 0L
        private var subPlatform = ""
        private var subCount = 0
        private val subImages = ArrayList<ByteArray>()

        fun run() {
            try {
                sock.soTimeout = 10_000
                if (!handshake()) return
                live.add(this)
                sock.soTimeout = idleMs
                send(JSONObject().put("t", "state").put("server", true).put("agent", true).put("model", dev().modelOk))
                send(JSONObject().put("t", "ping").put("id", "gw-1"))
                while (true) {
                    val msg = JSONObject(String(open(rk, readFrame()), Charsets.UTF_8))
                    inbox.add(msg)
                    try { handle(msg) } catch (e: Exception) { log("$devId: ${msg.optString("t")} failed: $e") }
                    lastFrameMs = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                log("session ${devId.ifBlank { "?" }} ended: ${e.message ?: e}")
            } finally {
                live.remove(this)
                close()
            }
        }

        fun close() { try { sock.close() } catch (_: Exception) {} }

        private fun handshake(): Boolean {
            val t0 = System.currentTimeMillis()
            val h = JSONObject(String(readFrame(), Charsets.UTF_8))
            val ephC = b64d(h.optString("eph")); val nc = b64d(h.optString("nc"))
            devId = h.optString("dev")
            if (h.optString("m") != "hello" || h.optInt("v") != 1 || ephC.size != 32 || nc.size != 16 || devId.isBlank()) {
                log("bad hello: $h"); return false
            }
            val kp = KeyPairGenerator.getInstance("X25519", JDK_EC).generateKeyPair()
            val ephS = le32((kp.public as XECPublicKey).u)
            val ns = ByteArray(16).also(random::nextBytes)
            val transcript = "SCP1".toByteArray(Charsets.US_ASCII) + ephC + ephS + nc + ns
            val sig = Signature.getInstance("Ed25519", JDK_EC).run { initSign(signKey); update(transcript); sign() }
            writeFrame(JSONObject().put("m", "hello_ack").put("v", 1).put("eph", b64(ephS)).put("ns", b64(ns))
                .put("pub", pubB64).put("sig", b64(sig)).toString().toByteArray(Charsets.UTF_8))

            val ss = KeyAgreement.getInstance("XDH", JDK_EC).run { init(kp.private); doPhase(xPub(ephC), true); generateSecret() }
            val salt = MessageDigest.getInstance("SHA-256").digest("SCP1".toByteArray(Charsets.US_ASCII) + nc + ns)
            val okm = hkdf(ss, salt, "SCP1 v1 keys".toByteArray(Charsets.US_ASCII), 64)
            rk = okm.copyOfRange(0, 32); wk = okm.copyOfRange(32, 64)

            val auth = JSONObject(String(open(rk, readFrame()), Charsets.UTF_8))
            val authSig = b64d(auth.optString("sig"))
            var regd = false
            val refuse: String? = if (auth.has("pair")) {
                val code = String(b64d(auth.optString("pair")), Charsets.UTF_8).trim()
                // The code as typed; also its base64 form, in case the app passes that.
                val codeOk = code == pairCode || runCatching { String(b64d(code), Charsets.UTF_8).trim() }.getOrNull() == pairCode
                val devPub = runCatching { b64d(auth.optString("pub")) }.getOrDefault(ByteArray(0))
                when {
                    !codeOk -> "bad_pair_code"
                    devPub.size != 32 -> "bad_pub"
                    !edVerify(devPub, transcript, authSig) -> "bad_sig"
                    else -> {
                        regd = !(devices[devId]?.contentEquals(devPub) ?: false)
                        if (regd) { devices[devId] = devPub; saveDevices() }
                        null
                    }
                }
            } else {
                val known = devices[devId]
                when {
                    known == null -> "unknown_device"
                    !edVerify(known, transcript, authSig) -> "bad_sig"
                    else -> null
                }
            }
            if (refuse != null) {
                send(JSONObject().put("m", "auth_err").put("reason", refuse))
                log("auth refused for $devId: $refuse")
                return false
            }
            send(JSONObject().put("m", "auth_ok").put("regd", regd))
            hsMs = System.currentTimeMillis() - t0
            lastFrameMs = System.currentTimeMillis()
            log("session up: $devId (${if (auth.has("pair")) "pairing" else "plain auth"}, regd=$regd)")
            return true
        }

        private fun dev(): Dev = devState.getOrPut(devId) { Dev() }

        private fun handle(m: JSONObject) {
            val id = m.optString("id")
            when (val t = m.optString("t")) {
                "ping" -> send(JSONObject().put("t", "pong").put("id", id))
                "pong" -> {}
                "chat.send" -> chat(id, m.optJSONObject("chat") ?: JSONObject())
                "chat.abort" -> aborted.add(id)
                "job.submit" -> job(m.optJSONObject("job") ?: JSONObject())
                "job.cancel" -> cancelJob(id)
                "support.report" -> support(id, m.optJSONObject("support") ?: JSONObject())
                "sub.request" -> { newCode(dev()); send(subState(id)) }
                "sub.status" -> send(subState(id))
                "sub.confirm" -> {
                    val ps = m.optJSONObject("sub")?.optJSONObject("platforms")
                    ps?.keys()?.forEach { k ->
                        sub(k).apply { if (status != "verified") { status = "pending"; mode = "manual"; reason = "" } }
                    }
                    send(subState(id))
                }
                "sub.begin" -> {
                    subPlatform = m.optString("platform"); subCount = m.optInt("count"); subImages.clear()
                }
                "sub.image" -> subImage(m)
                "music.state" -> log("$devId music: ${m.optJSONObject("music")}")
                "srv.get" -> send(srvList())
                "pool.consent" -> pool(m.optJSONObject("consent") ?: m)
                "model.set" -> modelSet(m)
                "file.begin" -> fileBegin(m)
                "file.chunk" -> fileChunk(m)
                "file.end" -> fileEnd(m)
                else -> log("$devId: unknown message t=$t")
            }
        }

        /**
         * No model is asked. The reply is built only from the message: its length, word count and
         * text, the preferred model, and each attachment's byte count and JPEG dimensions. It is
         * then split into groups of four whitespace tokens, which are sent as deltas.
         */
        private fun chat(id: String, c: JSONObject) {
            val text = c.optString("text")
            val atts = c.optJSONArray("attachments") ?: JSONArray()
            aborted.remove(id)
            if (text.isBlank() && atts.length() == 0) {
                send(JSONObject().put("t", "chat.error").put("id", id).put("reason", "empty")); return
            }
            val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
            val sb = StringBuilder("Stand-in gateway got your message: ${text.length} characters, $words words.")
            if (text.isNotBlank()) sb.append("\nYou wrote: ").append(text)
            val pref = c.optString("model_pref")
            if (pref.isNotBlank()) sb.append("\nPreferred model: ").append(pref)
            for (i in 0 until atts.length()) {
                val a = atts.optJSONObject(i) ?: continue
                val bytes = runCatching { b64d(a.optString("data")) }.getOrDefault(ByteArray(0))
                val wh = jpegSize(bytes)
                sb.append("\nAttachment ${a.optString("name")}: ${a.optString("mime")}, ${bytes.size} bytes, ")
                    .append(if (wh != null) "${wh.first}x${wh.second} by the JPEG header" else "no JPEG size found")
                    .append(" (declared ${a.optInt("w")}x${a.optInt("h")})")
            }
            send(JSONObject().put("t", "chat.start").put("id", id))
            val parts = Regex("\\S+\\s*|\\s+").findAll(sb.toString()).map { it.value }
                .chunked(4).map { it.joinToString("") }.toList()
            fun step(i: Int) {
                try {
                    when {
                        aborted.remove(id) -> send(JSONObject().put("t", "chat.error").put("id", id).put("reason", "aborted"))
                        i == parts.size -> send(JSONObject().put("t", "chat.done").put("id", id))
                        else -> {
                            send(JSONObject().put("t", "chat.delta").put("id", id).put("text", parts[i]))
                            timer.schedule(Runnable { step(i + 1) }, stepMs, TimeUnit.MILLISECONDS)
                        }
                    }
                } catch (_: Exception) {}
            }
            timer.schedule(Runnable { step(0) }, stepMs, TimeUnit.MILLISECONDS)
        }

        private fun jobStatus(id: String, status: String, exit: Int? = null, answer: String? = null) {
            jobs[id] = status
            val j = JSONObject().put("id", id).put("status", status)
            if (exit != null) j.put("exit_code", exit)
            if (answer != null) j.put("answer", answer)
            send(JSONObject().put("t", "job.status").put("job", j))
        }

        /**
         * No command is ever run. A job that is not cancelled ends done after two stepMs delays,
         * with an answer computed from the task text. timeout_s matters only when 2*stepMs exceeds
         * it: with timeout_s 1 the job gives exit_code 124 only once stepMs is above 500, so the
         * default 150 always finishes.
         */
        private fun job(j: JSONObject) {
            val id = j.optString("id"); val task = j.optString("task"); val timeoutS = j.optInt("timeout_s")
            val bad = when {
                id.isBlank() -> "no job id"
                j.optString("kind") != "agent.run" -> "unknown kind ${j.optString("kind")}"
                task.isBlank() -> "empty task"
                timeoutS < 1 -> "timeout_s must be positive"
                else -> null
            }
            if (bad != null) { jobStatus(id, "rejected", answer = bad); return }
            jobStatus(id, "accepted")
            timer.schedule(Runnable {
                try {
                    if (jobs[id] != "accepted") return@Runnable
                    jobStatus(id, "running")
                    timer.schedule(Runnable {
                        try {
                            if (jobs[id] != "running") return@Runnable
                            if (2 * stepMs > timeoutS * 1000L) {
                                jobStatus(id, "error", 124, "timed out after $timeoutS s"); return@Runnable
                            }
                            val words = task.split(Regex("\\s+")).count { it.isNotEmpty() }
                            val sb = StringBuilder("Stand-in ran no command. Task: ${task.length} characters, $words words, ")
                                .append("${task.lines().size} lines; reversed: ").append(task.reversed())
                            if (j.has("workdir")) sb.append("\nworkdir: ").append(j.optString("workdir"))
                            if (j.has("session")) sb.append("\nsession: ").append(j.optString("session"))
                            jobStatus(id, "done", 0, sb.toString())
                        } catch (_: Exception) {}
                    }, stepMs, TimeUnit.MILLISECONDS)
                } catch (_: Exception) {}
            }, stepMs, TimeUnit.MILLISECONDS)
        }

        private fun cancelJob(id: String) {
            when (val st = jobs[id]) {
                null -> jobStatus(id, "error", answer = "unknown job")
                "accepted", "running" -> jobStatus(id, "cancelled", answer = "cancelled while $st")
                else -> jobStatus(id, st, answer = "already $st")
            }
        }

        private fun support(id: String, s: JSONObject) {
            val payload = s.optString("payload")
            val r = JSONObject().put("t", "support.ack").put("id", id)
            if (payload.isBlank()) { send(r.put("status", "error").put("note", "empty report")); return }
            val f = File(File(dataDir, "reports").apply { mkdirs() }, safeName(id.ifBlank { "report-${now()}" }) + ".txt")
            f.writeText("device_id: ${s.optString("device_id")}\napp_version: ${s.optString("app_version")}\n\n$payload")
            send(r.put("status", "ok").put("note", "${payload.toByteArray(Charsets.UTF_8).size} bytes stored as ${f.name}"))
        }

        private fun sub(key: String): Sub = dev().subs.getOrPut(key) { Sub(key, key) }

        /**
         * Six-digit code valid for 600 s. No handler here consumes it, so it is replaced only on
         * sub.request or when subState finds it missing or expired.
         */
        private fun newCode(d: Dev) { d.code = "%06d".format(random.nextInt(1_000_000)); d.codeExp = now() + 600 }

        private fun subState(id: String): JSONObject {
            val d = dev()
            if (d.code.isBlank() || d.codeExp <= now()) newCode(d)
            val ps = JSONObject()
            for (p in d.subs.values) ps.put(p.key, JSONObject().put("key", p.key).put("title", p.title).put("url", "")
                .put("mode", p.mode).put("status", p.status).put("verified_at", p.verifiedAt).put("until", p.until)
                .put("reason", p.reason))
            val all = d.subs.values.all { it.status == "verified" }
            val sub = JSONObject().put("device_id", devId).put("platforms", ps).put("extended", all)
                .put("extended_until", if (all) d.subs.values.minOf { it.until } else 0L)
                .put("code", d.code).put("code_expires_at", d.codeExp).put("deep_link", "https://t.me/$BOT?start=${d.code}").put("notice", "").put("err", "")
            val r = JSONObject().put("t", "sub.state").put("sub", sub)
            if (id.isNotBlank()) r.put("id", id)
            return r
        }

        /**
         * Nothing in this class ever sets a platform to verified. Readable pictures only reach
         * pending with mode manual, sub.confirm does the same, and so extended in subState always
         * stays false.
         */
        private fun subImage(m: JSONObject) {
            subImages.add(runCatching { b64d(m.optString("data")) }.getOrDefault(ByteArray(0)))
            if (!m.optBoolean("last")) return
            val platform = subPlatform
            val ok = platform.isNotBlank() && subImages.size == subCount && subImages.all { jpegSize(it) != null }
            val reason = when {
                ok -> ""
                platform.isBlank() -> "wrong_platform"
                else -> "unreadable"
            }
            subImages.clear(); subPlatform = ""; subCount = 0
            // Pictures that read as images wait for a manual check: the stand-in verifies nothing.
            if (platform.isNotBlank()) sub(platform).apply {
                status = if (ok) "pending" else "rejected"; this.reason = reason
                if (ok) mode = "manual"
            }
            send(JSONObject().put("t", "sub.result").put("platform", platform).put("ok", ok)
                .put("status", if (ok) "pending" else "rejected").put("reason", reason))
            send(subState(""))
        }

        private fun credits(d: Dev): JSONObject {
            val given = d.givenS + if (d.poolAccept) (now() - d.poolSince) * d.poolShare / 100 else 0L
            return JSONObject().put("given_s", given).put("taken_s", 0L)
        }

        /**
         * The mine list always holds this machine alone, read from Linux system files, with empty
         * or zero values where a file is missing. The community list holds only this listener
         * itself.
         */
        private fun srvList(): JSONObject {
            val d = dev()
            val cpu = readOr("/proc/cpuinfo").lines().firstOrNull { it.startsWith("model name") }
                ?.substringAfter(':')?.trim() ?: ""
            val memKb = readOr("/proc/meminfo").lines().firstOrNull { it.startsWith("MemTotal:") }
                ?.split(Regex("\\s+"))?.getOrNull(1)?.toLongOrNull() ?: 0L
            val os = readOr("/etc/os-release").lines().firstOrNull { it.startsWith("PRETTY_NAME=") }
                ?.substringAfter('=')?.trim('"') ?: (System.getProperty("os.name") + " " + System.getProperty("os.version"))
            val root = File("/")
            val gb = 1024L * 1024 * 1024
            val host = readOr("/etc/hostname").trim()
                .ifBlank { runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost") }
            val mine = JSONObject().put("id", host).put("host", host).put("ms", hsMs).put("status", "ok")
                .put("os", os).put("cpu", cpu).put("cores", Runtime.getRuntime().availableProcessors())
                .put("ram_mb", memKb / 1024).put("disk_free_gb", root.usableSpace / gb).put("disk_total_gb", root.totalSpace / gb)
                .put("uptime_s", readOr("/proc/uptime").substringBefore(' ').toDoubleOrNull()?.toLong() ?: 0L)
                .put("load1", readOr("/proc/loadavg").substringBefore(' ').toDoubleOrNull() ?: 0.0)
                .put("agent", true).put("agent_version", "stand-in").put("model", d.model)
                .put("last_seen", (System.currentTimeMillis() - lastFrameMs) / 1000)
            val community = JSONObject().put("id", "stand-in").put("host", "127.0.0.1:$port").put("city", host)
                .put("ms", hsMs).put("share_percent", d.poolShare).put("status", "ok")
            return JSONObject().put("t", "srv.list").put("srv", JSONObject().put("mine", JSONArray().put(mine))
                .put("community", JSONArray().put(community)).put("credits", credits(d)))
        }

        private fun pool(c: JSONObject) {
            val d = dev()
            val accept = c.optBoolean("accept", false)
            if (accept && !d.poolAccept) d.poolSince = now()
            if (!accept && d.poolAccept) { d.givenS = credits(d).optLong("given_s"); d.poolSince = 0L }
            d.poolAccept = accept
            d.poolShare = c.optInt("share_percent", 10)
            val consent = JSONObject().put("accept", accept).put("since", d.poolSince)
                .put("text_version", c.optString("text_version")).put("share_percent", d.poolShare)
            send(JSONObject().put("t", "pool.ack").put("consent", consent).put("credits", credits(d)))
        }

        /**
         * The provider is never contacted. connected depends only on a non-blank api_key and a
         * base_url of the form http or https, then ://, then non-space characters, so a wrong key
         * or model still reports connected.
         */
        private fun modelSet(m: JSONObject) {
            val d = dev()
            val base = m.optString("base_url").trim()
            d.provider = m.optString("provider").trim(); d.model = m.optString("model").trim()
            d.modelErr = when {
                m.optString("api_key").isBlank() -> "api_key is empty"
                !Regex("https?://\\S+").matches(base) -> "base_url is not an http(s) address"
                else -> ""
            }
            d.modelOk = d.modelErr.isEmpty()
            send(JSONObject().put("t", "model.state").put("connected", d.modelOk).put("provider", d.provider)
                .put("model", d.model).put("error", d.modelErr))
            send(JSONObject().put("t", "state").put("server", true).put("agent", true).put("model", d.modelOk))
        }

        private fun fileErr(id: String, reason: String) =
            send(JSONObject().put("t", "file.error").put("id", id).put("reason", reason))

        private fun fileBegin(m: JSONObject) {
            val id = m.optString("id"); val name = m.optString("name"); val size = m.optLong("size", -1L)
            val dir = File(dataDir, "files").apply { mkdirs() }
            val bad = when {
                id.isBlank() -> "unknown_id"
                size <= 0 || name.substringAfterLast('.', "").lowercase() !in ALLOWED_EXT -> "bad_mime"
                size > MAX_FILE -> "too_large"
                dir.usableSpace < size -> "no_space"
                else -> null
            }
            if (bad != null) { fileErr(id, bad); return }
            val part = File(dir, safeName(id) + ".part")
            // Resume from the asked offset, but never past what is on disk.
            val from = m.optLong("offset", 0L).coerceIn(0L, if (part.isFile) part.length() else 0L)
            RandomAccessFile(part, "rw").use { it.setLength(from) }
            uploads[id] = Upload(id, name, size, part)
            val ready = JSONObject().put("t", "file.ready").put("id", id).put("offset", from)
            if (readyDelayMs > 0) timer.schedule(Runnable { runCatching { send(ready) } }, readyDelayMs, TimeUnit.MILLISECONDS)
            else send(ready)
        }

        private fun fileChunk(m: JSONObject) {
            val id = m.optString("id"); val seq = m.optInt("seq")
            val up = uploads[id] ?: return fileErr(id, "unknown_id")
            val data = runCatching { b64d(m.optString("data")) }.getOrNull() ?: return fileErr(id, "bad_data")
            RandomAccessFile(up.part, "rw").use { f ->
                // The same seq again is a resend after a lost ack: it replaces the previous chunk.
                if (seq == up.lastSeq) f.setLength(up.prevLen) else up.prevLen = f.length()
                up.lastSeq = seq
                f.seek(f.length()); f.write(data)
            }
            val received = up.part.length()
            if (received > up.size) { uploads.remove(id); up.part.delete(); return fileErr(id, "size_mismatch") }
            send(JSONObject().put("t", "file.ack").put("id", id).put("seq", seq).put("received", received))
        }

        private fun fileEnd(m: JSONObject) {
            val id = m.optString("id")
            val up = uploads[id] ?: return fileErr(id, "unknown_id")
            val bytes = up.part.readBytes()
            if (bytes.size.toLong() != up.size) return fileErr(id, "size_mismatch")
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            uploads.remove(id)
            if (!sha.equals(m.optString("sha256").trim(), ignoreCase = true)) {
                up.part.delete(); return fileErr(id, "sha_mismatch")
            }
            val dest = File(up.part.parentFile, safeName(id) + "-" + safeName(up.name))
            dest.delete(); up.part.renameTo(dest)
            files.add(dest)
            // chars = characters when the file is valid UTF-8 text, else 0.
            val chars = runCatching {
                Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))
                    .let { it.codePoints().count() }
            }.getOrDefault(0L)
            send(JSONObject().put("t", "file.done").put("id", id).put("path", dest.absolutePath)
                .put("size", bytes.size.toLong()).put("sha", sha).put("chars", chars))
        }

        // --- frames and envelopes, as ScpClient.readFrame/writeFrame/seal/open ---

        private fun readFrame(): ByteArray {
            val len = input.readInt()
            if (len < 1 || len > MAX_FRAME) throw IllegalStateException("frame size out of range: $len")
            return ByteArray(len).also { input.readFully(it) }
        }

        private fun writeFrame(payload: ByteArray) = synchronized(out) {
            out.writeInt(payload.size); out.write(payload); out.flush()
        }

        fun send(o: JSONObject) {
            val nonce = ByteArray(12).also(random::nextBytes)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(wk, "AES"), GCMParameterSpec(128, nonce))
            writeFrame(byteArrayOf(1) + nonce + c.doFinal(o.toString().toByteArray(Charsets.UTF_8)))
        }
    }

    private fun saveDevices() = synchronized(devFile) {
        devFile.writeText(devices.entries.joinToString("") { "${it.key} ${b64(it.value)}\n" })
    }

    private fun edVerify(rawPub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = runCatching {
        val k = KeyFactory.getInstance("Ed25519", JDK_EC).generatePublic(X509EncodedKeySpec(ED_X509_PREFIX + rawPub))
        Signature.getInstance("Ed25519", JDK_EC).run { initVerify(k); update(msg); verify(sig) }
    }.getOrDefault(false)

    private fun newPairCode(): String = (1..8).map { CODE_ABC[random.nextInt(CODE_ABC.length)] }.joinToString("")

    companion object {
        /** The JDK's own provider: under Robolectric another provider comes first. */
        private const val JDK_EC = "SunEC"
        private const val MAX_FRAME = 5 * 1024 * 1024
        private const val MAX_FILE = 25L * 1024 * 1024
        private val ALLOWED_EXT = setOf("docx", "xlsx", "pptx", "pdf", "txt", "csv", "md", "jpg", "jpeg", "png")
        /** The bot name in the stand-in's deep link; no such bot is run. */
        private const val BOT = "gateway_stand_in_bot"
        private const val CODE_ABC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val ED_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
        private val P25519: BigInteger = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19))

        private fun now(): Long = System.currentTimeMillis() / 1000
        private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        private fun b64d(s: String): ByteArray = Base64.getDecoder().decode(s.trim())
        private fun safeName(s: String): String = s.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
        private fun readOr(path: String): String = runCatching { File(path).readText() }.getOrDefault("")

        /** u-coordinate to the raw 32-byte little-endian form. */
        private fun le32(u: BigInteger): ByteArray {
            val be = u.toByteArray()
            return ByteArray(32) { i -> if (i < be.size) be[be.size - 1 - i] else 0 }
        }

        /** Raw X25519 public key (RFC 7748: top bit ignored) to a JDK key. */
        private fun xPub(raw: ByteArray): PublicKey {
            val c = raw.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() }
            val u = BigInteger(1, c.reversedArray()).mod(P25519)
            return KeyFactory.getInstance("XDH", JDK_EC).generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, u))
        }

        private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
            val prk = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(salt, "HmacSHA256")); doFinal(ikm) }
            val okm = ByteArray(len)
            var t = ByteArray(0); var pos = 0; var n = 1
            while (pos < len) {
                t = Mac.getInstance("HmacSHA256").run {
                    init(SecretKeySpec(prk, "HmacSHA256")); update(t); update(info); update(n.toByte()); doFinal()
                }
                val k = minOf(t.size, len - pos)
                System.arraycopy(t, 0, okm, pos, k); pos += k; n++
            }
            return okm
        }

        private fun open(key: ByteArray, env: ByteArray): ByteArray {
            if (env.size < 29 || env[0].toInt() != 1) throw IllegalStateException("bad envelope")
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, env, 1, 12))
            return c.doFinal(env, 13, env.size - 13)
        }

        /** Width and height from the JPEG's SOF marker, or null. */
        fun jpegSize(b: ByteArray): Pair<Int, Int>? {
            if (b.size < 4 || (b[0].toInt() and 0xff) != 0xff || (b[1].toInt() and 0xff) != 0xd8) return null
            var i = 2
            while (i + 9 < b.size) {
                if ((b[i].toInt() and 0xff) != 0xff) return null
                val mk = b[i + 1].toInt() and 0xff
                if (mk == 0xff) { i++; continue }
                val len = ((b[i + 2].toInt() and 0xff) shl 8) or (b[i + 3].toInt() and 0xff)
                if (mk in 0xc0..0xcf && mk != 0xc4 && mk != 0xc8 && mk != 0xcc) {
                    val h = ((b[i + 5].toInt() and 0xff) shl 8) or (b[i + 6].toInt() and 0xff)
                    val w = ((b[i + 7].toInt() and 0xff) shl 8) or (b[i + 8].toInt() and 0xff)
                    return if (w > 0 && h > 0) w to h else null
                }
                i += 2 + len
            }
            return null
        }
    }
}
