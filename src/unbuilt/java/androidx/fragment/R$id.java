/*
 * Holds three constant int identifiers, read statically.
 */
package androidx.fragment;

public final class R$id {
  public static final int fragment_container_view_tag = 0x7f0900aa;

  public static final int special_effects_controller_view_tag = 0x7f0902b3;

  public static final int visible_removing_fragment_view_tag = 0x7f090317;

  /**
   * Private constructor blocks instantiation.
   */
  private R$id() {}
}
