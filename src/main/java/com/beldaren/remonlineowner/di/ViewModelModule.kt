/*
 * Registers every screen's ViewModel with Dagger as an entry in a map keyed by the class passed to
 * ViewModelKey, so one lookup point can hand out any of them by class. Each abstract method
 * contributes one entry, and Dagger fills its parameter from the concrete type's own binding, so
 * every listed class must itself be injectable. A new screen's view model is reachable through the
 * map only once a matching method is added here. Two methods with the same key make Dagger fail at
 * build time.
 */
package com.beldaren.remonlineowner.di

import androidx.lifecycle.ViewModel
import com.beldaren.remonlineowner.ui.BaseViewModel
import com.beldaren.remonlineowner.ui.MainViewModel
import com.beldaren.remonlineowner.ui.cashboxes.CashBoxesViewModel
import com.beldaren.remonlineowner.ui.cashboxes.filter.FilterCashBoxViewModel
import com.beldaren.remonlineowner.ui.employees.EmployeesViewModel
import com.beldaren.remonlineowner.ui.filters.FilterLocationsViewModel
import com.beldaren.remonlineowner.ui.filters.FilterOrderTypesViewModel
import com.beldaren.remonlineowner.ui.filters.FilterStarsViewModel
import com.beldaren.remonlineowner.ui.login.LoginViewModel
import com.beldaren.remonlineowner.ui.no_access.NoAccessViewModel
import com.beldaren.remonlineowner.ui.rates.RatesViewModel
import com.beldaren.remonlineowner.ui.rates.filter.FilterReviewsViewModel
import com.beldaren.remonlineowner.ui.report.ReportViewModel
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogViewModel
import com.beldaren.remonlineowner.ui.report.filter.FilterReportViewModel
import com.beldaren.remonlineowner.ui.settings.SettingsViewModel
import com.beldaren.remonlineowner.ui.settings.about.AboutViewModel
import com.beldaren.remonlineowner.ui.settings.appearance.AppearanceViewModel
import com.beldaren.remonlineowner.ui.settings.employees.EmployeesSettingsViewModel
import com.beldaren.remonlineowner.ui.settings.language.LanguageViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

/**
 * Declared as an interface because it holds only abstract Binds methods, which Dagger implements
 * at compile time without creating a module instance.
 */
@Module
interface ViewModelModule {

    /* Base */
    @ViewModelKey(BaseViewModel::class)
    @Binds
    @IntoMap
    fun bindBaseViewModel(baseViewModel: BaseViewModel): ViewModel

    /* Main */
    @ViewModelKey(MainViewModel::class)
    @Binds
    @IntoMap
    fun bindMainViewModel(mainViewModel: MainViewModel): ViewModel

    /* Auth */
    @ViewModelKey(LoginViewModel::class)
    @Binds
    @IntoMap
    fun bindLoginViewModel(loginViewModel: LoginViewModel): ViewModel

    /* Report */
    @ViewModelKey(ReportViewModel::class)
    @Binds
    @IntoMap
    fun bindReportViewModel(reportViewModel: ReportViewModel): ViewModel

    /**
     * Method names play no part in the map; only the ViewModelKey class decides the entry, so a
     * method name can differ from the bound type.
     */
    @ViewModelKey(FilterReportViewModel::class)
    @Binds
    @IntoMap
    fun bindReportFilterViewModel(reportFilterViewModel: FilterReportViewModel): ViewModel

    /**
     * The locations, order types and stars filters come from a shared filters package but are
     * grouped under the report section here.
     */
    @ViewModelKey(FilterLocationsViewModel::class)
    @Binds
    @IntoMap
    fun bindLocationsFilterViewModel(locationsFilterViewModel: FilterLocationsViewModel): ViewModel

    @ViewModelKey(FilterOrderTypesViewModel::class)
    @Binds
    @IntoMap
    fun bindOrderTypesFilterViewModel(orderTypesFilterViewModel: FilterOrderTypesViewModel): ViewModel

    @ViewModelKey(FilterStarsViewModel::class)
    @Binds
    @IntoMap
    fun bindStarsFilterViewModel(starsFilterViewModel: FilterStarsViewModel): ViewModel

    /**
     * The calendar dialog's view model is keyed like a full screen's, so the dialog resolves it
     * from the same map.
     */
    @ViewModelKey(CalendarDialogViewModel::class)
    @Binds
    @IntoMap
    fun bindCalendarDialogViewModel(calendarDialogViewModel: CalendarDialogViewModel): ViewModel

    /* Settings */
    @ViewModelKey(SettingsViewModel::class)
    @Binds
    @IntoMap
    fun bindSettingsViewModel(settingsViewModel: SettingsViewModel): ViewModel

    /**
     * Each settings subscreen gets its own entry alongside SettingsViewModel rather than sharing
     * it.
     */
    @ViewModelKey(LanguageViewModel::class)
    @Binds
    @IntoMap
    fun bindLanguageViewModel(languageViewModel: LanguageViewModel): ViewModel

    @ViewModelKey(AppearanceViewModel::class)
    @Binds
    @IntoMap
    fun bindAppearanceViewModel(appearanceViewModel: AppearanceViewModel): ViewModel

    @ViewModelKey(AboutViewModel::class)
    @Binds
    @IntoMap
    fun bindAboutViewModel(aboutViewModel: AboutViewModel): ViewModel

    @ViewModelKey(EmployeesSettingsViewModel::class)
    @Binds
    @IntoMap
    fun bindEmployeesSettingsViewModel(employeesSettingsViewModel: EmployeesSettingsViewModel): ViewModel

    /* Reviews */
    @ViewModelKey(FilterReviewsViewModel::class)
    @Binds
    @IntoMap
    fun bindRatesFilterViewModel(ratesFilterViewModel: FilterReviewsViewModel): ViewModel

    /**
     * The reviews filter binding just above uses a rates-based method name for
     * FilterReviewsViewModel; as with every entry, only the key matters.
     */
    @ViewModelKey(RatesViewModel::class)
    @Binds
    @IntoMap
    fun bindRatesViewModel(ratesViewModel: RatesViewModel): ViewModel

    /* Cash Registers */
    @ViewModelKey(CashBoxesViewModel::class)
    @Binds
    @IntoMap
    fun bindCashBoxesViewModel(cashBoxesViewModel: CashBoxesViewModel): ViewModel

    /* Cash Boxes Filter */
    @ViewModelKey(FilterCashBoxViewModel::class)
    @Binds
    @IntoMap
    fun bindCashBoxesFilterViewModel(cashBoxFilterViewModel: FilterCashBoxViewModel): ViewModel

    /* Employees */
    @ViewModelKey(EmployeesViewModel::class)
    @Binds
    @IntoMap
    fun bindEmployeesViewModel(employeesViewModel: EmployeesViewModel): ViewModel

    /* No Access */
    @ViewModelKey(NoAccessViewModel::class)
    @Binds
    @IntoMap
    fun bindNoAccessViewModel(noAccessViewModel: NoAccessViewModel): ViewModel
}
