package com.calnorel.gusher.streaming;

class ChannelCloseListener implements org.jboss.netty.channel.m {

    final FlazrOutput output;

    ChannelCloseListener(final FlazrOutput output) {
        this.output = output;
    }

    /**
     * Invoked when the channel is closed.
     * Cleans up resources on a separate thread.
     */
    @Override
    public void a(org.jboss.netty.channel.l channel) {
        // A new thread starts for each close event, so this callback returns without waiting for
        // cleanup.
        new Thread(new CleanupTask(this)).start();
    }

}
