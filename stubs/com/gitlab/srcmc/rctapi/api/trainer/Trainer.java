// Stand-in for the RCT API's Trainer: a battle participant.
package com.gitlab.srcmc.rctapi.api.trainer;

public interface Trainer {}
