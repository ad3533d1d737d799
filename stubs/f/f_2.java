// Stand-in for androidx.lifecycle.ViewModelProvider (obfuscated name f_2): only the members the
// app calls. View models live in the owning activity's store, one instance per class.
package f;

import androidx.fragment.app.b0_2;

import java.util.Map;

public final class f_2 {
    private final Map<Class<?>, Object> store;

    public f_2(b0_2 owner) {
        this.store = owner.getViewModelStore();
    }

    /** get(Class): the owner's instance of the class, created with its no-argument constructor. */
    public <T> T B(Class<T> modelClass) {
        synchronized (store) {
            Object model = store.get(modelClass);
            if (model == null) {
                try {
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
