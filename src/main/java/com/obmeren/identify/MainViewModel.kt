package com.obmeren.identify

import androidx.lifecycle.MutableLiveData

import com.scanapp.viewmodel.base.BaseViewModel

import data.source.repository.MainRepository

/**
 * mainRepository has no val, so it is not stored; only init blocks and property initializers can
 * read it.
 */
class MainViewModel(mainRepository: MainRepository) : BaseViewModel() {

    init {
        // The live data holders are created but not kept.
        MutableLiveData<Any>()
        MutableLiveData<Any>()
        MutableLiveData<Any>()
        MutableLiveData<Any>()
        MutableLiveData<Any>()
    }

}
