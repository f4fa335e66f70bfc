package ly.img.android.pesdk.backend.model.state.manager;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * Holds the edit state: one instance of each state model, shared by all that use this handler.
 */
public class StateHandler {

    private final HashMap<Class<?>, Object> stateModels = new HashMap<>();

    /**
     * @param stateClass
     *         the class of the state model, with a constructor that takes no arguments.
     * @return this handler's instance of that class, made on first use
     */
    @NonNull
    public <T> T getStateModel(@NonNull Class<T> stateClass) {
        Object model = stateModels.get(stateClass);
        // One model per class: later calls return the same instance. The map is not synchronized,
        // so use one thread at a time.
        if (model == null) {
            try {
                // The constructor must take no arguments and be accessible from here. Otherwise
                // the reflective error becomes an IllegalArgumentException.
                model = stateClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Not a state model: " + stateClass, e);
            }
            stateModels.put(stateClass, model);
        }
        return stateClass.cast(model);
    }
}
