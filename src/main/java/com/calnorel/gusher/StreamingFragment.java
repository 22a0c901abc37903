/*
 * Every system call goes through getActivity(), so onCreate, onStart and onStop need the fragment
 * to be attached to an activity. The connection hands the bound service to setService, which keeps
 * at most one streamer listener registration for this fragment and then calls the
 * onServiceAttached hook. The hook and the broadcast callbacks are empty here, for subclasses to
 * override.
 */
package com.calnorel.gusher;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

/**
 * Fragment form of StreamingActivity. Starts the service so it survives unbinding, binds
 * between onStart and onStop, and observes broadcasts only while bound.
 */
public class StreamingFragment extends Fragment implements BroadcastListener {
    private StreamingService service;
    /**
     * Kept for the fragment's lifetime, because unbindService must receive the same object that
     * bindService got.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast throws ClassCastException for any binder that is not
            // StreamingService.ServiceBinder.
            StreamingService.ServiceBinder binder = (StreamingService.ServiceBinder) service;
            setService(binder.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Delivered when the bound service goes away unexpectedly; setService(null) then drops
            // both the listener and the reference.
            setService(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The explicit start keeps the service running after this fragment unbinds.
        startStreamingService();
    }

    private void startStreamingService() {
        Intent intent = new Intent(getActivity(), StreamingService.class);
        getActivity().startService(intent);
    }

    private void setService(StreamingService service) {
        // A repeat connect with the same instance returns early, avoiding a duplicate observer.
        if (service == this.service) return;

        if (this.service != null) {
            // The old service stops notifying before the reference changes.
            this.service.getStreamer().removeListener(this);
        }

        this.service = service;

        if (this.service != null) {
            this.service.getStreamer().addListener(this);
            // Runs only for a non-null service, and only after the listener is registered.
            onServiceAttached(this.service);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The binding belongs to the host activity's context, not to the fragment, and lasts until
        // onStop unbinds it.
        getActivity().bindService(new Intent(getActivity(), StreamingService.class), serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unbindService needs a connection that is currently bound; onStart bound it in this same
        // start and stop cycle.
        getActivity().unbindService(serviceConnection);
        // onServiceDisconnected is not delivered on unbind, so the observer is removed here.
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
     * Null until connected and after onStop.
     */
    protected StreamingService getService() {
        return service;
    }
}
