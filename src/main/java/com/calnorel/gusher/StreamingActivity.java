/*
 * onCreate starts the service, onStart binds it and onStop unbinds it. The connection callback
 * casts the binder to StreamingService.ServiceBinder and passes the service to setService.
 * setService moves this activity's listener registration on the service's streamer, then calls
 * onServiceAttached. Subclasses override onServiceAttached and the two broadcast callbacks, which
 * do nothing here, and reach the service through getService.
 */
package com.calnorel.gusher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

/**
 * Base for screens needing the streaming service. The service is started so it outlives this
 * activity. This activity is bound between onStart and onStop and observes broadcasts only while
 * bound.
 */
public class StreamingActivity extends Activity implements BroadcastListener {
    private StreamingService service;
    /**
     * One object for the activity's lifetime, so bindService and unbindService always receive the
     * same connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for a binder that is StreamingService.ServiceBinder, as it is
            // when the service runs in this process.
            StreamingService service = ((StreamingService.ServiceBinder) binder).getService();
            setService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setService(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started, not just bound, so unbinding in onStop does not destroy the service.
        startStreamingService();
    }

    private void startStreamingService() {
        Intent intent = new Intent(this, StreamingService.class);
        startService(intent);
    }

    /**
     * Runs on connect, on disconnect and from onStop; a null argument only detaches.
     */
    private void setService(StreamingService service) {
        // Same instance: skip, so the observer is never added twice.
        if (service == this.service) return;

        // Detach from the old service before switching.
        if (this.service != null) {
            this.service.getStreamer().removeListener(this);
        }

        this.service = service;

        if (this.service != null) {
            this.service.getStreamer().addListener(this);
            // The hook runs after the listener is added, so broadcasts already reach this activity
            // when an override starts.
            onServiceAttached(this.service);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; BIND_DEBUG_UNBIND adds
        // debugging help for mismatched unbind calls.
        bindService(new Intent(this, StreamingService.class), serviceConnection, BIND_AUTO_CREATE | BIND_DEBUG_UNBIND);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
        // Unbinding does not call onServiceDisconnected, so this clears the reference and removes
        // the observer.
        if (service != null) {
            setService(null);
        }
    }

    protected void onServiceAttached(StreamingService service) {

    }

    @Override
    public void onStateChanged(StreamState state) {

    }

    @Override
    public void onStatsUpdated(StreamStats stats) {

    }

    /**
     * Null while unbound.
     */
    protected StreamingService getService() {
        return service;
    }
}
