/*
 * Shows custom toasts: plain text, text with a warning icon, text in a separate long layout, or
 * text with a thumbnail. Each constructor inflates its own view, fills and positions it, and shows
 * it as Toast.LENGTH_SHORT. When the requested duration is below the isShortDuration limit, it
 * also posts the shared runnable to call dismiss after that many milliseconds. dismiss cancels
 * whichever toast exists and recycles the thumbnail. Text size comes from measureTextSize, which
 * picks a per-screen-size value through DimensionBuilder.
 */
package GeneralFunction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import GeneralFunction.settings.CameraSettings;

import com.fenrotor.mini.R;

/**
 * 自定义Toast
 */
public class ToastHelper {
	/**
	 * Always 0 in every constructor, so isShortDuration uses the 2500 ms limit.
	 */
	private final int mode;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so instances must be
	 * created on a thread that has one; scheduled dismisses run there.
	 */
	private Handler handler = new Handler();
	
	private Toast toast;
	/**
	 * -1 from the default constructor, 0 plain text, 1 icon, 2 long layout, 3 thumbnail.
	 */
	private int toastType = -1;
	private Runnable runnable; 	
	/**
	 * Once passed in, the bitmap is recycled by dismiss, so the caller must not draw it
	 * afterwards.
	 */
	private Bitmap thumbnail = null;	
	private Toast longToast;
    private LinearLayout thumbnailLayout;
    private LinearLayout grayLayout;
    private ImageView thumbnailView;
    
	private TextView textView;
	private ImageView iconView;
    private LinearLayout iconLayout;
    private TextView longTextView;
	
	/**
	 * Creates no toast; dismiss on this instance has nothing to cancel, and getToastType gives -1.
	 */
	public ToastHelper() {
		mode = 0;
		toastType = -1;
		thumbnail = null;
		
		runnable = new Runnable(){
			@Override
			public void run() {
				dismiss();
			}
		};
	}
	
	public ToastHelper(Context context, String msg, int duration){
		mode = 0;
        
        runnable = new Runnable(){
            @Override
            public void run() {
                dismiss();
            }
        }; 
		
		toastType = 0;
        // toast is always null in a new instance, so every call inflates a fresh view.
        if(toast == null){
            LayoutInflater inflate = LayoutInflater.from(context);
            View layout = inflate.inflate(R.layout.style_toast_layout, null);
            thumbnailLayout = layout.findViewById(R.id.LL_ThumbnailLayout);
			iconLayout = layout.findViewById(R.id.LL_ToastIconLayout);
			thumbnailView = layout.findViewById(R.id.ivThumbnailView);   
			textView = layout.findViewById(R.id.tvToastText);
			iconView = layout.findViewById(R.id.ivToastIcon);
			                
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			               		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	        // add text style
	        textView.setTextColor(Color.argb(170,255,255,255));
	        layout.setLayoutParams(layoutParams);
            // The toast keeps the application context, not the context passed in.
            toast = new Toast(context.getApplicationContext());
            toast.setView(layout);
        }
        thumbnailLayout.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.GONE);
        iconView.setVisibility(View.INVISIBLE);		
        iconLayout.setVisibility(View.GONE);
		textView.setText(msg);
		textView.setTextSize(measureTextSize(context, 15, msg));		
		// The offset from the bottom scales with the longer screen side: 1920 × 1080 gives
		// 1920*7/40 = 336 px.
		int max = Math.max(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);
		toast.setGravity(Gravity.BOTTOM,0,max * 7/40);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();		
		
