package com.dorbelia.data;

/** The two dataset classes: confirmed KillAura and legit fighting. */
public enum Label {
    KILLAURA,
    LEGIT
}
