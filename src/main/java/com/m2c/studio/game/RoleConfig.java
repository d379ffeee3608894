/*
 * Read-only description of one voice role: a name, a pitch, a rate and eleven float lists, exposed
 * through getters only. With private fields and no setters or constructor, values can only arrive
 * by reflection, as Gson's fromJson does through JsonParser. A key missing from the JSON leaves
 * its list null and leaves pitch or rate at 0.
 */
package com.m2c.studio.game;

import java.util.List;

public class RoleConfig {
    private String name;
    private float pitch;
    private float rate;
    private List<Float> distortion1;
    private List<Float> distortion2;
    private List<Float> distortion3;
    private List<Float> distortion4;
    private List<Float> distortion5;
    private List<Float> distortion6;
    private List<Float> distortion7;
    private List<Float> distortion8;
    private List<Float> distortion9;
    private List<Float> distortion10;
    private List<Float> distortion11;

    public String getName() {
        return name;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRate() {
        return rate;
    }

    /**
     * Each getter returns the stored list itself, not a copy, so a change made by one caller is
     * seen by every later caller.
     */
    public List<Float> getDistortion1() {
        return distortion1;
    }

    public List<Float> getDistortion2() {
        return distortion2;
    }

    public List<Float> getDistortion3() {
        return distortion3;
    }

    public List<Float> getDistortion4() {
        return distortion4;
    }

    public List<Float> getDistortion5() {
        return distortion5;
    }

    public List<Float> getDistortion6() {
        return distortion6;
    }

    public List<Float> getDistortion7() {
        return distortion7;
    }

    public List<Float> getDistortion8() {
        return distortion8;
    }

    public List<Float> getDistortion9() {
        return distortion9;
    }

    public List<Float> getDistortion10() {
        return distortion10;
    }

    public List<Float> getDistortion11() {
        return distortion11;
    }
}
