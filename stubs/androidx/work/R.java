// Stand-in for the R class an Android build generates for WorkManager (androidx.work), from the
// library's R.txt with this app's id (res/values/widget_voice.xml, pinned in public.xml). This build
// unpacks only the AAR's classes.jar, so no such class exists otherwise.
package androidx.work;

public final class R {
  public static final class bool {
    public static int workmanager_test_configuration = 0x7f040000;
  }
}
