/*
 * Supplies FilterDataSource built from the injected Context, which ContextModule sets to the
 * application.
 */
package com.beldaren.remonlineowner.model.sources.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for FilterDataSource
 *
 * */
public final class FilterDataSource_Factory implements Factory<FilterDataSource> {
  private final Provider<Context> contextProvider;

  public FilterDataSource_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FilterDataSource get() {
    // Returns a new source on each call; nothing here caches it.
    return newInstance(contextProvider.get());
  }

  public static FilterDataSource_Factory create(
      Provider<Context> contextProvider) {
    return new FilterDataSource_Factory(contextProvider);
  }

  public static FilterDataSource newInstance(Context context) {
    return new FilterDataSource(context);
  }
}
