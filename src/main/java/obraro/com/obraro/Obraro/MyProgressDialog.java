/*
 * A modal, non-cancelable dialog in a transparent style that shows one image spinning about its
 * centre as a busy indicator. The static show builds and displays it in one call, and the
 * overridden show restarts the spin each time the dialog appears.
 */
package obraro.com.obraro.Obraro;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import obraro.com.obraro.R;

public class MyProgressDialog extends Dialog
{
    private ImageView iv;
    public MyProgressDialog(Context context, int resourceIdOfImage)
    {
        super(context, R.style.TransparentProgressDialog);

        // The window is centred horizontally only; vertical placement is left to the style.
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);

        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iv = new ImageView(context);
        iv.setImageResource(resourceIdOfImage);
        layout.addView(iv, params);
        addContentView(layout, params);
    }

    public static MyProgressDialog show(Context context, int resourceIdOfImage)
    {
        MyProgressDialog dialog = new MyProgressDialog(context, resourceIdOfImage);
        dialog.show();
        return dialog;
    }

    @Override
    public void show(){
        super.show();
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        // The image makes one even turn every 3 seconds, repeated without end.
        anim.setDuration(3000);
        iv.setAnimation(anim);
        iv.startAnimation(anim);
    }
}
