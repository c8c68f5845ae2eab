// Stand-in for the RCT API's Events: the event types this project listens to.
package com.gitlab.srcmc.rctapi.api.events;

import com.gitlab.srcmc.rctapi.api.battle.BattleState;

public final class Events<T> {
    public static final Events<BattleState> BATTLE_STARTED = new Events<>();
    public static final Events<BattleState> BATTLE_ENDED = new Events<>();

    private Events() {}
}
