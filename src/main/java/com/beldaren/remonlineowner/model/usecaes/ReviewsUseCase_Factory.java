/*
 * Supplies ReviewsUseCase around the main repository. Each get() pulls IRepository and builds a
 * new use case through newInstance, while create() only stores the provider.
 */
package com.beldaren.remonlineowner.model.usecaes;

import com.beldaren.remonlineowner.model.repositories.IRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for ReviewsUseCase
 *
 * */
public final class ReviewsUseCase_Factory implements Factory<ReviewsUseCase> {
  private final Provider<IRepository> repositoryProvider;

  public ReviewsUseCase_Factory(Provider<IRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ReviewsUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static ReviewsUseCase_Factory create(
      Provider<IRepository> repositoryProvider) {
    return new ReviewsUseCase_Factory(repositoryProvider);
  }

  /**
   * Skips the provider, for code that already holds a repository.
   */
  public static ReviewsUseCase newInstance(IRepository repository) {
    return new ReviewsUseCase(repository);
  }
}
