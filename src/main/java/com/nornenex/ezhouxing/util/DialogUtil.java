/*
 * Static helpers that build and show the app's dialogs and toasts, plus two unit conversions. Text
 * and labels are looked up by name through ResourceUtil, which must be initialised first or the
 * lookups yield 0 ids and marker strings. Most show helpers fill a ButtonDialog, call show() and
 * return it so the caller can dismiss it later. createViewTwoButtonDialog is the exception and
 * returns its dialog without showing it. The convenience overloads all end in
 * showTextTwoButtonDialog, showViewTwoButtonDialog or showProgressDialog, which do the real work.
 */
package com.nornenex.ezhouxing.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenex.ezhouxing.ui.view.ButtonDialog;

public class DialogUtil
{

	/**
	 * Shows the cancelable progress dialog with the string named loading_tip. It can return null,
	 * because showProgressDialog swallows failures.
	 */
	public static Dialog showLoadingDialog(Context context)
	{
		return showProgressDialog(context, ResourceUtil.getString("loading_tip"), true);
	}

	/**
	 * The cancel button only dismisses, and confirm runs positiveListener. Because
	 * setCancelable(false) blocks back press and outside taps, one of the two buttons must be
	 * pressed to close the dialog.
	 */
	public static Dialog showConfirmDialog(Context context, int titleId, int msgId, DialogInterface.OnClickListener positiveListener)
	{
		AlertDialog.Builder builder = (new AlertDialog.Builder(context)).setTitle(titleId).setMessage(msgId).setCancelable(false).setPositiveButton(ResourceUtil.getStringId("dialog_confirm"), positiveListener).setNegativeButton(ResourceUtil.getStringId("dialog_cancel"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int i)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
		return alertdialog;
	}
	
	/**
	 * Configured like showViewTwoButtonDialog, except that the title is not hidden and show() is
	 * never called, so the caller must show the returned dialog.
	 */
	public static Dialog createViewTwoButtonDialog(Context context, View contentView, String okText, String cancelText, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        ButtonDialog builder = new ButtonDialog(context);
        builder.setContent(contentView);
        builder.setPositiveButton(okText, okListener);
        builder.setNegativeButton(cancelText, cancelListener);
        builder.setCancelable(false);
        return builder;
    }

	/**
	 * Resolves msgRes through the context's resources and passes two fixed literal button labels.
	 * The negative button gets no listener.
	 */
	public static Dialog showConfirmCancelDialog(Context context, int msgRes, DialogInterface.OnClickListener confirmTextListener) 
	{
		return showTextTwoButtonDialog(context, context.getResources().getString(msgRes), "\u786e\u5b9a", "\u53d6\u6d88", confirmTextListener);
	}

	/**
	 * Thin wrapper: showTextPositiveDialog still adds its fixed negative label, so two buttons
	 * appear.
	 */
	public static Dialog showCustomPositiveDialog(Context context, int msgRes, String btnText, DialogInterface.OnClickListener confirmTextListener) 
	{
		return showTextPositiveDialog(context, context.getResources().getString(msgRes), btnText, confirmTextListener);
	}

/**
 * The only view-based helper that is cancelable, so back press or an outside tap can close it. It
 * passes a null positive label and leaves that button's text to ButtonDialog.
 */
public static Dialog showViewDialog(Context context, View contentView, DialogInterface.OnClickListener onClickListener) {
	final ButtonDialog builder = new ButtonDialog(context);
	builder.setContent(contentView);
	builder.setPositiveButton(null, onClickListener);
	builder.setCancelable(true);
	builder.setTitleVisible(false);
	builder.show();
	return builder;
}

/**
 * Passes null for both the negative label and its listener; what a null label produces is decided
 * inside ButtonDialog.
 */
public static Dialog showViewPositiveDialog(Context context, View contentView, String positiveText, DialogInterface.OnClickListener positiveListener) {
	return showViewTwoButtonDialog(context, contentView, positiveText, null, positiveListener, null);
}


/**
 * Hides the title and blocks cancelling, so the dialog closes only through its buttons or through
 * the returned reference.
 */
public static Dialog showViewTwoButtonDialog(Context context, View contentView, String okText, String cancelText, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
	final ButtonDialog builder = new ButtonDialog(context);
	builder.setContent(contentView);
	builder.setPositiveButton(okText, okListener);
	builder.setNegativeButton(cancelText, cancelListener);
	builder.setCancelable(false);
	builder.setTitleVisible(false);
	builder.show();
	return builder;
}
	
	/**
	 * Always supplies the fixed literal negative label, so despite the name two buttons are shown.
	 */
	public static Dialog showTextPositiveDialog(Context context, String msg, String positiveText, DialogInterface.OnClickListener positiveListener) {
		return showTextTwoButtonDialog(context, msg, positiveText, "\u53d6\u6d88",
				positiveListener);

	}

	/**
	 * Only the ok button gets a listener. The negative button is given null, so its click handling
	 * is left to ButtonDialog.
	 */
	public static Dialog showTextTwoButtonDialog(Context context, String msg, String okText, String cancelText, DialogInterface.OnClickListener okListener) 
	{
		final ButtonDialog builder = new ButtonDialog(context);
		builder.setMessage(msg);
		builder.setPositiveButton(okText, okListener);
		builder.setNegativeButton(cancelText, null);
		builder.setCancelable(false);
		builder.show();
		return builder;
	}

	/**
	 * One listener object handles both buttons, so it must tell them apart from the arguments it
	 * receives.
	 */
	public static Dialog showResultDialog(Context context, String msg, String okText, String cancelText, DialogInterface.OnClickListener listener) 
	{
		final ButtonDialog builder = new ButtonDialog(context);
		builder.setMessage(msg);
		builder.setPositiveButton(okText, listener);
		builder.setNegativeButton(cancelText, listener);
		builder.setCancelable(false);
		builder.show();
		return builder;
	}


	/**
	 * Any failure is caught, logged, and turned into a null return, so callers must null-check
	 * before dismissing. Failures include a missing layout (id 0) and a missing desc view.
	 */
	public static Dialog showProgressDialog(Context context, String msg, boolean cancelable)
	{
		Dialog dialog = null;
		try {
			View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("alertdialog_progress"), null);
			((TextView) view.findViewById(ResourceUtil.getViewId("desc"))).setText(msg);
			dialog = new Dialog(context);
			// The feature request must come before setContentView, because Android rejects window
			// feature requests once content has been set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A transparent window background leaves only the inflated layout's own drawing
			// visible.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(cancelable);
			dialog.setContentView(view);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Resolves resId through the context before showing a short toast.
	 */
	public static final void showToastRes(Context context, int resId)
	{
		showToastWithDuration(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
	}

	public static final void showToast(Context context, String msg)
	{
		showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * A null context makes this a silent no-op instead of a crash.
	 */
	public static final void showToastWithDuration(final Context context, final String msg, final int duration)
	{
		if (context != null)
			Toast.makeText(context, msg, duration).show();
	}

	/**
	 * 灰色滤镜
	 * 
	 * @param mImageView
	 */
	public static void setGrayscale(ImageView mImageView)
	{
		ColorMatrix cm = new ColorMatrix();
		// A saturation of 0 maps each pixel's RGB to one weighted luminance value, so the image
		// draws in gray.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		mImageView.setColorFilter(f);
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 15sp at
	 * scaledDensity 1.5 gives 22.5 + 0.5 = 23.
	 */
	public static int spToPx(Context context, int spValue)
	{
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Same rounding as spToPx but uses density. For example, 3dp at density 1.5 gives 4.5 + 0.5 =
	 * 5.
	 */
	public static int dpToPx(Context context, int dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Like showConfirmDialog but with only a confirm button. It is not cancelable, so pressing
	 * confirm is the only way out.
	 */
	public static Dialog showSingleButtonDialog(Context context, int titleId, int msgId, DialogInterface.OnClickListener positiveListener)
	{
		AlertDialog.Builder builder = (new AlertDialog.Builder(context)).setTitle(titleId).setMessage(msgId).setCancelable(false).setPositiveButton(ResourceUtil.getStringId("dialog_confirm"), positiveListener);
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
		return alertdialog;
	}


}
