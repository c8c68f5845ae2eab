// Stand-in for RCT's IServerConfig: only the message settings this project reads.
package com.gitlab.srcmc.rctmod.api.config;

public interface IServerConfig {
    boolean showMessagesAsSpeechBubble();

    boolean showMessagesInChat();
}
