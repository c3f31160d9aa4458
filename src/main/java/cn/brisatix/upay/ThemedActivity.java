/*
 * Base activity for the cashier screens: on creation it keeps the screen on, builds a
 * ResourceHelper from the package name and picks the pad or phone theme from a device check.
 * Subclasses then call startLoadingAnimation to run the loading animation on an image.
 */
package cn.brisatix.upay;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import cn.brisatix.upay.util.CommonUtils;
import cn.brisatix.upay.util.ResourceHelper;

/**
 * 主题类
 *
 */

public abstract  class ThemedActivity extends FragmentActivity{
    protected ResourceHelper resourceHelper;
	protected boolean padLayout = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		resourceHelper = new ResourceHelper(getPackageName());
		padLayout = CommonUtils.isPad(this);
		// The theme is set after super.onCreate, so subclasses should set their content view only
		// after this method returns for the theme to take effect.
		setTheme(resourceHelper.getStyle(padLayout ? "style_main_pad" : "AppTheme"));
    }
    
	protected void startLoadingAnimation(ImageView v) {
		Animation animation = AnimationUtils.loadAnimation(this, resourceHelper.getAnim("brisatix_progress_loading"));
		animation.setInterpolator(new DecelerateInterpolator());
		v.startAnimation(animation);
	}
}
