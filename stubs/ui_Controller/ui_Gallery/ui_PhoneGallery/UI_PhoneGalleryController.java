// TEMPORARY placeholder until the real screen is merged (the lead drops this file then).
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import android.os.Message;

import GeneralFunction.Logger;
import GeneralFunction.base.BaseActivity;

public class UI_PhoneGalleryController extends BaseActivity {

    @Override
    public void handleMessage(Message msg) {
        Logger.log("UI_PhoneGalleryController", "placeholder message " + msg.what, 3);
    }

    @Override
    public void handleAidMessage(Message msg) {
        Logger.log("UI_PhoneGalleryController", "placeholder aid message " + msg.what, 3);
    }
}
