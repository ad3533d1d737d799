// Stand-in for androidx.lifecycle.ViewModelProvider: only the members the app calls. View models live in the owning activity's store, one instance per class.
package androidx.lifecycle;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

public final class ViewModelProvider {
    private final Map<Class<?>, Object> store;

    public ViewModelProvider(FragmentActivity owner) {
        this.store = owner.getViewModelStore();
    }

    /** The owner's instance of the class, created with its no-argument constructor. */
    public <T> T get(Class<T> modelClass) {
        synchronized (store) {
            Object model = store.get(modelClass);
            if (model == null) {
                try {
                    // Only a no-argument constructor works here; an activity's real default
                    // factory also builds AndroidViewModel classes, passing the Application.
                    model = modelClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                }
                store.put(modelClass, model);
            }
            return modelClass.cast(model);
        }
    }
}
