package component.factory;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.crashlytics.CrashlyticsRegistrar;

/**
 * Factory whose branch is picked by kind. For any kind other than 0 or 1, target must be a
 * CrashlyticsRegistrar.
 */
public final class ComponentCreator implements ComponentFactory {
    public final int kind;
    public final Object target;

    public ComponentCreator(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        switch (this.kind) {
            case 0:
                return Component.a(this.target, componentContainer);
            case 1:
                return Component.b(this.target, componentContainer);
            // Reached by every kind besides 0 and 1; a wrong target type fails at create().
            default:
                return CrashlyticsRegistrar.a((CrashlyticsRegistrar) this.target, componentContainer);
        }
    }
}
