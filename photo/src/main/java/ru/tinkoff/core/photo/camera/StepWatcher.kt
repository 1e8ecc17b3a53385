/*
 * Walks a fixed list of steps with a cursor that the constructor checks lies inside the list;
 * moving back or forward stops at either end, and peeking at a neighbour past an end gives null.
 */
package ru.tinkoff.core.photo.camera

import ru.tinkoff.core.photo.step.Step

class StepWatcher(private val listStep: List<Step>,
                  private var currentStep: Int) {

    init {
        // An empty list fails here for any index, because the upper bound becomes -1.
        if (currentStep < 0 || currentStep > listStep.size - 1)
            throw IndexOutOfBoundsException("CurrentStep should be in range [0;${listStep.size - 1}], current value: $currentStep")
    }

    val countStep: Int
        get() = listStep.size

    val currentStepIndex: Int
        get() = currentStep

    fun getCurrentStep(): Step = listStep[currentStep]

    fun goPreview() {
        if (currentStep > 0) currentStep--
    }

    fun goNext() {
        if (currentStep < listStep.size - 1) currentStep++
    }

    fun getPreview(): Step? =
            if (currentStep > 0) listStep[currentStep - 1] else null

    fun getNext(): Step? =
            if (currentStep < listStep.size - 1) listStep[currentStep + 1] else null
}
