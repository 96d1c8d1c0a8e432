/*
 * Builds CalendarDialogViewModel objects for Dagger: the factory stores a FilterUseCase provider,
 * and get() resolves it and constructs the view model through newInstance.
 */
package com.beldaren.remonlineowner.ui.report.calendar;

import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for CalendarDialogViewModel
 *
 * */
public final class CalendarDialogViewModel_Factory implements Factory<CalendarDialogViewModel> {
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public CalendarDialogViewModel_Factory(Provider<FilterUseCase> filterUseCaseProvider) {
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public CalendarDialogViewModel get() {
    return newInstance(filterUseCaseProvider.get());
  }

  public static CalendarDialogViewModel_Factory create(
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new CalendarDialogViewModel_Factory(filterUseCaseProvider);
  }

  /**
   * This direct construction path needs no provider; get() delegates here so the constructor call
   * lives in one place.
   */
  public static CalendarDialogViewModel newInstance(FilterUseCase filterUseCase) {
    return new CalendarDialogViewModel(filterUseCase);
  }
}
