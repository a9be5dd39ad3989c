/*
 * Shows the saved notes in a list and runs an edit mode in which notes can be checked and deleted.
 * setupViews wires the add, edit, delete and select-all controls and the adapter's click handlers.
 * loadNotes refills the adapter and always starts by clearing edit state through resetEditState.
 * selectedCount and allSelected are shared between the click handlers and updateSelectionUi, which
 * recounts the checked items each time a check changes. The fragment passes itself to
 * NotebookAddActivity, and an "add" status reported back triggers a reset and a reload.
 */
package com.bridavel.notebook.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import common.data.core.notebook.DeleteDialog as ConfirmDialog
import common.data.core.notebook.NotebookBean as NoteItem
import common.data.core.notebook.ResultCallback as NoteListener
import common.data.core.notebook.NotebookRepository as NoteStore
import app.cookies.LocationHelper
import app.util.common.ClickBinder
import app.utils.location.ConfigStore
import core.common.util.StatusBarHelper
import common.util.tools.ToastUtil
import com.welbeno.camera.base.BaseFragment
import com.yn.magnifier.leying.R
import u308fu30b4u3090u30b4.u30b3u3090u3090u308fu30b3u30b4u308fu3090.u30b3u30b4u308fu30b4u3090u30b4u3090

class NotebookFragment : BaseFragment(), NoteListener {
    /**
     * Obtained once per fragment instance and handed to every new NoteItem created from the add
     * button.
     */
    private val ids = NoteStore.emptyIds()
    private var notes: List<NoteItem> = ArrayList()
    private var deleteDialog: ConfirmDialog? = null
    /**
     * Toggle state of the select-all icon, flipped on each tap and forced back to false by
     * resetEditState.
     */
    private var allSelected = false
    /**
     * Number of checked items in the adapter. Only updateSelectionUi and resetEditState write it,
     * and the delete handler reads it to refuse an empty selection.
     */
    private var selectedCount = 0
    /**
     * Null until setupViews runs. Later members dereference it with !!, so they must only be
     * reached after setupViews.
     */
    private var adapter: NoteAdapter? = null

    override fun getLayoutId(): Int {
        return 2131427424
    }

    override fun onResume() {
        super.onResume()
        // setupViews writes this key as true earlier in the view's life. Here it is overwritten
        // with false before LocationHelper.showGuide is given the fl_container view.
        if (ConfigStore.hasKey("is_note_na")) {
            ConfigStore.put("is_note_na", false)
            LocationHelper.showGuide(
                requireActivity(),
                requireView().findViewById<FrameLayout>(R.id.fl_container)
            )
        }
    }

