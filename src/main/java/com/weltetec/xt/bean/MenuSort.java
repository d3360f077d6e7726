/*
 * Holds a menu id with its sub-menu ids and an idFrom value; two source constants are defined.
 */
package com.weltetec.xt.bean;

public class MenuSort {

    public int idFrom;
    public int menuId;
    public int[] subMenusId;

    public static final int FROM_MENU_CONST = 0;
    public static final int FROM_FACE_ENUM = 1;
}
