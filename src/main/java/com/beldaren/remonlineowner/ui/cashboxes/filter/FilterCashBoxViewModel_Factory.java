/*
 * Supplies FilterCashBoxViewModel from a FilterUseCase and the repository, in that order, which is
 * the reverse of CashBoxesViewModel's constructor.
 */
package com.beldaren.remonlineowner.ui.cashboxes.filter;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterCashBoxViewModel
 *
 * */
public final class FilterCashBoxViewModel_Factory implements Factory<FilterCashBoxViewModel> {
  private final Provider<FilterUseCase> filterUseCaseProvider;
  private final Provider<IRepository> repositoryProvider;

  public FilterCashBoxViewModel_Factory(Provider<FilterUseCase> filterUseCaseProvider,
      Provider<IRepository> repositoryProvider) {
    this.filterUseCaseProvider = filterUseCaseProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FilterCashBoxViewModel get() {
    // Each call first resolves a use case through FilterUseCase_Factory's chain, the filter
    // repository and then the main repository, before this view model's own repository argument.
    return newInstance(filterUseCaseProvider.get(), repositoryProvider.get());
  }

  public static FilterCashBoxViewModel_Factory create(
      Provider<FilterUseCase> filterUseCaseProvider,
      Provider<IRepository> repositoryProvider) {
    return new FilterCashBoxViewModel_Factory(filterUseCaseProvider, repositoryProvider);
  }

  /**
   * A static entry for callers that already hold both dependencies.
   */
  public static FilterCashBoxViewModel newInstance(FilterUseCase filterUseCase, IRepository repository) {
    return new FilterCashBoxViewModel(filterUseCase, repository);
  }
}
