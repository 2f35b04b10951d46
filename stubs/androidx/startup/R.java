// Stand-in for the R class an Android build generates for androidx.startup, from the library's R.txt
// with this app's id (res/values/widget_voice.xml, pinned in public.xml). This build unpacks only
// the AAR's classes.jar, so no such class exists otherwise.
package androidx.startup;

public final class R {
  public static final class string {
    public static int androidx_startup = 0x7f130206;
  }
}
