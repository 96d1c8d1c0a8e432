/*
 * Assembles RatesViewModel instances from three dependencies: a reviews use case, a filter use
 * case and a repository, each held as a separate provider. get() resolves all three in constructor
 * order and passes them to newInstance, which both get() and outside callers use to reach the
 * constructor.
 */
package com.beldaren.remonlineowner.ui.rates;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;
import com.beldaren.remonlineowner.model.usecaes.ReviewsUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for RatesViewModel
 *
 * */
public final class RatesViewModel_Factory implements Factory<RatesViewModel> {
  private final Provider<ReviewsUseCase> reviewsUseCaseProvider;
  private final Provider<FilterUseCase> filterUseCaseProvider;
  private final Provider<IRepository> repositoryProvider;

  public RatesViewModel_Factory(Provider<ReviewsUseCase> reviewsUseCaseProvider,
      Provider<FilterUseCase> filterUseCaseProvider, Provider<IRepository> repositoryProvider) {
    this.reviewsUseCaseProvider = reviewsUseCaseProvider;
    this.filterUseCaseProvider = filterUseCaseProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RatesViewModel get() {
    // All three providers are resolved on every call, so each view model receives whatever those
    // providers return at that moment; this factory keeps no result between calls.
    return newInstance(reviewsUseCaseProvider.get(), filterUseCaseProvider.get(), repositoryProvider.get());
  }

  public static RatesViewModel_Factory create(
      Provider<ReviewsUseCase> reviewsUseCaseProvider,
      Provider<FilterUseCase> filterUseCaseProvider,
      Provider<IRepository> repositoryProvider) {
    return new RatesViewModel_Factory(reviewsUseCaseProvider, filterUseCaseProvider, repositoryProvider);
  }

  /**
   * The parameter order must stay aligned with get() and the RatesViewModel constructor, because
   * it passes the values to the constructor positionally.
   */
  public static RatesViewModel newInstance(ReviewsUseCase reviewsUseCase, FilterUseCase filterUseCase, IRepository repository) {
    return new RatesViewModel(reviewsUseCase, filterUseCase, repository);
  }
}
