/*
 * Dagger factory that supplies a Context from one ContextModule, fixed when create builds the
 * factory. get() passes that module to the static provideContext, which calls the module's
 * provideContext. Through checkNotNullFromProvides, a null from the module throws
 * NullPointerException instead of being returned.
 */
package com.beldaren.remonlineowner.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Unscoped factory: every get() asks the module for its context.
 */
public final class ContextModule_ProvideContextFactory implements Factory<Context> {
  private final ContextModule module;

  public ContextModule_ProvideContextFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static ContextModule_ProvideContextFactory create(ContextModule module) {
    return new ContextModule_ProvideContextFactory(module);
  }

  public static Context provideContext(ContextModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideContext());
  }
}
