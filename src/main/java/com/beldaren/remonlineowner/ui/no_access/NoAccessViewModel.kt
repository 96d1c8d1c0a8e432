/*
 * Gives NoAccessActivity a formatted paid-till date and a way to start logout, with all data read
 * through IRepository.
 */
package com.beldaren.remonlineowner.ui.no_access

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.extentions.toStringISO
import com.beldaren.remonlineowner.model.repositories.IRepository
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NoAccessViewModel @Inject constructor(
    private val repository: IRepository
) : ViewModel() {

    /**
     * Starts from the licence's paidTill milliseconds, or the current time if any part of the
     * config chain is null. It adds one calendar year and formats the result with the company date
     * format, or the fallback ISO-style pattern.
     */
    fun getPaidTill(): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = repository.getConfig()?.company?.license?.paidTill ?: Date().time
        cal.add(Calendar.YEAR, 1)
        return cal.time.toStringISO(
            repository.getConfig()?.company?.dateFormat ?: "yyyy-MM-dd'T'HH:mm:ss'Z'"
        )
    }

    fun logout() {
        // Repository logout runs on the IO dispatcher. Its progress reaches the UI only through
        // loadingStatus.
        viewModelScope.launch(Dispatchers.IO) {
            repository.logout()
        }
    }

    /**
     * Fetched once when the view model is built. Every observer gets this same LiveData.
     */
    private val loadingStatus: LiveData<Boolean> = repository.getLoadingLogoutStatus()

    fun getloadingStatus(): LiveData<Boolean> = loadingStatus
}
