// Stand-in for the RCT API's RCTApi: the handle that owns the event context.
package com.gitlab.srcmc.rctapi.api;

import com.gitlab.srcmc.rctapi.api.events.EventContext;

public class RCTApi {
    private final EventContext eventContext = new EventContext();

    public EventContext getEventContext() { return eventContext; }
}
