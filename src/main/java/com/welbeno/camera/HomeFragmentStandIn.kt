// STAND-IN: the real HomeFragment (HomeFragment.kt beside this file, home area) is still excluded in
// pom.xml. This empty fragment only lets MainActivity host its home tab; delete this file when
// HomeFragment.kt compiles.
package com.welbeno.camera

class HomeFragment : androidx.fragment.app.Fragment()
