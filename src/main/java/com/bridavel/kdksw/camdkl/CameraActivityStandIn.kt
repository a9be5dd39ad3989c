// STAND-IN: the watermark camera (com.bridavel.kdksw.camdkl.CameraActivity, watermark area) is not
// in this branch yet. This empty class only lets MainActivity name it; delete this file when the
// watermark area's CameraActivity.kt is merged.
package com.bridavel.kdksw.camdkl

class CameraActivity : android.app.Activity()
