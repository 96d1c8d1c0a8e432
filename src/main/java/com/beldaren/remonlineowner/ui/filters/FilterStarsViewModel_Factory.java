/*
 * Creates FilterStarsViewModel objects for injection: create() or the constructor stores a
 * FilterUseCase provider, and get() resolves it and hands the result to newInstance.
 */
package com.beldaren.remonlineowner.ui.filters;

import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterStarsViewModel
 *
 * */
public final class FilterStarsViewModel_Factory implements Factory<FilterStarsViewModel> {
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public FilterStarsViewModel_Factory(Provider<FilterUseCase> filterUseCaseProvider) {
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public FilterStarsViewModel get() {
    // No instance is cached here, so two get() calls yield two distinct view models.
    return newInstance(filterUseCaseProvider.get());
  }

  public static FilterStarsViewModel_Factory create(
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new FilterStarsViewModel_Factory(filterUseCaseProvider);
  }

  public static FilterStarsViewModel newInstance(FilterUseCase filterUseCase) {
    return new FilterStarsViewModel(filterUseCase);
  }
}
