/*
 * Contract for holding the photo steps: set them, update them by id, read them back and keep them
 * across a saved Bundle.
 */
package ru.tinkoff.core.photo.step

import android.os.Bundle

interface StepStorage {
    fun saveState(savedInstanceState: Bundle)

    fun restoreState(savedInstanceState: Bundle?)

    fun initSteps(stepList: List<Step>)

    fun updateStep(step: Step)

    fun updateLastUpdate(step: Step)

    fun getSteps(): List<Step>

    fun getStepById(id: String): Step?
}
