// Stand-in for React Native's ReactActivityDelegate (React Native cannot run on a JVM), written
// from this project's call sites.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;

/** Starts the app's ReactHost for an activity and passes the activity's lifecycle on to it. */
public class ReactActivityDelegate {
  private final Activity activity;
  private final @Nullable String mainComponentName;

  public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  /** Initial properties for the JS root; none by default. */
  protected @Nullable Bundle getLaunchOptions() {
    return null;
  }

  public @Nullable String getMainComponentName() {
    return mainComponentName;
  }

  protected @Nullable ReactHost getReactHost() {
    Application app = activity.getApplication();
    return app instanceof ReactApplication ? ((ReactApplication) app).getReactHost() : null;
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    ReactHost host = getReactHost();
    if (host == null) return;
    host.start();
    host.startSurface(activity, mainComponentName, getLaunchOptions());
  }

  public void onResume() {
    ReactHost host = getReactHost();
    if (host != null) host.onHostResume(activity);
  }

  public void onPause() {
    ReactHost host = getReactHost();
    if (host != null) host.onHostPause(activity);
  }

  public void onDestroy() {
    ReactHost host = getReactHost();
    if (host != null) host.onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    ReactHost host = getReactHost();
    if (host != null) host.onActivityResult(activity, requestCode, resultCode, data);
  }
}
