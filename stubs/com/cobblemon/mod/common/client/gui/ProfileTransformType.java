// Stand-in for Cobblemon's ProfileTransformType: how a profile portrait is transformed.
package com.cobblemon.mod.common.client.gui;

public enum ProfileTransformType { NONE }
