package com.obmeren.identify

import app.data.common.PhotoDaoBean

suspend fun insertFile(keyEvent:String,viewModel: IdentyViewModel,photoDaoBean:PhotoDaoBean){
    // These events publish the insert result; the others only report the event itself
    if (keyEvent == "save_id_insert" || keyEvent == "complate_insert_flod"|| keyEvent == "save_tensile_insert") {
        // Only these three keys publish the insert result (the row id) to timestamp; any other key
        // is echoed to text instead.
        viewModel.timestamp.value = viewModel.cameraRepository.insertPhoto(photoDaoBean)
    }else{
        viewModel.cameraRepository.insertPhoto(photoDaoBean)
        viewModel.text.value = keyEvent

    }
}
