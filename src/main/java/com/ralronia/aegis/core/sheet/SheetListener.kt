package com.ralronia.aegis.core.sheet

/**
 * args carries the selected index as a String; OptionsSheetFragment parses it with toInt.
 */
interface SheetListener {
    /**
     * Listener for showing a bottom sheet menu
     *
     * @param menuType type of the menu
     * @param args index of the selected option in the list
     * @param arrayList list of values to be shown in the menu
     */
    fun showSheet(menuType: Int, args: String, arrayList: List<Any>)

    /**
     * Listener for dismissing Bottom Sheet
     */
    fun onSheetDismissed()
}
