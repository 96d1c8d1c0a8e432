/*
 * Builds LanguageViewModel instances for Dagger. The two Providers are stored as given and only
 * read in get(), so each get() call asks both for a repository and a settings data source and
 * constructs a new view model from them. The static create and newInstance build the factory or
 * the view model directly, without an instance of this factory.
 */
package com.beldaren.remonlineowner.ui.settings.language;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for LanguageViewModel
 *
 * */
public final class LanguageViewModel_Factory implements Factory<LanguageViewModel> {
  private final Provider<IRepository> repositoryProvider;
  private final Provider<ISettingsDataSource> settingsDataSourceProvider;

  public LanguageViewModel_Factory(Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public LanguageViewModel get() {
    // Providers are resolved here rather than in the constructor, so dependencies are fetched only
    // when a view model is requested.
    return newInstance(repositoryProvider.get(), settingsDataSourceProvider.get());
  }

  public static LanguageViewModel_Factory create(
      Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    return new LanguageViewModel_Factory(repositoryProvider, settingsDataSourceProvider);
  }

  public static LanguageViewModel newInstance(IRepository repository, ISettingsDataSource settingsDataSource) {
    return new LanguageViewModel(repository, settingsDataSource);
  }
}
