// Stand-in for Mega Showdown's GimmickTurnCheck: only the class, which a mixin of this mod targets.
package com.github.yajatkaul.mega_showdown.gimmick;

public final class GimmickTurnCheck {
}
