package com.obmeren.identify

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.core.repository.Callback
import com.feature.model.result.ApiOutcome
import com.recognition.model.FeedbackRequest
import kotlinx.coroutines.launch

/** Sends a feedback to the server; the outcome, as a message for the user, goes to getErrorMessage(). */
class FeedbackViewModel(private val repository: Callback) : ViewModel() {
    private val errorMessage = MutableLiveData<String>()

    fun getErrorMessage(): LiveData<String> = errorMessage

    fun submitFeedback(request: FeedbackRequest) {
        viewModelScope.launch {
            errorMessage.value = when (val result = repository.feedback(request)) {
                is ApiOutcome.Success -> result.data ?: "提交成功"
                is ApiOutcome.Error -> "提交失败，请稍后重试"
            }
        }
    }
}
