/*
 * Binds a list of Radio entries to RecyclerView rows and lets rows be reordered by drag and drop.
 * On each bind a row is styled from Store settings (theme, icon size, promo badge), highlighted if
 * it is the station held by Player.FM, given its image through Glide and wired to the itemClick
 * callback. The backing list is owned by the adapter and changed only through swap. A drag move is
 * saved to Data.source and the list is then reloaded from it, but only while the adapter shows the
 * full station list.
 */
package team.ggc.kanzitdinov.radioapp.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import team.ggc.kanzitdinov.radioapp.R
import team.ggc.kanzitdinov.radioapp.data.Data
import team.ggc.kanzitdinov.radioapp.data.Store
import team.ggc.kanzitdinov.radioapp.data.models.Radio
import team.ggc.kanzitdinov.radioapp.player.Player
import team.ggc.kanzitdinov.radioapp.ui.App

/**
 * swap clears and refills radios in place, so the list passed in here is itself modified by the
 * adapter.
 */
class SimpleListAdapter(private var radios: MutableList<Radio>, private val itemClick: (Radio) -> Unit
) : RecyclerView.Adapter<SimpleListAdapter.ViewHolder>(), DraggableItemAdapter<SimpleListAdapter.ViewHolder> {

    init {
        // Включить стабильные ID, чтобы предотвратить перемешивание между различными элементами drag & drop
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleListAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_radio, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun getItemCount() = radios.size

    /**
     * Stable ids come from Radio.id, so ids are expected to be unique within the list for the
     * stable-id contract to hold.
     */
    override fun getItemId(pos: Int): Long = radios[pos].id.toLong()

    override fun onBindViewHolder(holder: SimpleListAdapter.ViewHolder, position: Int) {
        holder.bindRadio(radios[position])
    }

    /**
     * Extending AbstractDraggableItemViewHolder lets the drag library track the holder; itemClick
     * is kept per holder and tied to the current radio on each bind.
     */
    class ViewHolder(view: View, private val itemClick: (Radio) -> Unit
    ) : AbstractDraggableItemViewHolder(view) {
        fun bindRadio(radio: Radio) {
            // Holders are recycled, so every style is reapplied on each bind. For the playing
            // station the shadow drawable replaces the plain background color set just before it.
            if (Store.service.isDarkThemeActivated) {
                itemView.setBackgroundColor(App.ctx.resources.getColor(R.color.colorGradient1))
                itemView.findViewById<TextView>(R.id.radio_name).setTextColor(App.ctx.resources.getColor(R.color.white_color))
                itemView.findViewById<TextView>(R.id.badge).setBackground(App.ctx.resources.getDrawable(R.drawable.badge_background_dark_theme))
                if (Player.FM.radio.id == radio.id)
                    itemView.setBackground(ContextCompat.getDrawable(App.ctx, R.drawable.background_with_shadow_dark_theme))
            } else {
                itemView.setBackgroundColor(App.ctx.resources.getColor(R.color.white_color))
                itemView.findViewById<TextView>(R.id.radio_name).setTextColor(App.ctx.resources.getColor(R.color.colorGradient1))
                itemView.findViewById<TextView>(R.id.badge).setBackground(App.ctx.resources.getDrawable(R.drawable.badge_background))
                if (Player.FM.radio.id == radio.id)
                    itemView.setBackground(ContextCompat.getDrawable(App.ctx, R.drawable.background_with_shadow))
            }

            // The badge is hidden first so a recycled row never keeps it. It shows and fades in
            // only for the station with exactly this name, while the promotion is on and has not
            // been interacted with.
            itemView.findViewById<TextView>(R.id.badge).setVisibility(View.INVISIBLE)
            if (radio.name == "Радио Disney" && Store.service.getDisneyPromote() && !Store.service.getDisneyPromoteInteraction()) {
                itemView.findViewById<TextView>(R.id.badge).setVisibility(View.VISIBLE)
                val animation = AnimationUtils.loadAnimation(App.ctx, R.anim.fade_in)
                itemView.findViewById<TextView>(R.id.badge).startAnimation(animation)
            }

            val imageRadio = itemView.findViewById<ImageView>(R.id.radio_image)
            // Icon height is 100 dp when icons are minimized and 120 dp otherwise, passed through
            // DPtoPX; requestLayout makes the new height take effect.
            imageRadio.layoutParams.height = if (Store.service.isIconsMinimized())
                App.ctx.DPtoPX(100f)
            else
                App.ctx.DPtoPX(120f)
            itemView.findViewById<ImageView>(R.id.radio_image).requestLayout()

            Glide.with(App.ctx).load(radio.imageUrl).into(itemView.findViewById<ImageView>(R.id.radio_image))
            itemView.findViewById<TextView>(R.id.radio_name).text = radio.name
            // The listener captures this radio, so a click reports the station last bound to the
            // row.
            itemView.setOnClickListener {itemClick(radio) }
        }
    }

    /**
     * Contents are replaced in place rather than reassigned, then every row is redrawn.
     */
    fun swap(_radios: List<Radio>) {
        radios.clear()
        radios.addAll(_radios)
        notifyDataSetChanged()
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        // Перемещение сохраняется только для полного списка станций
        if (radios.size == Data.source.getRadios().size) {
            Data.source.MoveRadioFromPosition(fromPosition, toPosition)
            // Rebuilding from the reordered source keeps the adapter order equal to what was
            // saved.
            swap(Data.source.getRadios())
        }
    }

    /**
     * Redrawing at drag start and finish lets bindRadio restyle every row.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    /**
     * Any row can be dragged from any touch point.
     */
    override fun onCheckCanStartDrag(holder: ViewHolder?, position: Int, x: Int, y: Int): Boolean {
        return true
    }

    // Определение перетаскиваемого диапазона элемента, null означает, что весь элемент - это цель для операции
    override fun onGetItemDraggableRange(holder: ViewHolder?, position: Int): ItemDraggableRange? {
        return null
    }

    /**
     * A drop is accepted at every position.
     */
    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return true
    }
}
