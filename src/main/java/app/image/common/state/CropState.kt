package app.image.common.state

/** PhotoEditActivity keeps its watermark dialog under this name. */
typealias CropState = base.ui.common.dialog.WatermarkDialog
