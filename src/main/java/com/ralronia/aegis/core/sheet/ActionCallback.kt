package com.ralronia.aegis.core.sheet

/**
 * Receives the chosen item, its position in the list and the sheet type code.
 */
interface ActionCallback {
    /**
     * Interface to callback when a specific option in the options sheet is selected
     *
     * @param defValue option in the list
     * @param index position of the selected option
     * @param sheetType type of the sheet the option was selected in
     */
    fun onOptionSelected(defValue: Any?, index: Int, sheetType: Int?)
}
