/*
 * Maps the numeric index carried by an Action to a new instance of the matching screen fragment,
 * then attaches that same Action to it, so every screen is built in one place. Callers create an
 * Action with the index and fill its arg fields. The fragment built here reads that Action back
 * through getSerializableArgument when it builds its view. An index with no case yields null
 * rather than an exception.
 */
package com.nornenex.ezhouxing.fragment;

import com.nornenex.ezhouxing.bean.Action;

public class FragmentFactory {

    /**
     * Each call builds a new fragment through that class's newInstance, and nothing is cached, so
     * opening the same index twice gives two separate objects. A null action throws
     * NullPointerException at the switch, because fragIndex is read before any check.
     */
    public static BaseFragment createFragment(Action action) {
        BaseFragment fragment = null;
        // Cases are matched purely by value, so their order here has no effect. Java rejects
        // duplicate case labels, so each index can appear only once, and a new screen needs an
        // unused value and its own case.
        switch (action.fragIndex) {
            case 1002:
                fragment = MainFragment.newInstance();
                break;
            case 1000:
                fragment = HomeFragment.newInstance();
                break;
            case 1005:
                fragment = DiscoverFragment.newInstance();
                break;
            case 1001:
                // WebViewFragment.newInstance also stores the new object in the static
                // WebViewFragment.instance, so building this case replaces whatever instance was
                // held before.
                fragment = WebViewFragment.newInstance();
                break;
            case 5:
                fragment = MyMainFragment.newInstance();
                break;
            case 12:
                fragment = CertificationFragment.newInstance();
                break;
            case 1:
                fragment = LoginFragment.newInstance();
                break;
            case 4:
                fragment = RegisterFragment.newInstance();
                break;
            case 2:
                fragment = ForgetPasswordFragment.newInstance();
                break;
            case 11:
                fragment = UserInfoFragment.newInstance();
                break;
            case 7:
                fragment = CashFragment.newInstance();
                break;
            case 6:
                fragment = ChargeFragment.newInstance();
                break;
            case 14:
                fragment = UpdateTelFragment.newInstance();
                break;
            case 15:
                fragment = UpdateTelNextFragment.newInstance();
                break;
            case 16:
                fragment = UpdateEmailFragment.newInstance();
                break;
            case 18:
                fragment = UpdateEmailNextFragment.newInstance();
                break;
            case 19:
                fragment = AccountVerifyFragment.newInstance();
                break;
            case 22:
                fragment = IncomeDetailFragment.newInstance();
                break;
            case 23:
                fragment = BankCardFragment.newInstance();
                break;
            case 25:
                fragment = BankCardUnBindFragment.newInstance();
                break;
            case 26:
                fragment = HelpMainFragment.newInstance();
                break;
            case 27:
                fragment = HelpAboutFragment.newInstance();
                break;
            case 32:
                fragment = IntroductionFragment.newInstance();
                break;
            case 34:
                fragment = FinanceInvestFragment.newInstance();
                break;
            case 29:
                fragment = FinanceDetailFragment.newInstance();
                break;
            case 30:
                fragment = FinanceMainFragment.newInstance();
                break;
            case 31:
                fragment = SecurityFragment.newInstance();
                break;
            case 20:
                fragment = ChangePswFragment.newInstance();
                break;
            case 21:
                fragment = ChangePswNextFragment.newInstance();
                break;
            case 10:
                fragment = MyInvestFragment.newInstance();
                break;
            case 9:
                fragment = MyRewardFragment.newInstance();
                break;
            case 8:
                fragment = MyMessageFragment.newInstance();
                break;
            case 13:
                fragment = PersonProfileFragment.newInstance();
                break;
            case 33:
                fragment = InvestmentRecordFragment.newInstance();
                break;
            case 35:
                fragment = HelpCenterFragment.newInstance();
                break;
            case 36:
                fragment = MessageSettingFragment.newInstance();
                break;
            case 41:
                fragment = DiscoverMarketFragment.newInstance();
                break;
            case 44:
                fragment = DiscoverHotActivityFragment.newInstance();
                break;
            case 42:
                fragment = DiscoverNewsListFragment.newInstance();
                break;
            case 43:
                fragment = DiscoverNewsDetailFragment.newInstance();
                break;
            case 45:
                fragment = DiscoverSignFragment.newInstance();
                break;
            case 46:
                fragment = DiscoverInviteFragment.newInstance();
                break;
            case 47:
                fragment = DiscoverInviteResultFragment.newInstance();
                break;
            case 48:
                fragment = DiscoverInviteRewardFragment.newInstance();
                break;
            case 49:
                fragment = MyRechargeListFragment.newInstance();
                break;
            case 50:
                fragment = MyCashListFragment.newInstance();
                break;
            case 51:
                fragment = GestureSetupFragment.newInstance();
                break;
            case 52:
                fragment = GesturePwdSettingFragment.newInstance();
                break;
            case 53:
                fragment = GestureAuthFragment.newInstance();
                break;
            case 54:
                fragment = OnlineServiceFragment.newInstance();
                break;
            case 55:
                fragment = PayChannelSelectFragment.newInstance();
                break;
            case 56:
                fragment = VipCertificateFragment.newInstance();
                break;
            case 57:
                fragment = VipManageFragment.newInstance();
                break;
            case 58:
                fragment = VipRewardQueryFragment.newInstance();
                break;
            // Index 59 is the value VipRewardQueryFragment passes when it opens its result list,
            // so renumbering it here means changing that caller too.
            case 59:
                fragment = MyVipRewardListFragment.newInstance();
                break;
            case 60:
                fragment = CommitPasswordFragment.newInstance();
                break;
        }
        // When no case matched, fragment is still null and no argument is attached; calling
        // setSerializableArgument on null would throw.
        if (fragment != null) {
            fragment.setSerializableArgument(action);
        }
        // Callers get null for an unmatched index and must check for it before showing the result.
        return fragment;
    }

}
