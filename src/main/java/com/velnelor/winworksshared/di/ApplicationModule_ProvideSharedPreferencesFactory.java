/*
 * Supplies the SharedPreferences built by the application module, fetching a fresh Context from
 * the context provider on each get() and passing both to a static helper that rejects a null
 * result.
 */
package com.velnelor.winworksshared.di;

import javax.inject.Provider;

import android.content.Context;
import android.content.SharedPreferences;

public final class ApplicationModule_ProvideSharedPreferencesFactory implements Provider<SharedPreferences> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideSharedPreferencesFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // Each call asks the module again, so this factory keeps no instance of its own between calls.
    return provideSharedPreferences(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideSharedPreferencesFactory create(ApplicationModule module,
      Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideSharedPreferencesFactory(module, contextProvider);
  }

  public static SharedPreferences provideSharedPreferences(ApplicationModule instance,
      Context context) {
    SharedPreferences sharedPreferences = instance.provideSharedPreferences(context);
    // A null from the module fails here with NullPointerException rather than reaching whoever
    // injects SharedPreferences.
    if (sharedPreferences == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return sharedPreferences;
  }
}
