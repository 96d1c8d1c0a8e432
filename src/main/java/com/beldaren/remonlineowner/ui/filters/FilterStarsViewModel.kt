/*
 * Passes the initial star range from FilterUseCase to FilterStarFragment unchanged.
 */
package com.beldaren.remonlineowner.ui.filters

import androidx.lifecycle.ViewModel
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject

class FilterStarsViewModel @Inject constructor(
	private val filterUseCase: FilterUseCase
): ViewModel(){

	fun getStarsValues(): Pair<Int, Int>{
		return filterUseCase.getStarsValues()
	}

}
