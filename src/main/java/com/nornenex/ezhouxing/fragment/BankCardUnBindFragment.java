/*
 * Shows the holder name, bank and card number of one bound channel, and unbinds it once the user
 * confirms. onCreateView resolves the account from arg3 of the Action argument, and
 * showAccountInfo fills the texts. The button leads through confirmUnbind to unbindCard, which
 * calls UserAccountManager.unbindChannel and closes the screen on success.
 */
package com.nornenex.ezhouxing.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.UserFinance;
import com.nornenex.ezhouxing.bean.UserInfo;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.util.DialogUtil;

import de.greenrobot.event.EventBus;

public class BankCardUnBindFragment extends BaseFragment {
	public static BankCardUnBindFragment newInstance() {
		return new BankCardUnBindFragment();
	}

	TextView nameText;
	TextView bankNameText;
	TextView cardNumText;
	Button unbindButton;

	/**
	 * Stays null when there is no Action argument or the channel id matches no account.
	 * showAccountInfo then leaves the texts as laid out, and unbindCard refuses with a toast.
	 */
	private UserFinance financeAccount;
	UserInfo userInfo;

	private void showAccountInfo() {
		if (financeAccount != null) {
			// The holder name comes from the user profile, not from the finance entry.
			nameText.setText(userInfo.userRealName);
			bankNameText.setText(financeAccount.getCardBank());
			cardNumText.setText(financeAccount.getCardId());
		}
	}

	private void confirmUnbind() {
		// Nothing is sent until this dialog's positive button is pressed.
		DialogUtil.showTextPositiveDialog(getContext(),
				"您是否要解绑银行卡？", null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unbindCard();
					}
				});
	}

	/**
	 * The request goes through unbindChannel with the account's channel id. Success posts 4003 so
	 * the card screens reload. With no resolved account nothing is sent.
	 */
	private void unbindCard() {
		if (financeAccount == null) {
			DialogUtil.showToastRes(getContext(), R.string.account_select_alert);
			return;
		}
		final Dialog dialog = DialogUtil.showLoadingDialog(getContext());

		UserAccountManager.getInstance(getContext()).unbindChannel(
				financeAccount.getChannelId(), new HttpCallback() {
					@Override
					public void onSuccess(Object resp) {
						DialogUtil.showToast(getContext(), "解绑成功");
						EventBus.getDefault().post(
								new IntHolder(4003));
						dialog.dismiss();

						// The callback may arrive after the user has left, so finish is only
						// called on an activity that is still attached and not already finishing.
						if (getActivity() != null && !getActivity().isFinishing()) {
							getActivity().finish();
						}
					}

					@Override
					public void onFailure(String errorNo, String strMsg) {
						DialogUtil.showToast(getContext(), strMsg);
						dialog.dismiss();
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_bank_card_unbundling,
				container, false);

		userInfo = UserAccountManager.getInstance(getContext())
				.getCurrentUser();
		Action action = (Action) getSerializableArgument();

		nameText = (TextView) view.findViewById(R.id.tvName);
		bankNameText = (TextView) view.findViewById(R.id.tvBankName);
		cardNumText = (TextView) view.findViewById(R.id.tvCardNum);
		unbindButton = (Button) view.findViewById(R.id.btnUnbundling);
		unbindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmUnbind();
			}
		});

		// userInfo is read here directly, so this screen expects a signed-in user. The account
		// lookup happens after the views are bound, and showAccountInfo runs last.
		if (action != null) {
			financeAccount = userInfo.getAccount(action.arg3);
		}

		showAccountInfo();

		return view;
	}

}
