// Stand-in for React Native's ReactActivity (React Native cannot run on a JVM), written from this
// project's call sites. Java, so that Kotlin reads getMainComponentName() as `mainComponentName`.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;

/** An activity whose lifecycle goes to its delegate, and through it to the app's ReactHost. */
public class ReactActivity extends Activity {
  private @Nullable ReactActivityDelegate delegate;

  /** The JS component this activity shows; none by default. */
  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (delegate != null) delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (delegate != null) delegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (delegate != null) delegate.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (delegate != null) delegate.onActivityResult(requestCode, resultCode, data);
  }

  /** With no JS to handle back, back goes straight to the default. */
  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** The platform's own back: finishes the activity (or moves a root task back). */
  @SuppressWarnings("deprecation")
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
