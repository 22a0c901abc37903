package com.calnorel.gusher.streaming;

class ChannelCloseListener implements org.jboss.netty.channel.ChannelFutureListener {

    final FlazrOutput output;

    ChannelCloseListener(final FlazrOutput output) {
        this.output = output;
    }

    /**
     * Invoked when the channel is closed.
     * Cleans up resources on a separate thread.
     */
    @Override
    public void operationComplete(org.jboss.netty.channel.ChannelFuture future) {
        // A new thread starts for each close event, so this callback returns without waiting for
        // cleanup.
        new Thread(new CleanupTask(this)).start();
    }

}
