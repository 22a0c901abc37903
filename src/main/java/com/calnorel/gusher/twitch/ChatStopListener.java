/*
 * Passes itself back on each stop, so TwitchService can compare identity and tell the current
 * session from an older one.
 */
package com.calnorel.gusher.twitch;

/**
 * Tells TwitchService which chat session ended; one listener per session.
 */
class ChatStopListener implements TwitchChat.OnStopListener {

    final TwitchService service;

    ChatStopListener(TwitchService service) {
        this.service = service;
    }

    @Override
    public void onChatStop() {
        service.onChatStopped(this);
    }
}
