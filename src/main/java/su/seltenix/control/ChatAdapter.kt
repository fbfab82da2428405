/*
 * Shows the chat feed in a RecyclerView. submit replaces the whole list. getItemViewType maps each
 * message's `from` field to one of five layouts. onCreateViewHolder inflates the matching holder
 * and caps its text width at 85% of the screen. onBindViewHolder fills the holder by type: user
 * rows may show a cached photo thumbnail with a sending/sent label, agent rows handle the error
 * colour and the typing indicator, and every type except the slogan routes its text through
 * ChatBubbles.bind so links become clickable.
 */
package su.seltenix.control

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Лента чата: layout по типу сообщения (пользователь / агент / системная строка / инфо / слоган).
 */
class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter owns this list: submit copies the caller's elements into it, so later changes to
     * the caller's list do not reach the feed without another submit.
     */
    private val items = ArrayList<ChatStore.ChatMessage>()
    /** Кэш декодированных миниатюр по key: декод ≤160px. */
    private val thumbs = HashMap<Long, Bitmap>()

    /** Полная замена ленты. */
    fun submit(list: List<ChatStore.ChatMessage>) {
        items.clear()
        items.addAll(list)
        // Every visible row is rebound because there is no per-item diff, so each submit redraws
        // the whole feed.
        notifyDataSetChanged()
    }

    /**
     * Any `from` value other than the four listed, including an unknown one, gets the agent
     * layout.
     */
    override fun getItemViewType(position: Int): Int = when (items[position].from) {
        "user" -> TYPE_USER
        "system" -> TYPE_SYSTEM
        "info" -> TYPE_INFO
        "slogan" -> TYPE_SLOGAN
        else -> TYPE_AGENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        // Кап ширины — 85% ширины экрана.
        val maxW = (parent.resources.displayMetrics.widthPixels * 0.85f).toInt()
        // View types and holder classes must stay paired, because the next `when` casts anything
        // that is not one of the other four holders to SystemHolder.
        val vh: RecyclerView.ViewHolder = when (viewType) {
            TYPE_USER -> UserHolder(inf.inflate(R.layout.item_chat_user, parent, false))
            TYPE_SYSTEM -> SystemHolder(inf.inflate(R.layout.item_chat_system, parent, false))
            TYPE_INFO -> InfoHolder(inf.inflate(R.layout.item_chat_info, parent, false))
            TYPE_SLOGAN -> SloganHolder(inf.inflate(R.layout.item_chat_slogan, parent, false))
            else -> AgentHolder(inf.inflate(R.layout.item_chat_agent, parent, false))
        }
        // Кап ширины на TextView (единый для всех типов): wrap_content по тексту, но не шире 85%.
        val tv = when (vh) {
            is AgentHolder -> vh.text
            is UserHolder -> vh.text
            is InfoHolder -> vh.text
            is SloganHolder -> vh.text
            else -> (vh as SystemHolder).text
        }
        // maxWidth is set only when a holder is created, so a change in screen width affects only
        // holders created afterwards.
        tv.maxWidth = maxW
        return vh
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val m = items[position]
        when (holder) {
            is UserHolder -> {
                // Миниатюра фото (декод ≤160px); кэш по key избегает редекода при rebind.
                val th = m.photo
                if (th != null) {
                    holder.photo.visibility = View.VISIBLE
                    val bmp = thumbs.getOrPut(m.key) {
                        // If decoding returns null, a 1×1 bitmap is cached in its place, so that
                        // key is not decoded again on later binds.
                        PhotoPick.decodeThumb(th.jpeg, 160) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    }
                    holder.photo.setImageBitmap(bmp)
                    // Пометка под миниатюрой: «отправляется…» → «отправлено».
                    holder.photoStatus.text = when (m.photoState) {
                        "sending" -> holder.photoStatus.context.getString(R.string.photo_sending)
                        "sent" -> holder.photoStatus.context.getString(R.string.photo_sent)
                        else -> ""
                    }
                    // For any other photoState, including null, the label text is emptied and
                    // hidden, so a recycled row cannot show a stale status.
                    holder.photoStatus.visibility =
                        if (m.photoState == "sending" || m.photoState == "sent") View.VISIBLE else View.GONE
                } else {
                    // Both views are reset here because holders are recycled between messages with
                    // and without photos.
                    holder.photo.visibility = View.GONE
                    holder.photoStatus.visibility = View.GONE
                }
                // Пустой текст под фото не показываем.
                holder.text.text = m.text
                // Text is hidden only when it is empty and a photo is present, so a message
                // without a photo keeps its text row even when the text is empty.
                holder.text.visibility = if (m.text.isNotEmpty() || th == null) View.VISIBLE else View.GONE
                if (holder.text.visibility == View.VISIBLE) ChatBubbles.bind(holder.text, m.text)
            }
            is SloganHolder -> holder.text.text = m.text
            is SystemHolder -> ChatBubbles.bind(holder.text, m.text)
            is InfoHolder -> ChatBubbles.bind(holder.text, m.text)
            is AgentHolder -> {
                holder.text.text = m.text
                ChatBubbles.bind(holder.text, m.text)
                // Ошибка — цветом ошибки.
                holder.text.setTextColor(
                    if (m.isError) ContextCompat.getColor(holder.text.context, R.color.error_text)
                    else ContextCompat.getColor(holder.text.context, R.color.chat_text)
                )
                // While the reply is pending with no text yet, only the typing indicator shows.
                // Once text is present, the text and the indicator show together until pending
                // clears.
                if (m.pending && m.text.isEmpty()) {
                    holder.text.visibility = View.GONE
                    holder.typing.visibility = View.VISIBLE
                } else {
                    holder.text.visibility = View.VISIBLE
                    holder.typing.visibility = if (m.pending) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * The views are looked up once per holder, so these ids must exist in item_chat_user.
     */
    class UserHolder(v: View) : RecyclerView.ViewHolder(v) {
        val photo: ImageView = v.findViewById(R.id.ivUserPhoto)
        val text: TextView = v.findViewById(R.id.tvUserText)
        val photoStatus: TextView = v.findViewById(R.id.tvUserPhotoStatus)
    }
    class SystemHolder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.tvSystemText)
    }
    class SloganHolder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.tvSloganText)
    }
    class AgentHolder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.tvAgentText)
        // Индикатор набора, пока ответ ожидается.
        val typing: TextView = v.findViewById(R.id.tvAgentTyping)
    }
    class InfoHolder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.tvInfoText)
    }

    /**
     * These values only need to be distinct from one another. They never leave the adapter.
     */
    companion object {
        private const val TYPE_AGENT = 0
        private const val TYPE_USER = 1
        private const val TYPE_SYSTEM = 2
        private const val TYPE_INFO = 3
        private const val TYPE_SLOGAN = 4
    }
}
