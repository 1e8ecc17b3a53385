/*
 * Keeps the steps in memory, saves them to a Bundle as a parcelable list and restores them through
 * initSteps. Updates find the stored step by id and change it in place, stamping the current time,
 * while reads hand out copy() results rather than the stored objects.
 */
package ru.tinkoff.core.photo.step

import android.os.Bundle

class StepStorageImpl : StepStorage {
    private var listStep: List<Step> = emptyList()

    companion object {
        const val BUNDLE_LIST = "BUNDLE_LIST"
    }

    override fun saveState(savedInstanceState: Bundle) {
        savedInstanceState.putParcelableArrayList(BUNDLE_LIST, ArrayList(listStep))
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.run {
            // A non-null Bundle without this key throws here.
            val list: ArrayList<Step> = getParcelableArrayList(BUNDLE_LIST)!!
            initSteps(list)
        }
    }

    override fun initSteps(stepList: List<Step>) {
        listStep = stepList.toMutableList()
    }

    override fun updateStep(step: Step) {
        // A step whose id is not in the list is ignored without error.
        findLocalStep(step)?.apply {
            title = step.title
            comment = step.comment
            filePath = step.filePath

            lastUpdate = System.currentTimeMillis()
        }
    }

    override fun updateLastUpdate(step: Step) {
        findLocalStep(step)?.apply {
            lastUpdate = System.currentTimeMillis()
        }
    }

    override fun getSteps(): List<Step> =
            listStep.map {
                it.copy()
            }

    override fun getStepById(id: String): Step? =
            listStep.firstOrNull { it.id == id }?.copy()


    private fun findLocalStep(step: Step): Step? =
            listStep.firstOrNull { it.id == step.id }
}
