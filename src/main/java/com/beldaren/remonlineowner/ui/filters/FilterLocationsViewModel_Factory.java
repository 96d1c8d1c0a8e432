/*
 * Builds FilterLocationsViewModel objects for Dagger's Factory contract: the factory keeps a
 * FilterUseCase provider, and each get() asks that provider for a use case and passes it through
 * newInstance to the constructor.
 */
package com.beldaren.remonlineowner.ui.filters;

import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterLocationsViewModel
 *
 * */
public final class FilterLocationsViewModel_Factory implements Factory<FilterLocationsViewModel> {
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public FilterLocationsViewModel_Factory(Provider<FilterUseCase> filterUseCaseProvider) {
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public FilterLocationsViewModel get() {
    // Each call constructs a new view model and queries the provider again, so whether view models
    // share a use case depends on how that provider is bound.
    return newInstance(filterUseCaseProvider.get());
  }

  public static FilterLocationsViewModel_Factory create(
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new FilterLocationsViewModel_Factory(filterUseCaseProvider);
  }

  public static FilterLocationsViewModel newInstance(FilterUseCase filterUseCase) {
    return new FilterLocationsViewModel(filterUseCase);
  }
}
