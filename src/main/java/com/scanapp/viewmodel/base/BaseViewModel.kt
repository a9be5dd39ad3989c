package com.scanapp.viewmodel.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * View model base: launchRequest runs a block in viewModelScope (main thread); an exception that
 * ends the block goes to requestError.
 */
abstract class BaseViewModel : ViewModel() {

    val requestError = MutableLiveData<Exception>()

    fun launchRequest(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            requestError.value = e
        }
    }
}
