package androidx.databinding;

/**
 * The binding component interface that data binding generates for the app and its
 * {@code DataBinderMapper}s name (the SDK's {@code BindingComponent}).
 */
public interface DataBindingComponent {}