		// Durations at or above the limit get no scheduled cancel and last as long as
		// LENGTH_SHORT. For example, 2000 cancels after 2000 ms, while 3000 schedules nothing.
		if (isShortDuration(duration)) {
			scheduleDismiss(duration);
		}
	}
	
	/**
	 * isLong only chooses placement; the long layout is used either way.
	 */
	public ToastHelper(Context context, String msg, int duration, boolean isLong) {				
		mode = 0;
		
		runnable = new Runnable(){
			@Override
			public void run() {
				dismiss();
			}
		};
		
		toastType = 2;
	    if(longToast == null) { 
			LayoutInflater inflate = LayoutInflater.from(context);
			View layout = inflate.inflate(R.layout.style_long_toast_layout, null);
			longTextView = layout.findViewById(R.id.tvLongToastText);


			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// add text style
			longTextView.setTextColor(Color.argb(170,255,255,255));
			layout.setLayoutParams(layoutParams);
			longToast = new Toast(context.getApplicationContext());
			longToast.setView(layout);			
	    }
		// The padding spaces are only added for display; measureTextSize gets the unpadded msg, so
		// its string comparisons still match.
		longTextView.setText(" " + msg + " ");
		longTextView.setTextSize(measureTextSize(context, 15, msg));  
		// Centered, then moved 300 px down from center.
		if(isLong) longToast.setGravity(Gravity.CENTER, 0, 300);
		else {
			int max = Math.max(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);
			longToast.setGravity(Gravity.BOTTOM,0,max * 7/40);
		}
		longToast.setDuration(Toast.LENGTH_SHORT);
		longToast.show();
		
		if (isShortDuration(duration)) {			
			scheduleDismiss(duration);
		}
		
	}
	
	public ToastHelper(Context context, Bitmap thumbnail, String msg, int duration){	
		mode = 0;
		
		runnable = new Runnable(){
			@Override
			public void run() {
				dismiss();
			}
		};
		
		toastType = 3;
		if(toast == null){  				
			LayoutInflater inflate = LayoutInflater.from(context);
            View layout = inflate.inflate(R.layout.style_toast_layout, null);
            thumbnailLayout = layout.findViewById(R.id.LL_ThumbnailLayout);
			// grayLayout is looked up only in this constructor; the others leave it null.
			grayLayout = layout.findViewById(R.id.LL_ToastGrayLayout);
			iconLayout = layout.findViewById(R.id.LL_ToastIconLayout);
			thumbnailView = layout.findViewById(R.id.ivThumbnailView);   
			textView = layout.findViewById(R.id.tvToastText);
			iconView = layout.findViewById(R.id.ivToastIcon);
			                
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			               		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	        // add text style
	        textView.setTextColor(Color.argb(170,255,255,255));
	        layout.setLayoutParams(layoutParams);
            toast = new Toast(context.getApplicationContext());
            toast.setView(layout);            
        }		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(grayLayout.getLayoutParams());
		// Gives the gray text panel 10 dp above and below when a thumbnail is shown.
		lp.setMargins(0, DimensionUtil.dpToPx(context, 10.0F), 0, DimensionUtil.dpToPx(context, 10.0F));
		grayLayout.setLayoutParams(lp);
		thumbnailLayout.setVisibility(View.VISIBLE);
        thumbnailView.setVisibility(View.VISIBLE);            
        this.thumbnail = thumbnail;
        thumbnailView.setImageBitmap(this.thumbnail);        
        iconLayout.setVisibility(View.GONE);
		textView.setText(msg);
		textView.setTextSize(measureTextSize(context, 15, msg));		
		int max = Math.max(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);
		// Sits lower than the other toasts: 5/40 of the longer side, which is 240 px on a 1920 px
		// screen.
		toast.setGravity(Gravity.BOTTOM, 0, max * 5/40);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();		
		
		if (isShortDuration(duration)) {
			scheduleDismiss(duration);
		}
	}
	
	/**
	 * Delegates with offset false, which gives the standard 7/40 position.
	 */
	public ToastHelper(Context context, boolean isAutoRemoved, String msg, int duration ){
		this(context, isAutoRemoved, msg, duration, false);
	}	

	
	public ToastHelper(Context context, boolean isAutoRemoved, String msg, int duration, boolean offset){
		mode = 0;
		
		runnable = new Runnable(){
			@Override
			public void run() {
				dismiss();
			}
		};
		
		toastType = 1; 
		if(toast == null){
			LayoutInflater inflate = LayoutInflater.from(context);
            View layout = inflate.inflate(R.layout.style_toast_layout, null);
            thumbnailLayout = layout.findViewById(R.id.LL_ThumbnailLayout);
			iconLayout = layout.findViewById(R.id.LL_ToastIconLayout);
			thumbnailView = layout.findViewById(R.id.ivThumbnailView);   
			textView = layout.findViewById(R.id.tvToastText);
			iconView = layout.findViewById(R.id.ivToastIcon);
			                
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			               		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	        // add text style
	        textView.setTextColor(Color.argb(170,255,255,255));
	        layout.setLayoutParams(layoutParams);
            toast = new Toast(context.getApplicationContext());
            toast.setView(layout);
        }		
        thumbnailLayout.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.GONE);  
        
        iconLayout.setVisibility(View.VISIBLE);
        iconView.setImageResource(R.drawable.system_ep_white);  
		textView.setText(msg);
		textView.setTextSize(measureTextSize(context, 15, msg));
		textView.setGravity(Gravity.CENTER);
		int max = Math.max(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);
		// offset raises the toast to 11/40 of the longer side, which is 528 px on a 1920 px
		// screen.
		if(offset)
			toast.setGravity(Gravity.BOTTOM,0,max * 11/40);
		else
			toast.setGravity(Gravity.BOTTOM,0,max * 7/40);
		toast.setDuration(Toast.LENGTH_SHORT);		
		// Skips show while this toast's view is already on screen.
		if(!toast.getView().isShown()) toast.show();
				
		if (isShortDuration(duration)) {
			scheduleDismiss(duration);
		}
	}
	
	/**
	 * The screen size level is the DimensionBuilder key. With base 15 and the card-removed
	 * message, levels 4, 7 and 8 give 13, level 5 gives 10, and other levels give 15. With
	 * file_not_exist, level 8 gives 12. All other messages always get 15. A null drawString throws
	 * NullPointerException, and setTextSize treats the result as sp.
	 */
	private static int measureTextSize(Context context, int textSize, String drawString){	
		int screenSizeLevel = CameraSettings.getScreenSizeLevel();
		if(drawString.equals(context.getResources().getString(R.string.sdcard_removed))){
			textSize = new DimensionBuilder(textSize)
					.setMaxWidth((int)(textSize*0.7))
					.setLeftMargin((int)(textSize*0.9))
					.setIconSize((int)(textSize*0.9))
					.setBottomMargin((int)(textSize*0.9))
					.getDimension(screenSizeLevel);					
		}
		else if(drawString.equals(context.getResources().getString(R.string.file_not_exist))){		
			textSize = new DimensionBuilder(textSize)
					.setIconSize((int)(textSize*0.83))					
					.getDimension(screenSizeLevel);
		}
		else{
			textSize = new DimensionBuilder(textSize)
					.getDimension(screenSizeLevel);
		}
		return textSize;
	}
	
	/**
	 * Can be called repeatedly: null checks skip absent toasts, and the thumbnail is recycled only
	 * once because the field is cleared.
	 */
	public void dismiss(){
		if(toast != null) toast.cancel();		
		if(longToast != null) longToast.cancel();
		if(thumbnail != null){	
            thumbnail.recycle();
            thumbnail = null;		
		}
	}
	
	public int getToastType(){
		return toastType;
	}
	
	/**
	 * The limit is 2500 ms for mode 0 and 3500 ms for mode 1. Any other mode gives 0, which no
	 * non-negative duration is below.
	 */
	private boolean isShortDuration(long duration) {
		int limit;
		switch (mode) {
			case 0:
				limit = 2500;
				break;
			case 1:
				limit = 3500;
				break;
			default:
				limit = 0;
				break;
		}
		return duration < limit;
	}
	
	/**
	 * dismiss never removes this post, so after a direct dismiss it still runs later and calls
	 * dismiss again.
	 */
	private void scheduleDismiss(long inDuration) {		
		handler.postDelayed(runnable, inDuration);		
	}
}
