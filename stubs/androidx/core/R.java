// Stand-in for the R class an Android build generates for androidx.core, with the ids ViewCompat
// uses: its window-insets listener's view tag keys and its accessibility action ids
// (res/values/notices.xml, pinned in public.xml). This build unpacks only the AAR's classes.jar,
// so no such class exists otherwise.
package androidx.core;

public final class R {
  public static final class id {
    public static int tag_compat_insets_dispatch = 0x7f0a0300;
    public static int tag_on_apply_window_listener = 0x7f0a0301;
    public static int tag_window_insets_animation_callback = 0x7f0a0302;
    public static int accessibility_custom_action_0 = 0x7f0a0303;
    public static int accessibility_custom_action_1 = 0x7f0a0304;
    public static int accessibility_custom_action_2 = 0x7f0a0305;
    public static int accessibility_custom_action_3 = 0x7f0a0306;
    public static int accessibility_custom_action_4 = 0x7f0a0307;
    public static int accessibility_custom_action_5 = 0x7f0a0308;
    public static int accessibility_custom_action_6 = 0x7f0a0309;
    public static int accessibility_custom_action_7 = 0x7f0a030a;
    public static int accessibility_custom_action_8 = 0x7f0a030b;
    public static int accessibility_custom_action_9 = 0x7f0a030c;
    public static int accessibility_custom_action_10 = 0x7f0a030d;
    public static int accessibility_custom_action_11 = 0x7f0a030e;
    public static int accessibility_custom_action_12 = 0x7f0a030f;
    public static int accessibility_custom_action_13 = 0x7f0a0310;
    public static int accessibility_custom_action_14 = 0x7f0a0311;
    public static int accessibility_custom_action_15 = 0x7f0a0312;
    public static int accessibility_custom_action_16 = 0x7f0a0313;
    public static int accessibility_custom_action_17 = 0x7f0a0314;
    public static int accessibility_custom_action_18 = 0x7f0a0315;
    public static int accessibility_custom_action_19 = 0x7f0a0316;
    public static int accessibility_custom_action_20 = 0x7f0a0317;
    public static int accessibility_custom_action_21 = 0x7f0a0318;
    public static int accessibility_custom_action_22 = 0x7f0a0319;
    public static int accessibility_custom_action_23 = 0x7f0a031a;
    public static int accessibility_custom_action_24 = 0x7f0a031b;
    public static int accessibility_custom_action_25 = 0x7f0a031c;
    public static int accessibility_custom_action_26 = 0x7f0a031d;
    public static int accessibility_custom_action_27 = 0x7f0a031e;
    public static int accessibility_custom_action_28 = 0x7f0a031f;
    public static int accessibility_custom_action_29 = 0x7f0a0320;
    public static int accessibility_custom_action_30 = 0x7f0a0321;
    public static int accessibility_custom_action_31 = 0x7f0a0322;
  }
}
