/*
 * Supplies FilterUseCase from the filter repository and the main repository; the cash box view
 * model and its filter view model both take one.
 */
package com.beldaren.remonlineowner.model.usecaes;

import com.beldaren.remonlineowner.model.repositories.IFilterRepository;
import com.beldaren.remonlineowner.model.repositories.IRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterUseCase
 *
 * */
public final class FilterUseCase_Factory implements Factory<FilterUseCase> {
  /**
   * The same IFilterRepository key also feeds Repository, so both share one instance only if that
   * binding is scoped.
   */
  private final Provider<IFilterRepository> filterRepositoryProvider;
  private final Provider<IRepository> repositoryProvider;

  public FilterUseCase_Factory(Provider<IFilterRepository> filterRepositoryProvider,
      Provider<IRepository> repositoryProvider) {
    this.filterRepositoryProvider = filterRepositoryProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FilterUseCase get() {
    // Returns a new use case on each call, so two view models built through this factory get
    // separate use cases.
    return newInstance(filterRepositoryProvider.get(), repositoryProvider.get());
  }

  public static FilterUseCase_Factory create(
      Provider<IFilterRepository> filterRepositoryProvider,
      Provider<IRepository> repositoryProvider) {
    return new FilterUseCase_Factory(filterRepositoryProvider, repositoryProvider);
  }

  public static FilterUseCase newInstance(IFilterRepository filterRepository, IRepository repository) {
    return new FilterUseCase(filterRepository, repository);
  }
}
