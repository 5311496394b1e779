package unnamed;

/** Something with a lifecycle that passes its events to the listeners added to it. */
public interface LifecycleHost {
    void addLifecycleListener(LifecycleListener listener);
}