    override fun setupViews() {
        ConfigStore.put("is_note_na", true)
        StatusBarHelper.setup(
            requireActivity(),
            requireView().findViewById<RelativeLayout>(R.id.rl_notebook_top)
        )
        StatusBarHelper.setStatusBarDark(requireActivity(), false)
        ClickBinder.setOnClick(
            requireView().findViewById<ImageView>(R.id.iv_notebook_add),
            object : ClickBinder.ClickListener {
                override fun onClick() {
                    val activity = requireActivity()
                    // The note is created inside the permission callback, so NotebookAddActivity
                    // opens only if withPermission invokes the block. The fragment is passed as
                    // the NoteListener that receives onStatusChanged.
                    LocationHelper.withPermission(activity) {
                        NotebookAddActivity.launcher.start(
                            requireActivity(),
                            NoteItem(ids = ids),
                            this@NotebookFragment
                        )
                    }
                }
            })
        ClickBinder.setOnClick(
            requireView().findViewById<TextView>(R.id.iv_notebook_edit),
            object : ClickBinder.ClickListener {
                override fun onClick() {
                    val activity = requireActivity()
                    LocationHelper.withPermission(activity) {
                        // The visibility of ly_edit_funciton serves as the edit-mode flag. GONE
                        // means not editing, so this tap enters edit mode, marks every item
                        // editable and relabels the button. Otherwise the tap leaves edit mode
                        // through resetEditState.
                        if (requireView()
                                .findViewById<LinearLayout>(R.id.ly_edit_funciton).visibility == View.GONE
                        ) {
                            requireView().findViewById<LinearLayout>(R.id.ly_edit_funciton).visibility =
                                View.VISIBLE
                            (requireView().findViewById<View>(R.id.iv_notebook_edit) as TextView).text =
                                "取消"
                            for (i in adapter!!.getData().indices) {
                                adapter!!.getData().get(i).setEditable(true)
                                adapter!!.notifyDataSetChanged()
                            }
                        } else {
                            resetEditState()
                        }
                    }
                }
            })
        ClickBinder.setOnClick(
            requireView().findViewById<TextView>(R.id.tv_delete),
            object : ClickBinder.ClickListener {
                override fun onClick() {
                    val activity = requireActivity()
                    LocationHelper.withPermission(activity) {
                        // updateSelectionUi keeps selectedCount current, so zero here means no
                        // item is checked, and a toast is shown instead of the dialog.
                        if (selectedCount == 0) {
                            ToastUtil.show("请选择要删除的照相")
                            return@withPermission
                        }
                        // The dialog is created once and reused, but its delete listener is
                        // reassigned on every tap.
                        if (deleteDialog == null) {
                            deleteDialog = ConfirmDialog(requireActivity(), "是否删除照相")
                        }
                        deleteDialog!!.setOnDeleteListener(object : ConfirmDialog.OnDeleteListener {
                            override fun delete() {
                                // Each checked note is removed through NoteStore while the
                                // adapter's data is iterated. loadNotes then reloads the list and,
                                // through resetEditState, leaves edit mode with the count at zero.
                                for (i in adapter!!.getData().indices) {
                                    if (adapter!!.getData().get(i).isChecked()) {
                                        NoteStore.deleteNote(adapter!!.getData().get(i))
                                    }
                                }
                                loadNotes()
                            }
                        })
                        deleteDialog!!.show()
                    }
                }
            })
        adapter = NoteAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler_notebook).setAdapter(adapter)
        // Registering a child view id routes taps to setOnItemChildClickListener below, which acts
        // only on R.id.iv_selector.
        adapter!!.addChildClickViewIds(2131231044)
        // Rows are looked up in notes by position, so notes must match the adapter's data, which
        // loadNotes ensures by setting both from the same list.
        adapter!!.setOnItemClickListener { _, _, position ->
            LocationHelper.withStoragePermission(requireActivity()) {
                NotebookAddActivity.launcher.start(
                    requireActivity(),
                    notes.get(position),
                    this@NotebookFragment
                )
            }
        }
        adapter!!.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_selector) {
                // Flips one item's check, then updateSelectionUi recounts. Suppose two of three
                // items are checked: checking the third makes the count 3, equal to the data size,
                // so the all-selected image is shown.
                adapter!!.getData().get(position).setChecked(
                    !adapter!!.getData()
                        .get(position).isChecked()
                )
                adapter!!.notifyDataSetChanged()
                updateSelectionUi()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_all_selector)
            .setOnClickListener(View.OnClickListener { v: View? ->
                allSelected = !allSelected
                for (i in adapter!!.getData().indices) {
                    adapter!!.getData().get(i).setChecked(allSelected)
                    adapter!!.notifyDataSetChanged()
                    updateSelectionUi()
                }
            })
    }

    override fun onReload() {
        // loadNotes already clears edit state first, so no separate reset is needed here.
        loadNotes()
    }

    override fun onStatusChanged(status: String) {
        // Only the "add" status is handled; any other status string is ignored.
        if ("add" == status) {
            resetEditState()
            loadNotes()
        }
    }

    private fun loadNotes() {
        resetEditState()
        // The result is stored in notes, which the row click handler indexes by position.
        notes = u30b3u30b4u308fu30b4u3090u30b4u3090.コゐゐゐ(NoteStore.noteKey())
        // Both branches give the list to the adapter. An empty list also sets the empty view and
        // hides the edit button, so edit mode cannot be entered when there is nothing to edit.
        if (!notes.isEmpty()) {
            adapter?.コわコゐゐコ(notes)
            (requireView().findViewById<View>(R.id.iv_notebook_edit) as TextView).visibility =
                View.VISIBLE
        } else {
            adapter?.コわコゐゐコ(notes)
            adapter?.setEmptyView(2131427433)
            (requireView().findViewById<View>(R.id.iv_notebook_edit) as TextView).visibility =
                View.GONE
        }
    }

    /**
     * Returns all edit UI to idle: the edit panel is hidden, no item is editable or checked, the
     * counters are zeroed, the select-all icon is reset and delete is disabled.
     */
    private fun resetEditState() {
        requireView().findViewById<LinearLayout>(R.id.ly_edit_funciton).visibility = View.GONE
        (requireView().findViewById<View>(R.id.iv_notebook_edit) as TextView).text = "编辑"
        for (i in adapter!!.getData().indices) {
            adapter!!.getData().get(i).setEditable(false)
            adapter!!.getData().get(i).setChecked(false)
            adapter!!.notifyDataSetChanged()
        }
        selectedCount = 0
        allSelected = false
        requireView().findViewById<ImageView>(R.id.iv_all_selector)
            .setImageResource(2131492911)
        (requireView().findViewById<View>(R.id.tv_selector_number) as TextView).text =
            "已选0个"
        requireView().findViewById<TextView>(R.id.tv_delete).setEnabled(false)
    }

    private fun updateSelectionUi() {
        // The count is rebuilt from each item's isChecked rather than adjusted step by step, so it
        // stays correct whichever handler changed the checks.
        selectedCount = 0
        for (i in adapter!!.getData().indices) {
            if (adapter!!.getData().get(i).isChecked()) {
                selectedCount++
            }
        }
        // The all-selected image is used only when every item is checked. With 5 items and 4
        // checked, the other image is shown and the label shows 4.
        if (selectedCount == adapter!!.getData().size) {
            requireView().findViewById<ImageView>(R.id.iv_all_selector)
                .setImageResource(2131492869)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_all_selector)
                .setImageResource(2131492911)
        }
        (requireView().findViewById<View>(R.id.tv_selector_number) as TextView).text = "已选" + selectedCount + "个"
        // Delete is enabled exactly when at least one item is checked, which matches the guard in
        // the delete click handler.
        requireView().findViewById<TextView>(R.id.tv_delete).isEnabled = selectedCount > 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
