/*
 * Produces FilterReportViewModel instances: a FilterUseCase provider is stored at construction,
 * and get() pulls a use case from it and passes it to newInstance.
 */
package com.beldaren.remonlineowner.ui.report.filter;

import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterReportViewModel
 *
 * */
public final class FilterReportViewModel_Factory implements Factory<FilterReportViewModel> {
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public FilterReportViewModel_Factory(Provider<FilterUseCase> filterUseCaseProvider) {
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public FilterReportViewModel get() {
    // Nothing is cached, so repeated calls give separate view models, each holding the use case
    // the provider returns at that time.
    return newInstance(filterUseCaseProvider.get());
  }

  public static FilterReportViewModel_Factory create(
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new FilterReportViewModel_Factory(filterUseCaseProvider);
  }

  public static FilterReportViewModel newInstance(FilterUseCase filterUseCase) {
    return new FilterReportViewModel(filterUseCase);
  }
}
