/*
 * Shows the user instructions layout with its title and a top back button. That button and the
 * system back key both go through onBackPressed, which starts the settings menu anew and finishes
 * this page, so leaving never returns to an earlier stack entry.
 */
package ui_Controller.ui_Setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenrotor.mini.R;

/**
 * The user instructions page, opened from the settings menu, which closes behind it. Back opens the
 * settings menu again.
 */
public class UI_SettingUserInstructions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_setting_user_instructions);

        TextView title = findViewById(R.id.TV_ui_setting_instructions_title);
        title.setText(getString(R.string.user_instructions));
        ImageButton backButton = findViewById(R.id.IB_ui_setting_instructions_topBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reuses onBackPressed, so both ways out behave the same.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, UI_SettingMenuController.class));
        finish();
    }
}
