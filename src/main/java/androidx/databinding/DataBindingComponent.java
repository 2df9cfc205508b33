package androidx.databinding;

/**
 * The binding component interface that data binding generates for the app and its
 * {@code DataBinderMapper}s name.
 */
public interface DataBindingComponent {}
