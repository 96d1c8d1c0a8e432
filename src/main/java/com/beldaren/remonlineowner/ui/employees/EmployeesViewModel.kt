/*
 * Exposes employee data and company display formats to the employees screen, reading both from the
 * injected repository. The three LiveData streams are taken from the repository once, when the
 * ViewModel is built. loadData only starts the repository load, and its results arrive through
 * those same streams. The format getters read the config again on every access.
 */
package com.beldaren.remonlineowner.ui.employees

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.enums.TimeFormat
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class EmployeesViewModel @Inject constructor(
        private val repository: IRepository
) : ViewModel() {

    val loadingStatus: LiveData<Boolean> = repository.getLoadingEmployeesStatus()
    val employees: LiveData<List<EmployeeEntity>> = repository.getEmployees()
    val employeesResult: LiveData<ApiResponse<LatestLoginsListResponse>> = repository.getEmployeesResult()

    fun loadData() {
        Timber.d("LOad Employees...")
        // The load runs on the IO dispatcher inside viewModelScope, so it is cancelled when this
        // ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            repository.loadEmployees()
        }
    }

    /**
     * Turns each x placeholder into #, so (xxx) xxx becomes (###) ###. It gives an empty string
     * when the config, the company or the mask is missing.
     */
    val maskPhone: String get() {
        return repository.getConfig()?.company?.phoneMask?.replace("x", "#") ?: ""
    }

    val dateFormat: String? get() {
        return repository.getConfig()?.company?.dateFormat
    }

    val timeFormat: String get() {
        // The raw config value is passed to findByValue as is, and it may be null when the config
        // or company is missing.
        val time = TimeFormat.findByValue(repository.getConfig()?.company?.timeFormat)
        return time.pattern
    }

}
