/*
 * Shows a list of options in a bottom sheet dialog that opens expanded, and reports the tapped
 * option back to a registered callback. newInstance packs the sheet type, the selected-index
 * string and the item list into the arguments bundle. onViewCreated reads them back into fields
 * and gives the list to an adapter, whose binding branches on the sheet type to format each row as
 * a speed, chapter, track or setting. A tap sends the item, its position and the sheet type to the
 * callback, if one was set, then dismisses the sheet.
 */
package com.ralronia.aegis.ui.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralronia.aegis.R
import com.ralronia.aegis.core.bottomsheet.BottomSheetListItemBinding
import com.ralronia.aegis.core.bottomsheet.DialogBottomSheetBinding
import com.ralronia.aegis.core.feedback.FormatUtils
import com.ralronia.aegis.core.playback.Chapter
import com.ralronia.aegis.core.sheet.ActionCallback
import android.app.Dialog

class OptionsSheetFragment : BottomSheetDialogFragment() {

    companion object {
        /**
         * creates new fragment instance
         * @param sheetType type of the option sheet, deciding how the items are shown
         * @param args index of the selected item in the list
         * @param list items in the options list
         */
        fun newInstance(sheetType: Int, args: String, list: ArrayList<*>): OptionsSheetFragment {
            val frag = OptionsSheetFragment()
            val bundle = Bundle()
            bundle.putInt("view_type", sheetType)
            bundle.putString("args", args)
            // Stored as Serializable so onViewCreated can read the same list back with
            // getSerializable.
            bundle.putSerializable("list", list)
            frag.arguments = bundle
            return frag
        }
    }

    /**
     * Stays null until setActionCallback is called; taps made before that are not reported, but
     * they still dismiss the sheet.
     */
    private var actionCallback: ActionCallback? = null
    /**
     * Sheet type from the arguments that picks the row-binding branch; getInt gives 0 when the key
     * is missing, and 0 matches no branch, so rows stay unbound.
     */
    private var rvItemTypeCode: Int? = null
    private var recyclerView: RecyclerView? = null

    private var binding: DialogBottomSheetBinding? = null
    /**
     * Index of the selected item, kept as a string and parsed with toInt when rows are bound, to
     * choose which row shows the check icon.
     */
    private var selection: String? = null
    private var list: ArrayList<*>? = null

    override fun getTheme(): Int =
        R.style.NoBackgroundDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme).also {
            it.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogBottomSheetBinding.inflate(inflater, container, false)
        // Copies the activity window's layout direction onto the sheet, so right-to-left layouts
        // also apply inside the dialog.
        val direction: Int = requireActivity().window.decorView.layoutDirection
        binding!!.root.setBackgroundResource(R.drawable.rounded_dialog)
        binding!!.root.layoutDirection = direction
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding once the view is destroyed, so the fragment does not keep the old
        // view alive.
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // The fragment view's parent is the bottom sheet container, so its behavior can be fetched
        // here; with skipCollapsed set, dragging the sheet down hides it instead of stopping at
        // the collapsed height.
        val bottomSheet: View = requireView().parent as View
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rvItemTypeCode = arguments?.getInt("view_type")
        selection = arguments?.getString("args")
        list = arguments?.getSerializable("list") as ArrayList<*>?

        recyclerView = view.findViewById(R.id.list)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = OptionsAdapter(list)
    }

    /**
     * sets the callback for the option selected in this sheet
     */
    fun setActionCallback(actionCallBack: ActionCallback) {
        actionCallback = actionCallBack
    }

    private inner class OptionsAdapter(private val items: ArrayList<*>?) :
        RecyclerView.Adapter<OptionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(
                BottomSheetListItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            )
        }

        /**
         * Reports zero rows when the list is null.
         */
        override fun getItemCount(): Int {
            var count = 0
            items?.let { count = it.size }
            return count
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            // Codes 1, 2, 3, 4 and 5 select speed, chapter, track and setting rows; any other code
            // binds nothing.
            when (rvItemTypeCode) {
                // playback speeds
                1 -> {
                    val data = items as ArrayList<Float>
                    val showRateIntValue = 10
                    // Drops the decimal only for whole speeds. For example, 1.5 gives 15, and 15
                    // mod 10 is 5, so the row shows "1.5x"; 2.0 gives 20 mod 10 = 0, so it shows
                    // "2x".
                    if (((data[position] as Number).toFloat() * 10).toInt()
                            .mod(showRateIntValue) != 0
                    ) holder.title.text = String.format(
                        "%sx", data[position]
                    ) else holder.title.text = String.format(
                        "%sx", (data[position] as Number).toFloat().toInt()
                    )
                    // Visibility is set only when a selection exists; otherwise the icon keeps
                    // whatever state it had before.
                    if (selection != null) {
                        val index = selection!!.toInt()
                        // Compares by value, so every row whose speed equals the selected one
                        // shows the icon.
                        if ((data[position] as Number).toFloat() == (data[index] as Number).toFloat()) {
                            holder.icon.visibility = View.VISIBLE
                        } else {
                            holder.icon.visibility = View.INVISIBLE
                        }
                    }
                }
                // tracks
                3 -> {
                    val data = items as ArrayList<VdoPlayerControlView.TrackHolder>
                    holder.title.text = data[position].toString()
                    if (selection != null) {
                        val index = selection!!.toInt()
                        // Uses TrackHolder equality, so any row equal to the selected track is
                        // marked.
                        if (data[position] == data[index]) {
                            holder.icon.visibility = View.VISIBLE
                        } else {
                            holder.icon.visibility = View.INVISIBLE
                        }
                    }
                }
                // chapters
                2 -> {
                    val data = items as ArrayList<Chapter>
                    val chapter = data[position]
                    holder.title.text = String.format(
                        "%s \u2022 %s ",
                        chapter.title, FormatUtils.formatMinutesSeconds(chapter.startTime)
                    )
                    // Chapter rows always show the chapter icon and have no selected mark.
                    holder.icon.setImageResource(R.drawable.ic_player_chapter)
                }
                // options shown with a title and an icon
                4, 5 -> {
                    val data = items as ArrayList<String>
                    // The setting string is mapped to both a label resource and an icon resource
                    // through FormatUtils.
                    val labelResId: Int = FormatUtils.labelForSetting(data[position])
                    holder.title.text = this@OptionsSheetFragment.getString(labelResId)
                    holder.icon.setImageResource(FormatUtils.iconForSetting(data[position]))
                }
            }
        }
    }

    private inner class OptionViewHolder(binding: BottomSheetListItemBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        val title: TextView = binding.titleText
        val icon: ImageView = binding.icon

        init {
            // The whole row handles taps, not just the title or the icon.
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // bindingAdapterPosition indexes the fragment's own list field, which is the same list
            // the adapter was built from.
            if (actionCallback != null) actionCallback!!.onOptionSelected(
                list?.get(bindingAdapterPosition), bindingAdapterPosition, rvItemTypeCode
            )
            // Dismisses after every tap, whether or not a callback was notified.
            dismiss()
        }
    }

}
