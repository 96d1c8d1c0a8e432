/*
 * Supplies BaseViewModel from the repository and settings. Unlike the other view model factories
 * here, it asks for the concrete Repository rather than IRepository; that is a separate binding
 * key, so it may get a different instance from theirs.
 */
package com.beldaren.remonlineowner.ui;

import com.beldaren.remonlineowner.model.repositories.Repository;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for BaseViewModel
 *
 * */
public final class BaseViewModel_Factory implements Factory<BaseViewModel> {
  private final Provider<Repository> repositoryProvider;
  private final Provider<ISettingsDataSource> settingsDataSourceProvider;

  public BaseViewModel_Factory(Provider<Repository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public BaseViewModel get() {
    // Returns a new view model on each call. ViewModelProvider calls the factory only when its
    // store has no instance, so a configuration change reuses the stored one.
    return newInstance(repositoryProvider.get(), settingsDataSourceProvider.get());
  }

  public static BaseViewModel_Factory create(
      Provider<Repository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    return new BaseViewModel_Factory(repositoryProvider, settingsDataSourceProvider);
  }

  public static BaseViewModel newInstance(Repository repository, ISettingsDataSource settingsDataSource) {
    return new BaseViewModel(repository, settingsDataSource);
  }
}
