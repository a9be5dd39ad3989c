package com.bridavel.kdksw.camera

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.welbeno.camera.base.BaseFragment
import com.yn.magnifier.leying.R

/** The same picker under the name the translation result screen uses. */
typealias LanguageDialog = LanguagePicker

/**
 * Source and target language of a photo translation (the translation server's language codes with
 * their labels). "auto" is offered for the source only. It opens at the pair the screen shows
 * (tv_form, tv_to); confirming hands (from, to, fromLabel, toLabel) to the listener and closes it.
 */
class LanguagePicker @JvmOverloads constructor(@Suppress("UNUSED_PARAMETER") activity: Activity? = null) : BaseFragment() {

    private var listener: ((String, String, String, String) -> Unit)? = null
    private var fromIndex = 0
    private var toIndex = 2

    interface OnLanguageSelectListener {
        fun onLanguageSelected(mfrom: String, mto: String, mfromTxt: String, mtoTxt: String)
    }

    fun setLanguageSelectListener(l: OnLanguageSelectListener) {
        listener = l::onLanguageSelected
    }

    fun setOnSelectListener(l: (String, String, String, String) -> Unit) {
        listener = l
    }

    override fun getLayoutResId(): Int = R.layout.dialog_language

    override fun setupViews() {
        val from = requireView().findViewById<RadioGroup>(R.id.rg_from)
        val to = requireView().findViewById<RadioGroup>(R.id.rg_to)
        fromIndex = shownIndex(R.id.tv_form, fromIndex)
        toIndex = shownIndex(R.id.tv_to, toIndex)
        fill(from, 0, fromIndex) { fromIndex = it }
        fill(to, 1, toIndex) { toIndex = it }
        requireView().findViewById<TextView>(R.id.tv_language_confirm).setOnClickListener {
            listener?.invoke(LANGUAGES[fromIndex].first, LANGUAGES[toIndex].first, LANGUAGES[fromIndex].second, LANGUAGES[toIndex].second)
            dismiss()
        }
    }

    private fun shownIndex(label: Int, current: Int): Int =
        LANGUAGES.indexOfFirst { it.second == requireActivity().findViewById<TextView>(label)?.text?.toString() }
            .takeIf { it >= 0 } ?: current

    private fun fill(group: RadioGroup, first: Int, checked: Int, onCheck: (Int) -> Unit) {
        for (i in first until LANGUAGES.size) {
            group.addView(RadioButton(requireContext()).apply {
                id = View.generateViewId()
                text = LANGUAGES[i].second
                tag = LANGUAGES[i].first
                isChecked = i == checked
                setOnClickListener { onCheck(i) }
            })
        }
    }

    companion object {
        val LANGUAGES = listOf(
            "auto" to "自动检测", "zh" to "中文", "en" to "英语", "jp" to "日语", "kor" to "韩语",
            "fra" to "法语", "spa" to "西班牙语", "ru" to "俄语", "de" to "德语", "pt" to "葡萄牙语", "it" to "意大利语"
        )
    }
}
