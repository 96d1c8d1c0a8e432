/*
 * Supplies FilterRepository to the graph. Each get() takes one IFilterDataSource from its provider
 * and passes it to the constructor through newInstance. No instance is kept, so two get() calls
 * give two repositories.
 */
package com.beldaren.remonlineowner.model.repositories;

import com.beldaren.remonlineowner.model.sources.local.IFilterDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterRepository
 *
 * */
public final class FilterRepository_Factory implements Factory<FilterRepository> {
  private final Provider<IFilterDataSource> filterDataSourceProvider;

  public FilterRepository_Factory(Provider<IFilterDataSource> filterDataSourceProvider) {
    this.filterDataSourceProvider = filterDataSourceProvider;
  }

  @Override
  public FilterRepository get() {
    return newInstance(filterDataSourceProvider.get());
  }

  public static FilterRepository_Factory create(
      Provider<IFilterDataSource> filterDataSourceProvider) {
    return new FilterRepository_Factory(filterDataSourceProvider);
  }

  public static FilterRepository newInstance(IFilterDataSource filterDataSource) {
    return new FilterRepository(filterDataSource);
  }
}
