package com.nornenex.ezhouxing.fragment;

import com.nornenex.ezhouxing.bean.Action;

public class FragmentFactory {

    public static BaseFragment createFragment(Action action) {
        BaseFragment f = null;
        switch (action.fragIndex) {
            case 1002:
                f = MainFragment.newInstance();
                break;
            case 1000:
                f = HomeFragment.newInstance();
                break;
            case 1005:
                f = DiscoverFragment.newInstance();
                break;
            case 1001:
                f = WebViewFragment.newInstance();
                break;
            case 5:
                f = MyMainFragment.newInstance();
                break;
            case 12:
                f = CertificationFragment.newInstance();
                break;
            case 1:
                f = LoginFragment.newInstance();
                break;
            case 4:
                f = RegisterFragment.newInstance();
                break;
            case 2:
                f = ForgetPasswordFragment.newInstance();
                break;
            case 11:
                f = UserInfoFragment.newInstance();
                break;
            case 7:
                f = CashFragment.newInstance();
                break;
            case 6:
                f = ChargeFragment.newInstance();
                break;
            case 14:
                f = UpdateTelFragment.newInstance();
                break;
            case 15:
                f = UpdateTelNextFragment.newInstance();
                break;
            case 16:
                f = UpdateEmailFragment.newInstance();
                break;
            case 18:
                f = UpdateEmailNextFragment.newInstance();
                break;
            case 19:
                f = AccountVerifyFragment.newInstance();
                break;
            case 22:
                f = IncomeDetailFragment.newInstance();
                break;
            case 23:
                f = BankCardFragment.newInstance();
                break;
            case 25:
                f = BankCardUnBindFragment.newInstance();
                break;
            case 26:
                f = HelpMainFragment.newInstance();
                break;
            case 27:
                f = HelpAboutFragment.newInstance();
                break;
            case 32:
                f = IntroductionFragment.newInstance();
                break;
            case 34:
                f = FinanceInvestFragment.newInstance();
                break;
            case 29:
                f = FinanceDetailFragment.newInstance();
                break;
            case 30:
                f = FinanceMainFragment.newInstance();
                break;
            case 31:
                f = SecurityFragment.newInstance();
                break;
            case 20:
                f = ChangePswFragment.newInstance();
                break;
            case 21:
                f = ChangePswNextFragment.newInstance();
                break;
            case 10:
                f = MyInvestFragment.newInstance();
                break;
            case 9:
                f = MyRewardFragment.newInstance();
                break;
            case 8:
                f = MyMessageFragment.newInstance();
                break;
            case 13:
                f = PersonProfileFragment.newInstance();
                break;
            case 33:
                f = InvestmentRecordFragment.newInstance();
                break;
            case 35:
                f = HelpCenterFragment.newInstance();
                break;
            case 36:
                f = MessageSettingFragment.newInstance();
                break;
            case 41:
                f = DiscoverMarketFragment.newInstance();
                break;
            case 44:
                f = DiscoverHotActivityFragment.newInstance();
                break;
            case 42:
                f = DiscoverNewsListFragment.newInstance();
                break;
            case 43:
                f = DiscoverNewsDetailFragment.newInstance();
                break;
            case 45:
                f = DiscoverSignFragment.newInstance();
                break;
            case 46:
                f = DiscoverInviteFragment.newInstance();
                break;
            case 47:
                f = DiscoverInviteResultFragment.newInstance();
                break;
            case 48:
                f = DiscoverInviteRewardFragment.newInstance();
                break;
            case 49:
                f = MyRechargeListFragment.newInstance();
                break;
            case 50:
                f = MyCashListFragment.newInstance();
                break;
            case 51:
                f = GestureSetupFragment.newInstance();
                break;
            case 52:
                f = GesturePwdSettingFragment.newInstance();
                break;
            case 53:
                f = GestureAuthFragment.newInstance();
                break;
            case 54:
                f = OnlineServiceFragment.newInstance();
                break;
            case 55:
                f = PayChannelSelectFragment.newInstance();
                break;
            case 56:
                f = VipCertificateFragment.newInstance();
                break;
            case 57:
                f = VipManageFragment.newInstance();
                break;
            case 58:
                f = VipRewardQueryFragment.newInstance();
                break;
            case 59:
                f = MyVipRewardListFragment.newInstance();
                break;
            case 60:
                f = CommitPasswordFragment.newInstance();
                break;
        }
        if (f != null) {
            f.setSerializableArgument(action);
        }
        return f;
    }

}
