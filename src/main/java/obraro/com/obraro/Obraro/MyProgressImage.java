/*
 * Fragment whose view holds the marker_progress image, turning without end around its own centre
 * at one full turn every three seconds.
 */
package obraro.com.obraro.Obraro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

/**
 * Loading image that turns while a screen waits for the server; the screen removes it when the
 * data arrive.
 */
public class MyProgressImage extends Fragment {

    public static MyProgressImage newInstance() {
        return new MyProgressImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_image, container, false);
        // Pivot at half the view's own width and height, which is its centre, from 0 to 360
        // degrees.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(3000);
        // INFINITE repeats without end, and the linear interpolator keeps the speed even, so there
        // is no pause where one turn ends and the next begins.
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        view.findViewById(R.id.marker_progress).startAnimation(rotation);
        return view;
    }
}
