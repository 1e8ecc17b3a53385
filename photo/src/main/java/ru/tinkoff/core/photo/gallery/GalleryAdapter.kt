/*
 * Shows each step's photo as a zoomable page and acts on the page the pager last reported as
 * selected: the selection callback stores that index, and delete and both rotations use it.
 * Rotation angles live in the shared rotation cache keyed by step id, so binding reads the angle
 * from there and every edit rebinds all pages. The listener hears of each page shown and of each
 * removal, with the new count.
 */
package ru.tinkoff.core.photo.gallery

import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import ru.tinkoff.core.photo.step.Step
import ru.tinkoff.core.photo.utils.PhotoLoader
import ru.tinkoff.core.photo.view.ImageViewZoom
import ru.tinkoff.lib.recyclerviewpager.RecyclerViewPager

class GalleryAdapter(
        private val photoLoader: PhotoLoader,
        private val stepList: ArrayList<Step>,
        private val rotationCache: RotationStorage,
        private val galleryListener: GalleryListener
) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>(), RecyclerViewPager.OnPageSelectedListener {
    interface GalleryListener {
        fun showStep(step: Step, position: Int, count: Int)
        fun removePhotoPhoto(step: Step, countStep: Int)
    }

    /**
     * Index of the selected page; stays 0 until the pager reports a selection.
     */
    private var position = 0

    override fun getItemCount() = stepList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ImageViewZoom(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val step = stepList[position]

        holder.updateView(step, rotationCache.get(step.id))
    }

    override fun onPageSelected(newPosition: Int) {
        this.position = newPosition

        if (stepList.isNotEmpty())
            galleryListener.showStep(stepList[position], newPosition, stepList.size)
    }

    fun delete() {
        if (stepList.isNotEmpty()) {
            // After removing the last item the stored position moves back to the new last page.
            val oldStep = stepList.removeAt(position)
            // For example, deleting page 2 of 3 leaves position min(2, 1) = 1, and deleting the
            // only page leaves 0.
            position = minOf(position, maxOf(stepList.size - 1, 0))
            rotationCache.remove(oldStep.id)
            notifyDataSetChanged()

            galleryListener.removePhotoPhoto(oldStep, stepList.size)
        }
    }

    fun rotateLeft() {
        if (stepList.isNotEmpty()) {
            val oldStep = stepList[position]
            rotationCache.rotateLeft(oldStep.id)

            notifyDataSetChanged()
        }
    }

    fun rotateRight() {
        if (stepList.isNotEmpty()) {
            val oldStep = stepList[position]
            rotationCache.rotateRight(oldStep.id)

            notifyDataSetChanged()
        }
    }

    /**
     * Turns the -1 that indexOfFirst returns for a missing id into null.
     */
    fun getStepPositionById(stepId: String): Int? = stepList.indexOfFirst { it.id == stepId }.let {
        if (it == -1)
            null
        else it
    }

    inner class ViewHolder(private val imageViewZoom: ImageViewZoom) : RecyclerView.ViewHolder(imageViewZoom) {

        init {
            imageViewZoom.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        fun updateView(step: Step, rotationData: RotationData) {
            val fileUri = step.fileUri

            // A step without a file URI leaves the view untouched, with no load and no rotation.
            if (fileUri != null) {
                photoLoader.load(fileUri, step.lastUpdate, imageViewZoom)

                // The rotation comes from the difference in degrees stored for this step and is
                // set after the load request.
                imageViewZoom.setRotationImage(rotationData.diffOrientationDegree)
            }
        }
    }
}
