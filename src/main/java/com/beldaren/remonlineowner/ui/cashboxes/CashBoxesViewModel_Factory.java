/*
 * Supplies CashBoxesViewModel from the repository and a FilterUseCase.
 */
package com.beldaren.remonlineowner.ui.cashboxes;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for CashBoxesViewModel
 *
 * */
public final class CashBoxesViewModel_Factory implements Factory<CashBoxesViewModel> {
  private final Provider<IRepository> repositoryProvider;
  /**
   * FilterUseCase_Factory itself keeps nothing, so this view model shares a use case with the
   * filter screen only if the component scopes that binding.
   */
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public CashBoxesViewModel_Factory(Provider<IRepository> repositoryProvider,
      Provider<FilterUseCase> filterUseCaseProvider) {
    this.repositoryProvider = repositoryProvider;
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public CashBoxesViewModel get() {
    // Repository first, then the use case, matching the constructor; FilterCashBoxViewModel takes
    // the same two in reverse order.
    return newInstance(repositoryProvider.get(), filterUseCaseProvider.get());
  }

  public static CashBoxesViewModel_Factory create(
      Provider<IRepository> repositoryProvider,
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new CashBoxesViewModel_Factory(repositoryProvider, filterUseCaseProvider);
  }

  public static CashBoxesViewModel newInstance(IRepository repository, FilterUseCase filterUseCase) {
    return new CashBoxesViewModel(repository, filterUseCase);
  }
}
