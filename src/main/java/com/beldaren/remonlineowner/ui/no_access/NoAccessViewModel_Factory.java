/*
 * Builds NoAccessViewModel objects from a single IRepository provider; get() resolves the
 * repository and delegates construction to newInstance.
 */
package com.beldaren.remonlineowner.ui.no_access;

import com.beldaren.remonlineowner.model.repositories.IRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for NoAccessViewModel
 *
 * */
public final class NoAccessViewModel_Factory implements Factory<NoAccessViewModel> {
  private final Provider<IRepository> repositoryProvider;

  public NoAccessViewModel_Factory(Provider<IRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public NoAccessViewModel get() {
    // Each call yields a fresh view model.
    return newInstance(repositoryProvider.get());
  }

  public static NoAccessViewModel_Factory create(
      Provider<IRepository> repositoryProvider) {
    return new NoAccessViewModel_Factory(repositoryProvider);
  }

  /**
   * The parameter is named dataRepository, but it is the same IRepository that get() pulls from
   * repositoryProvider.
   */
  public static NoAccessViewModel newInstance(IRepository dataRepository) {
    return new NoAccessViewModel(dataRepository);
  }
}
