// STAND-IN: the real PhotoEditActivity (PhotoEditActivity.kt beside this file) is still excluded in
// pom.xml. This empty class only lets the scan camera name it in its Intent; delete this file when
// PhotoEditActivity.kt compiles.
package com.welbeno.camera2.activity

class PhotoEditActivity : android.app.Activity()
