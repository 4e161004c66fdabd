/*
 * Declares two translate forms; the second lets the caller supply the animator, so its timing
 * stays with the caller.
 */
package com.nornenex.ezhouxing.ui.view;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Moves a page's view by a factor of its size, at once or through an animator.
 */
public interface ViewTranslator {

    void translate(View view, int position, int factor);

    void translate(View view, int position, int factor, ViewPropertyAnimator propertyAnimator);
}
