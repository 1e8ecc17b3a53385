/*
 * Holds the ordered photo steps and the id of the step to start from, and saves both to a Bundle
 * and restores them from it. Reads return copies, while updateStep changes the stored Step objects
 * in place, so updateStep is the only way to change state.
 */
package ru.tinkoff.core.photo.utils

import android.os.Bundle
import ru.tinkoff.core.photo.step.Step

class StepStorage {

    /**
     * A Bundle without a saved list yields an empty list, which the primary constructor rejects.
     */
    constructor(savedInstanceState: Bundle) : this(
        savedInstanceState.getParcelableArrayList<Step>(BUNDLE_STEPS_LIST) ?: emptyList(),
        savedInstanceState.getString(BUNDLE_CURRENT_STEP_ID, null)
    )

    companion object {
        private const val BUNDLE_STEPS_LIST = "BUNDLE_STEPS_LIST"
        private const val BUNDLE_CURRENT_STEP_ID = "BUNDLE_CURRENT_STEP_ID"
    }

    private val startStepId: String?
    private val _steps: List<Step>
    /**
     * Each read builds fresh copies, so edits to the returned steps never reach the storage.
     */
    val steps: List<Step> get() = _steps.map { it.copy() }

    constructor(_steps: List<Step>, startStepId: String?) {
        if (_steps.isEmpty()) throw IllegalArgumentException("The list of steps can not be empty or null")
        this.startStepId = startStepId
        this._steps = _steps
    }

    fun updateStep(
        id: String,
        filePath: String?,
        title: String? = null,
        comment: String? = null
    ) {
        // An unknown id is ignored. filePath is always overwritten, even with null, while a null
        // title or comment keeps the old value.
        _steps.firstOrNull { it.id == id }?.apply {
            this.filePath = filePath
            if (title != null) this.title = title
            if (comment != null) this.comment = comment
            lastUpdate = System.currentTimeMillis()
        }
    }

    fun getStep(id: String): Step? = _steps.firstOrNull { it.id == id }?.copy()

    // First step without a file, searching from the start step and then wrapping around to the beginning
    fun getAvailableStep(): Step? {
        // Example: steps A, B, C, start B, only A without a file: B and C are scanned first, then
        // the wrap finds A. An unknown start id falls back to index 0.
        val startStepIndex = _steps.indexOfFirst { it.id == startStepId }.let {
            if (it == -1) 0 else it
        }
        return (_steps.drop(startStepIndex).firstOrNull { it.filePath == null }
            ?: _steps.take(startStepIndex).firstOrNull { it.filePath == null })?.copy()
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(BUNDLE_STEPS_LIST, ArrayList(_steps))
        outState.putString(BUNDLE_CURRENT_STEP_ID, startStepId)
    }
}
