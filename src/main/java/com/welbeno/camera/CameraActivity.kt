package com.welbeno.camera

/** HomeFragment's iv_jz opens the watermark camera. */
typealias CameraActivity = com.bridavel.kdksw.camdkl.CameraActivity
