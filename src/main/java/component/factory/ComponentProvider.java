package component.factory;

import com.google.firebase.components.ComponentDiscovery;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.inject.Provider;

/**
 * kind 0 needs a String target. Every other kind needs a ComponentRegistrar. The cast fails only
 * on get().
 */
public final class ComponentProvider implements Provider {
    public final int kind;
    public final Object target;

    public ComponentProvider(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return ComponentDiscovery.a((String) this.target);
            default:
                return ComponentRuntime.Builder.a((ComponentRegistrar) this.target);
        }
    }
}
