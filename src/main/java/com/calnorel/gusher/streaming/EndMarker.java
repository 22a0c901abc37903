/*
 * Sentinel message with empty methods; FlvPacketSource.stop queues it to wake a blocked take, and
 * c() recognises it by identity and never hands it out.
 */
package com.calnorel.gusher.streaming;

class EndMarker implements com.a.c.l {

    final FlvPacketSource owner;

    EndMarker(FlvPacketSource owner) {
        this.owner = owner;
    }

    @Override
    public com.a.c.i c() {
        return null;
    }

    @Override
    public org.jboss.netty.buffer.ChannelBuffer d() {
        return null;
    }

    @Override
    public void b(org.jboss.netty.buffer.ChannelBuffer buffer) {

    }
}
