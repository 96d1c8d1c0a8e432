/*
 * Produces LoginViewModel instances wired with a repository and a settings data source, each
 * obtained from its own provider when get() runs. The static create() and newInstance() mirror the
 * constructor and get() without needing a factory instance.
 */
package com.beldaren.remonlineowner.ui.login;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for LoginViewModel
 *
 * */
public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<IRepository> repositoryProvider;
  private final Provider<ISettingsDataSource> settingsDataSourceProvider;

  public LoginViewModel_Factory(Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public LoginViewModel get() {
    // Java evaluates arguments left to right, so the repository is fetched before the settings
    // source, matching the constructor's parameter order.
    return newInstance(repositoryProvider.get(), settingsDataSourceProvider.get());
  }

  public static LoginViewModel_Factory create(
      Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    return new LoginViewModel_Factory(repositoryProvider, settingsDataSourceProvider);
  }

  public static LoginViewModel newInstance(IRepository repository, ISettingsDataSource settingsDataSource) {
    return new LoginViewModel(repository, settingsDataSource);
  }
}
