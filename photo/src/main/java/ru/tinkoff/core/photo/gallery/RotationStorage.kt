package ru.tinkoff.core.photo.gallery

import android.os.Bundle

/**
 * Класс для хранения данных о поворотах фотографий
 */
class RotationStorage {
    /**
     * Поле хранения дельты угла поворота с каким-то id шага
     */
    private val dataMap = mutableMapOf<String, RotationData>()

    /**
     * @param stepId - Id шага, по которому хотим получить данные о повороте фото этого шага
     * @return [RotationData]
     */
    operator fun get(stepId: String): RotationData {
        // Reading an unknown id creates and stores a zero entry, so even reads grow the map. The
        // zero filters below keep such entries out of the rotation results.
        return dataMap.getOrPut(stepId) { RotationData(stepId = stepId) }
    }

    /**
     * Метод сохранения дельты поворота в -90 градусов фотографии с этим id шага
     * @param stepId - Id шага, по которому хотим сохранить данные о повороте фото этого шага
     * @return [RotationData]
     */
    fun rotateLeft(stepId: String): RotationData {
        // Kotlin % keeps the sign, so from 0 the delta goes -90, -180, -270, then 0. Mixed turns
        // stay between -270 and 270.
        return get(stepId).apply { diffOrientationDegree = (diffOrientationDegree - 90) % 360 }
    }

    /**
     * Метод сохранения дельты поворота в +90 градусов фотографии с этим id шага
     * @param stepId - Id шага, по которому хотим сохранить данные о повороте фото этого шага
     * @return [RotationData]
     */
    fun rotateRight(stepId: String): RotationData {
        // From 0 this gives 90, 180, 270, then 0. After one left turn it goes -90 + 90 = 0.
        return get(stepId).apply { diffOrientationDegree = (diffOrientationDegree + 90) % 360 }
    }

    /**
     * Удаление информации о повороте фотографии
     * @param stepId - Id шага, по которому хотим удалить информацию
     */
    fun remove(stepId: String) {
        dataMap.remove(stepId)
    }

    /**
     * Прозводится ли поворот хотя бы одной фотографии
     * */
    fun needUpdateOrientation() = dataMap.filter { it.value.diffOrientationDegree != 0 }.isNotEmpty()

    /**
     * Получение списка с информацией о повороте фотографий
     * */
    fun getRotationList() = dataMap.values.filter { it.diffOrientationDegree != 0 }

    /**
     * Восстановление информации о повороте фотографии
     * @param savedInstanceState - сохраненные данные о поворотах
     */
    fun restoreState(savedInstanceState: Bundle?) {
        // A null bundle leaves the map unchanged. Restored entries replace entries with the same
        // stepId and leave other entries in place.
        savedInstanceState?.let {
            val listData: ArrayList<RotationData> = it.getParcelableArrayList(LIST_DATA)!!
            listData.forEach {
                dataMap[it.stepId] = it
            }
        }
    }

    /**
     * Сохраняет данные о поворотах в bundle
     * @param savedInstanceState - переданный bundle
     */
    fun saveState(savedInstanceState: Bundle) {
        // All entries are saved, including zero deltas, so restore brings back exactly the map's
        // contents.
        savedInstanceState.putParcelableArrayList(LIST_DATA, ArrayList(dataMap.values))
    }

    companion object {
        private const val LIST_DATA = "LIST_DATA"
    }
}
