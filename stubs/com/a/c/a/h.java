// Stands in for the Flazr RTMP client's pipeline factory (com.flazr.rtmp.client.ClientPipelineFactory):
// each connection gets a publisher handler for the given options.
package com.a.c.a;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class h implements ChannelPipelineFactory {

    private final g options;

    public h(g options) {
        this.options = options;
    }

    @Override
    public ChannelPipeline getPipeline() {
        return Channels.pipeline(new RtmpPublisher(options));
    }
}
