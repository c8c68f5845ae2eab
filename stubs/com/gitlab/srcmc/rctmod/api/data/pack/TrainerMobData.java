// Stand-in for RCT's TrainerMobData: a trainer's dialogue lines by context.
package com.gitlab.srcmc.rctmod.api.data.pack;

import com.gitlab.srcmc.rctapi.api.util.Text;
import java.util.Map;

public record TrainerMobData(Map<String, Text[]> dialog) {
    public Map<String, Text[]> getDialog() { return dialog; }
}
