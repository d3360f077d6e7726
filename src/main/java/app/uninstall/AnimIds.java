/*
 * Exposes the rotation animation resource id under a shorter name.
 */
package app.uninstall;

/**
 * @see R.anim
 */
public final class AnimIds {

    public static final int rotate = R.anim.uninstall_rotate_anim;
}
