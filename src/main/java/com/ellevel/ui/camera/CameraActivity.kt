package com.ellevel.ui.camera

/** The watermark camera, under the name this package's actions use. */
typealias CameraActivity = com.bridavel.kdksw.camdkl.CameraActivity
