package app.data.modules

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.feature.model.result.ApiOutcome
import com.recognition.model.LoginResult
import kotlinx.coroutines.launch

/**
 * The login screen's requests. A login's token goes to loginResult, an SMS reply to smsLiveData;
 * the server's refusal of either (its message, e.g. "token过期") goes to errorLiveData.
 */
class LoginViewModel(private val repository: LoginRepository) : ViewModel() {
    val loginResult = MutableLiveData<LoginResult?>()
    val errorLiveData = MutableLiveData<String?>()
    val smsLiveData = MutableLiveData<Any?>()

    /**
     * Results are set with value, which is fine because viewModelScope runs on the main thread. A
     * call still running when the view model is cleared is cancelled and sets nothing.
     */
    fun sendSms(headers: LinkedHashMap<String, Any>, phone: String, from: String) {
        viewModelScope.launch {
            // Failures of both calls land in the same errorLiveData, so observers can't tell an
            // SMS failure from a login failure. The message may be null.
            when (val result = repository.sendSms(headers, phone, from)) {
                is ApiOutcome.Success -> smsLiveData.value = result.data
                is ApiOutcome.Error -> errorLiveData.value = result.exception.message
            }
        }
    }

    fun loginByPhone(headers: LinkedHashMap<String, Any>, phone: String, code: String) {
        viewModelScope.launch {
            when (val result = repository.login(headers, phone, code)) {
                is ApiOutcome.Success -> loginResult.value = result.data
                is ApiOutcome.Error -> errorLiveData.value = result.exception.message
            }
        }
    }
}
