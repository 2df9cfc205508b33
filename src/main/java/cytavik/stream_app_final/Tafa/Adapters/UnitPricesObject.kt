package cytavik.stream_app_final.Tafa.Adapters

class UnitPricesObject(): ArrayList<UnitPricesObjectItem>(){
   override val size: Int
       get() = super.size

    override fun remove(element: UnitPricesObjectItem): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): UnitPricesObjectItem {
        return super.removeAt(index)
    }

    override fun contains(element: UnitPricesObjectItem): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: UnitPricesObjectItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: UnitPricesObjectItem): Int {
        return super.lastIndexOf(element)
    }
}
