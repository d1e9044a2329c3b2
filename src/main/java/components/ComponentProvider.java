package components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;

/**
 * One factory class serves three registrations, chosen by kind. 0 uses DefaultHeartBeatController
 * and 1 uses FirebaseInstallationsRegistrar. Every other value falls through to
 * DefaultUserAgentPublisher.
 */
public final class ComponentProvider implements ComponentFactory {
    public final int kind;

    public ComponentProvider(int i) {
        this.kind = i;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        int i = this.kind;
        if (i == 0) {
            return DefaultHeartBeatController.b(componentContainer);
        }
        if (i != 1) {
            return DefaultUserAgentPublisher.a(componentContainer);
        }
        return FirebaseInstallationsRegistrar.a(componentContainer);
    }
}
