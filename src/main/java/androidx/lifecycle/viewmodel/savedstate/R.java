package androidx.lifecycle.viewmodel.savedstate;

public final class R {
  private R() {}

  public static final class id {
    public static int view_tree_saved_state_registry_owner;
    public static int view_tree_view_model_store_owner;

    static {
      view_tree_saved_state_registry_owner = 0x7f0800c7;
      view_tree_view_model_store_owner = 0x7f0800c8;
    }

    private id() {}
  }
}
