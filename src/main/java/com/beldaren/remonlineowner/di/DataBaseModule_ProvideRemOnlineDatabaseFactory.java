/*
 * Supplies a RemOnlineDataBase by passing the context from contextProvider to
 * DataBaseModule.provideRemOnlineDatabase.
 */
package com.beldaren.remonlineowner.di;

import android.content.Context;

import com.beldaren.remonlineowner.model.sources.local.RemOnlineDataBase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataBaseModule_ProvideRemOnlineDatabaseFactory implements Factory<RemOnlineDataBase> {
  private final DataBaseModule module;

  private final Provider<Context> contextProvider;

  public DataBaseModule_ProvideRemOnlineDatabaseFactory(DataBaseModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RemOnlineDataBase get() {
    // The context is fetched and the module called again on each get(). The component wraps this
    // factory in DoubleCheck, so that happens once.
    return provideRemOnlineDatabase(module, contextProvider.get());
  }

  public static DataBaseModule_ProvideRemOnlineDatabaseFactory create(DataBaseModule module,
      Provider<Context> contextProvider) {
    return new DataBaseModule_ProvideRemOnlineDatabaseFactory(module, contextProvider);
  }

  /**
   * If the module returns null, a NullPointerException is thrown here, so callers never receive a
   * null database.
   */
  public static RemOnlineDataBase provideRemOnlineDatabase(DataBaseModule instance,
      Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideRemOnlineDatabase(context));
  }
}
