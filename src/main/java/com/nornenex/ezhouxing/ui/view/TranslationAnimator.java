/*
 * Moves a view vertically by half its height times factor, either at once or through a given
 * ViewPropertyAnimator.
 */
package com.nornenex.ezhouxing.ui.view;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class TranslationAnimator implements ViewTranslator{
	
	@Override
	public void translate(final View view, int position, int factor){
		int halfHeight = view.getHeight() / 2;
		view.setTranslationY(halfHeight * factor);
	}

    @Override
    public void translate(final View view, int position, int factor, ViewPropertyAnimator propertyAnimator){
        // Integer division truncates, so height 101 gives 50. The animated version moves by
        // -50*factor from where the view is, undoing the +50*factor offset that translate sets.
        int halfHeight = view.getHeight() / 2;
        propertyAnimator.translationYBy(-halfHeight * factor);
    }
}
