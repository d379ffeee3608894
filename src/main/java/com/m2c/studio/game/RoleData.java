/*
 * Parallel tables indexed by the role number carried as the record_num extra: index 1 is "Monster"
 * with its image and detail, so all three arrays must keep the same length and order.
 */
package com.m2c.studio.game;

import com.voice.changer.effects.R;

public class RoleData {
    public static final String[] NAMES = {"Robot", "Monster", "Chipmunk", "Alien"};
    public static final int[] IMAGES = {R.drawable.role_robot, R.drawable.role_monster,
            R.drawable.role_chipmunk, R.drawable.role_alien};
    public static final String[] DETAILS = {"Metallic and flat", "Deep, slow and dark",
            "High and fast", "Wobbling from far away"};
}
