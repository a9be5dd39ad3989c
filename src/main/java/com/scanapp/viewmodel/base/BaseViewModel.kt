package com.scanapp.viewmodel.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** View model base: launchRequest runs a block in viewModelScope (main thread). */
abstract class BaseViewModel : ViewModel() {

    fun launchRequest(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch(block = block)
}
