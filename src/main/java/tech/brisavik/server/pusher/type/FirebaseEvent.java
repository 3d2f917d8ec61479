/*
 * Spring application event that carries a Firebase app together with the system and app it belongs
 * to.
 */
package tech.brisavik.server.pusher.type;

import com.google.firebase.FirebaseApp;

import org.springframework.context.ApplicationEvent;

public class FirebaseEvent extends ApplicationEvent {

    private final FirebaseApp firebaseApp;
    private final SystemAndApp systemAndApp;


    public FirebaseEvent(FirebaseApp firebaseApp, SystemAndApp systemAndApp) {
        // The Firebase app also serves as the event source returned by getSource.
        super(firebaseApp);
        this.firebaseApp = firebaseApp;
        this.systemAndApp = systemAndApp;
    }

    public FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    public SystemAndApp getSystemAndApp() {
        return systemAndApp;
    }
}
