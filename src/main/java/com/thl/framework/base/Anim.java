/*
 * Enter and exit animation pairs; BaseActivity plays enterAnim on creation and exitAnim in finish,
 * and pushes fragments with both.
 */
package com.thl.framework.base;

import com.thl.zipframe.R;

public class Anim {

    public enum AnimType {
        ANIM_BOTTOM(R.anim.thl_slide_in_bottom, R.anim.thl_slide_out_bottom);

        public final int enterAnim;
        public final int exitAnim;

        AnimType(int enterAnim, int exitAnim) {
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
        }
    }
}
