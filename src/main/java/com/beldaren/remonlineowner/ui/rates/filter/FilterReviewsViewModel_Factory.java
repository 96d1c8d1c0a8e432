/*
 * Supplies FilterReviewsViewModel instances for injection. On each get(), it resolves its stored
 * FilterUseCase provider and forwards the use case to newInstance.
 */
package com.beldaren.remonlineowner.ui.rates.filter;

import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterReviewsViewModel
 *
 * */
public final class FilterReviewsViewModel_Factory implements Factory<FilterReviewsViewModel> {
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public FilterReviewsViewModel_Factory(Provider<FilterUseCase> filterUseCaseProvider) {
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public FilterReviewsViewModel get() {
    return newInstance(filterUseCaseProvider.get());
  }

  /**
   * This static factory is equivalent to the public constructor; it only wraps the provider and
   * does not resolve it, so no use case is obtained until get() runs.
   */
  public static FilterReviewsViewModel_Factory create(
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new FilterReviewsViewModel_Factory(filterUseCaseProvider);
  }

  public static FilterReviewsViewModel newInstance(FilterUseCase filterUseCase) {
    return new FilterReviewsViewModel(filterUseCase);
  }
}
