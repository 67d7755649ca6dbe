/*
 * Shows a grid of downloadable images whose selection lives in each DownloadImage's selected flag.
 * Clicking a cell or its checkbox flips that flag and the cell's checked state, then posts an
 * ImageSelectEvent with the selected count and the total. toggleSelectAll selects everything
 * unless all are already selected, posts the matching event and redraws. Every cell is a square of
 * thumbnailSize, and Glide loads the thumbnail at that size.
 */
package one.phobos.omnichan.adapters

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget
import kotlinx.android.synthetic.main.row_downloads.view.*
import one.phobos.omnichan.R
import one.phobos.omnichan.events.ImageSelectEvent
import one.phobos.omnichan.models.DownloadImage
import one.phobos.omnichan.views.CheckableFrameLayout
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger

open class GalleryDownloadAdapter(val images: List<DownloadImage>, val thumbnailSize: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AnkoLogger {

    fun getSelectedCount(): Int = images.count { it.selected }

    fun toggleSelectAll() {
        // With 5 images and 3 selected, all become selected and (5,5) is posted; with 5 of 5
        // selected, all are cleared and (0,5) is posted. An empty list takes the clearing branch
        // and posts (0,0).
        if (itemCount != getSelectedCount()) {
            images.forEach { it.selected = true }
            EventBus.getDefault().post(ImageSelectEvent(itemCount, itemCount))
        } else {
            images.forEach { it.selected = false }
            EventBus.getDefault().post(ImageSelectEvent(0, itemCount))
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DownloadViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_downloads, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DownloadViewHolder).loadThumbnail(images[position])
    }

    override fun getItemCount(): Int {
        return images.count()
    }

    inner class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, AnkoLogger {

        init {
            itemView.setOnClickListener(this)
            // The checkbox consumes its own clicks, so it needs the same listener as the cell for
            // its taps to toggle anything.
            itemView.findViewById<CheckBox>(R.id.imageCheckBox).setOnClickListener(this)
            itemView.layoutParams = FrameLayout.LayoutParams(thumbnailSize, thumbnailSize)
        }

        override fun onClick(view: View?) {
            // adapterPosition is read when the click happens, so it matches the row's current
            // place.
            images[adapterPosition].toggle()
            // A checkbox click toggles its grandparent CheckableFrameLayout, keeping the cell's
            // checked state in step with the model.
            if (view is CheckableFrameLayout) {
                view.toggle()
            } else if (view is CheckBox) {
                (view.parent.parent as CheckableFrameLayout).toggle()
            }
            EventBus.getDefault().post(ImageSelectEvent(getSelectedCount(), itemCount))
        }

        /**
         * The checked state is restored from the model before loading because holders are
         * recycled. The Glide target is returned.
         */
        fun loadThumbnail(image: DownloadImage): ViewTarget<ImageView, Bitmap> {
            (itemView as CheckableFrameLayout).isChecked = image.selected
            return Glide.with(itemView.context)
                    .asBitmap()
                    .apply(RequestOptions.noAnimation().override(thumbnailSize, thumbnailSize))
                    .load(image.thumbnail)
                    .into(itemView.imageView)
        }
    }
}
