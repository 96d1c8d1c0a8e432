/*
 * Supplies Repository, which combines local storage, the remote API, settings, the context and
 * filter storage. get() resolves the five providers in constructor order and hands the values to
 * newInstance. create() only stores the providers, so no dependency is built until the first
 * get().
 */
package com.beldaren.remonlineowner.model.repositories;

import android.content.Context;

import com.beldaren.remonlineowner.model.sources.local.ILocalDataSource;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;
import com.beldaren.remonlineowner.model.sources.remote.IRemoteDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for Repository
 *
 * */
public final class Repository_Factory implements Factory<Repository> {
  private final Provider<ILocalDataSource> localDataSourceProvider;
  /**
   * Resolving this can build the whole network chain on first use: RemoteDataSource needs
   * RemOnlineService, which needs RemAuthenticator, which needs RemTokenService.
   */
  private final Provider<IRemoteDataSource> remoteDataSourceProvider;
  private final Provider<ISettingsDataSource> settingsDataSourceProvider;
  private final Provider<Context> contextProvider;
  /**
   * Typed as the interface, so whichever binding serves IFilterRepository is used, not necessarily
   * FilterRepository.
   */
  private final Provider<IFilterRepository> filterRepositoryProvider;

  public Repository_Factory(Provider<ILocalDataSource> localDataSourceProvider,
      Provider<IRemoteDataSource> remoteDataSourceProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider,
      Provider<Context> contextProvider,
      Provider<IFilterRepository> filterRepositoryProvider) {
    this.localDataSourceProvider = localDataSourceProvider;
    this.remoteDataSourceProvider = remoteDataSourceProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
    this.contextProvider = contextProvider;
    this.filterRepositoryProvider = filterRepositoryProvider;
  }

  @Override
  public Repository get() {
    // Arguments are evaluated left to right, so the local source, and with it the database, is
    // requested before the network chain.
    return newInstance(localDataSourceProvider.get(), remoteDataSourceProvider.get(), settingsDataSourceProvider.get(), contextProvider.get(), filterRepositoryProvider.get());
  }

  public static Repository_Factory create(
      Provider<ILocalDataSource> localDataSourceProvider,
      Provider<IRemoteDataSource> remoteDataSourceProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider,
      Provider<Context> contextProvider,
      Provider<IFilterRepository> filterRepositoryProvider) {
    return new Repository_Factory(localDataSourceProvider, remoteDataSourceProvider, settingsDataSourceProvider, contextProvider, filterRepositoryProvider);
  }

  public static Repository newInstance(ILocalDataSource localDataSource, IRemoteDataSource remoteDataSource, ISettingsDataSource settingsDataSource, Context context, IFilterRepository filterRepository) {
    return new Repository(localDataSource, remoteDataSource, settingsDataSource, context, filterRepository);
  }
}
