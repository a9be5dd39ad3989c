package com.bridavel.notebook.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/** The title and content fields of the note screen. */
class NotebookEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs)
