package com.solmebex.weather.timestamp.camera.menu;

/**
 * One row of the level 1 camera menu: id is the option type (1 flash, 2 scene, ... 21 warning
 * dialog), color the row's marker color.
 */
public class CameraOption {
    /**
     * Options are found by id, not list position: the menu lists 16 before 15.
     */
    public int id;
    public int color;
}
