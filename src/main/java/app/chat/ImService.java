/*
 * Android service that creates the IM client when the system creates the service and keeps itself
 * in a static field; binding is not supported because onBind returns null.
 */
package app.chat;

import am.im.ImCommandFactory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class ImService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        ImCommandFactory.getClient();
        
        instance = this;
    }
    
    private static ImService getInstance() {
        return instance; 
    }
    private static ImService instance;
    
    
    
}
