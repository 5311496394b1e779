package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** An Activity that passes its lifecycle events to its LifecycleListeners, in the order they were added. */
public abstract class HostActivity extends Activity implements LifecycleHost {
    private final List<LifecycleListener> listeners = new ArrayList<>();

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (LifecycleListener listener : listeners) listener.onCreate(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        for (LifecycleListener listener : listeners) listener.onStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (LifecycleListener listener : listeners) listener.onResume(this);
    }

    @Override
    public void onPause() {
        for (LifecycleListener listener : listeners) listener.onPause(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        for (LifecycleListener listener : listeners) listener.onStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        for (LifecycleListener listener : listeners) listener.onDestroy(this);
        super.onDestroy();
    }
}
