/*
 * Creates ReportViewModel instances that depend on an IRepository and a FilterUseCase. The factory
 * keeps one provider for each, and get() resolves both, repository first, before delegating to
 * newInstance, which calls the constructor.
 */
package com.beldaren.remonlineowner.ui.report;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for ReportViewModel
 *
 * */
public final class ReportViewModel_Factory implements Factory<ReportViewModel> {
  private final Provider<IRepository> repositoryProvider;
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public ReportViewModel_Factory(Provider<IRepository> repositoryProvider,
      Provider<FilterUseCase> filterUseCaseProvider) {
    this.repositoryProvider = repositoryProvider;
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public ReportViewModel get() {
    // Each call produces a fresh view model; whether the repository and use case are shared across
    // view models is decided by the providers, not here.
    return newInstance(repositoryProvider.get(), filterUseCaseProvider.get());
  }

  public static ReportViewModel_Factory create(
      Provider<IRepository> repositoryProvider,
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new ReportViewModel_Factory(repositoryProvider, filterUseCaseProvider);
  }

  public static ReportViewModel newInstance(IRepository repository, FilterUseCase filterUseCase) {
    return new ReportViewModel(repository, filterUseCase);
  }
}
