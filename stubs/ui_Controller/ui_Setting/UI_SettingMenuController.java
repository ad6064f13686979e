// TEMPORARY placeholder until the real screen is merged (the lead drops this file then).
package ui_Controller.ui_Setting;

import android.os.Message;

import GeneralFunction.Logger;
import GeneralFunction.base.BaseActivity;

public class UI_SettingMenuController extends BaseActivity {

    @Override
    public void handleMessage(Message msg) {
        Logger.log("UI_SettingMenuController", "placeholder message " + msg.what, 3);
    }

    @Override
    public void handleAidMessage(Message msg) {
        Logger.log("UI_SettingMenuController", "placeholder aid message " + msg.what, 3);
    }
}
