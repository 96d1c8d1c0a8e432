/*
 * Bridges the calendar dialog to FilterUseCase: chosen ranges are stored in and read back from the
 * use case, while filterDate hands picked ranges to LiveData observers.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CalendarDialogViewModel @Inject constructor(private val filterUseCase: FilterUseCase) : ViewModel(){
    val filterDate: MutableLiveData<DateInfo> = MutableLiveData()


    fun setDateRange(dateInfo: DateInfo) {
        filterUseCase.setDateRange(dateInfo)
    }


    val currentRange: DateInfo? get() {
        return filterUseCase.getFilterDateInfo()
    }
    /**
     * This runs on the IO dispatcher, so it must use postValue, because setValue throws off the
     * main thread; observers receive the value later, on the main thread.
     */
    fun updateFilterData(dateInfo: DateInfo) = viewModelScope.launch(Dispatchers.IO) {
        filterDate.postValue(dateInfo)
    }

    val weekStart: String get() {
        // Falls back to "Monday" when the config, its company or its week start is null.
        return filterUseCase.getConfig()?.company?.weekStart?: "Monday"
    }
}
