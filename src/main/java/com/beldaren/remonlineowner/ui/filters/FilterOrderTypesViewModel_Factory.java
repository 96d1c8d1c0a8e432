/*
 * Supplies FilterOrderTypesViewModel instances through Dagger's Factory interface. On each get()
 * call, it turns a stored FilterUseCase provider into a view model via newInstance.
 */
package com.beldaren.remonlineowner.ui.filters;

import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterOrderTypesViewModel
 *
 * */
public final class FilterOrderTypesViewModel_Factory implements Factory<FilterOrderTypesViewModel> {
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public FilterOrderTypesViewModel_Factory(Provider<FilterUseCase> filterUseCaseProvider) {
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public FilterOrderTypesViewModel get() {
    return newInstance(filterUseCaseProvider.get());
  }

  public static FilterOrderTypesViewModel_Factory create(
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new FilterOrderTypesViewModel_Factory(filterUseCaseProvider);
  }

  /**
   * This static entry point skips the providers, so callers that already hold a FilterUseCase can
   * build the view model directly; get() also routes through it.
   */
  public static FilterOrderTypesViewModel newInstance(FilterUseCase filterUseCase) {
    return new FilterOrderTypesViewModel(filterUseCase);
  }
}
