package cytavik.stream_app_final.Tafa.Adapters

import java.util.ArrayList

class FormAmount : ArrayList<FormAmountItem>() {
    override val size: Int
        get() {
            return super.size
        }
    override fun contains(element: FormAmountItem): Boolean {
        return super.contains(element)
    }
    override fun indexOf(element: FormAmountItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: FormAmountItem): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: FormAmountItem): Boolean {
        return super.remove(element)
    }

    public override fun removeAt(index: Int): FormAmountItem {
        return super.removeAt(index)
    }
}
