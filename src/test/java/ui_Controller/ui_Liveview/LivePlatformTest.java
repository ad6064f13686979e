/*
 * Drives the live-platform screen of UI_LiveViewController through Robolectric. It checks how
 * picking a platform changes the form, how the counters and the confirm button follow the text,
 * and what is saved into screen.globalState.liveConfig. The helpers look up views on the one
 * activity held in screen, tap through CameraLink.tap, and then drain the main looper so that
 * posted UI work has run before each assertion. The single test depends on its order: the YouTube
 * preset saved by the first confirm is what the second opening shows, and it is what Back must
 * leave untouched.
 */
package ui_Controller.ui_Liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrotor.mini.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import ui_Controller.config.PresetOptions.LivePlatform;

@RunWith(RobolectricTestRunner.class)
public class LivePlatformTest {

    /**
     * Set at the start of the test. view, text and click all read it, so they cannot be called
     * before that.
     */
    private UI_LiveViewController screen;

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        // The cast holds only for ids of TextViews, EditText included.
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        CameraLink.tap(view(id));
        // Without draining the looper, the visibility changes and view removals that the tap posts
        // would not be visible to the next assertion yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosesPlatformAndKeepsDrafts() {
        screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        // setup has already run create, start and resume. Idling here lets the posted start-up
        // work finish before the platform button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.B_ui_Liveview_Platform);
        // Weibo first (the saved platform): description only, up to 130, the default text.
        String weiboText = screen.getString(R.string.weibo_live_default_string);
        assertEquals(View.GONE, view(R.id.LL_ui_Live_Title_Layout).getVisibility());
        assertEquals(weiboText, text(R.id.ET_ui_Live_Description_EditText));
        // The counter reads "(length/limit)". A 20-character default text, for example, would read
        // "(20/130)".
        assertEquals("(" + weiboText.length() + "/130)", text(R.id.TV_ui_Live_Description_EditCounter));

        click(R.id.IB_ui_LivePlatform_Youtube);
        // Choosing YouTube shows the title row that Weibo keeps hidden.
        assertEquals(View.VISIBLE, view(R.id.LL_ui_Live_Title_Layout).getVisibility());
        String title = text(R.id.ET_ui_Live_Title_EditText);
        // The prefix "360 live " is 9 characters and the date is 8 digits, so the first 17
        // characters are compared and anything after them is left free.
        assertEquals("360 live " + new SimpleDateFormat("yyyyMMdd").format(new Date()), title.substring(0, 17));
        ((EditText) view(R.id.ET_ui_Live_Title_EditText)).setText("Roof show");
        // "Roof show" is 9 characters, and the YouTube title limit is 100.
        assertEquals("(9/100)", text(R.id.TV_ui_Live_Title_EditCounter));
        ((EditText) view(R.id.ET_ui_Live_Description_EditText)).setText("");
        // An empty description disables confirm. The description has to be refilled on the next
        // line before the confirm tap can succeed.
        assertFalse(view(R.id.IB_ui_live_edit_menu_topConfirm).isEnabled());
        ((EditText) view(R.id.ET_ui_Live_Description_EditText)).setText("Over the city");
        // "Over the city" is 13 characters. YouTube allows 250 here, where Weibo allows 130.
        assertEquals("(13/250)", text(R.id.TV_ui_Live_Description_EditCounter));
        click(R.id.IB_ui_live_edit_menu_topConfirm);
        // The check is for null rather than GONE because confirm removes the platform layout from
        // the hierarchy.
        assertNull(view(R.id.LL_ui_Liveview_LivePlatformLayout));
        assertEquals(LivePlatform.LIVE_PLATFORM_YOUTUBE, screen.globalState.liveConfig.livePlatform);
        assertEquals("Roof show", screen.globalState.liveConfig.youtubePreset.getTitle());
        // hasCustomTitle is true because the typed title replaced the generated one.
        assertTrue(screen.globalState.liveConfig.youtubePreset.hasCustomTitle());

        // Opened again: the YouTube drafts are back. Back asks first; yes leaves without saving.
        click(R.id.B_ui_Liveview_Platform);
        // The form is refilled from youtubePreset, not from the Weibo defaults.
        assertEquals("Roof show", text(R.id.ET_ui_Live_Title_EditText));
        assertEquals("Over the city", text(R.id.ET_ui_Live_Description_EditText));
        ((EditText) view(R.id.ET_ui_Live_Title_EditText)).setText("Changed");
        click(R.id.IB_ui_live_edit_menu_topBack);
        // The right button of the leave prompt is the yes that discards the edit.
        ShadowDialog.getLatestDialog().findViewById(R.id.B_DialogRightButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view(R.id.LL_ui_Liveview_LivePlatformLayout));
        // The live button can be found again, so the live view layout is back in place.
        assertNotNull(view(R.id.B_ui_Liveview_Live));
        // "Changed" was thrown away, so the saved title is still the confirmed one.
        assertEquals("Roof show", screen.globalState.liveConfig.youtubePreset.getTitle());
    }
}
