/*
 * Runs recognition requests through a camera repository and publishes their outcomes as LiveData
 * for screens to observe. Each identify method moves its repository call onto the IO dispatcher.
 * Back on the calling context, it sets the matching LiveData only when the outcome is a success,
 * so a failure leaves the earlier value in place. getCardType fills a fixed card-type list.
 * insertFile clears text and timestamp, then hands the bean, the key event and this view model to
 * a separate coroutine.
 */
package com.obmeren.identify

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.scanapp.viewmodel.base.BaseViewModel
import com.recognition.model.BusinessLicenseResponse
import com.recognition.model.CarIdentyResponse
import com.scandata.bean.CardTypeBean
import com.recognition.model.LocationIdentyResponse
import com.recognition.model.RedWineResponse
import com.feature.model.result.ApiOutcome as RequestResult
import app.data.common.PhotoDaoBean
import core.repository.camera.CameraRepository
import app.data.response.seal.SealIdentyResponse
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IdentyViewModel(val cameraRepository: CameraRepository): BaseViewModel() {
    var labels =  MutableLiveData<List<String>>()
        private set
    var cardTypes = MutableLiveData<List<CardTypeBean>>()
        private set
    /**
     * Unlike labels and cardTypes, text and timestamp have public setters, and insertFile resets
     * both of them.
     */
    var text = MutableLiveData<String>()
    var timestamp = MutableLiveData<Long>()

    val redWineResult = MutableLiveData<RedWineResponse>()
    val locationResult = MutableLiveData<LocationIdentyResponse>()
    val carResult = MutableLiveData<CarIdentyResponse>()
    val sealResult = MutableLiveData<SealIdentyResponse>()
    val businessLicenseResult = MutableLiveData<BusinessLicenseResponse>()

    @SuppressLint("SuspiciousIndentation")
    fun getCardType() =  launchRequest {
        // Builds nine entries, and only the first is created with true.
        val list = arrayListOf<CardTypeBean>()
        list.add(CardTypeBean("银行卡",true))
        list.add(CardTypeBean("身份证",false))
        list.add(CardTypeBean("户口本",false))
        list.add(CardTypeBean("户口本(双拼)",false))
        list.add(CardTypeBean("护照",false))
        list.add(CardTypeBean("驾驶证",false))
        list.add(CardTypeBean("行驶证",false))
        list.add(CardTypeBean("卡证",false))
        list.add(CardTypeBean("卡证(双拼)",false))

        // The whole list is assigned in one step, so an observer receives all nine entries at once
        // rather than one at a time.
        cardTypes.value=list;
    }

    /**
     * 红酒识别
     */
    fun redWine(token:String, data:HashMap<String,String>)=launchRequest {
        // withContext suspends until the IO call returns, then resumes on the launching context
        // before the LiveData is written.
        val result = withContext(Dispatchers.IO) {
            cameraRepository.redWineRequest(token,data)
        }
        // Any outcome other than Success is dropped without posting, so observers get no signal
        // that the request failed.
        if (result is RequestResult.Success){
            redWineResult.value = result.data
        }
    }

    /**
     * The page returned by loadPage is not stored in any LiveData here.
     */
    fun fetchPage(page: Int, pageSize: Int) = launchRequest {
        cameraRepository.loadPage(page, pageSize)
    }

    /**
     * 位置识别
     */
    fun identifyLocation(token:String, data:HashMap<String,String>) = launchRequest {
        val result = withContext(Dispatchers.IO){
            cameraRepository.locationIdentyRequest(token,data)
        }
        if (result is RequestResult.Success){
            locationResult.value = result.data
        }
    }


    fun identifySeal(token:String, data:HashMap<String,String>) = launchRequest {
        val result = withContext(Dispatchers.IO){
            cameraRepository.sealIdentyRequest(token,data)
        }
        if (result is RequestResult.Success){
            sealResult.value = result.data
        }
    }

    fun identifyBusinessLicense(token:String, data:HashMap<String,String>) = launchRequest {
        val result = withContext(Dispatchers.IO){
            cameraRepository.businessLicenseRequest(token,data)
        }
        if (result is RequestResult.Success){
            businessLicenseResult.value = result.data
        }
    }

    fun insertFile(photoDaoBean: PhotoDaoBean, keyEvent: String) = launchRequest {
        // The last answer is cleared rather than the fields replaced, so observers already
        // attached see this insert's answer and a new observer gets no stale one.
        text.value = null
        timestamp.value = null

        // This coroutine runs independently of the launchRequest block, so that block can finish
        // before the insert does.
        viewModelScope.launch {
            // The view model itself is passed along with the key event and the bean.
            insertFile(keyEvent, this@IdentyViewModel, photoDaoBean)
        }
    }

    /** The translation screen's save: the same insert, answered with keyEvent on text. */
    fun saveTranslation(saveData: PhotoDaoBean, keyEvent: String) = insertFile(saveData, keyEvent)

    /**
     * 车辆检测
     */
    fun identifyCar(token:String, data:HashMap<String,String>) = launchRequest {

        // Follows the same pattern as the other identify calls: a repository request on IO, and
        // carResult updated only on success.
        val result = withContext(Dispatchers.IO){
            cameraRepository.carIdentyRequest(token,data)
        }
        if (result is RequestResult.Success){
            carResult.value = result.data
        }

    }
}
