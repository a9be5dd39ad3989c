// STAND-IN: the real NotebookFragment (NotebookFragment.kt beside this file, notebook area) is still
// excluded in pom.xml. This empty fragment only lets MainActivity host its notebook tab; delete this
// file when NotebookFragment.kt compiles.
package com.bridavel.notebook.ui

class NotebookFragment : androidx.fragment.app.Fragment()
