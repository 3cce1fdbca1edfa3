/*
 * Three-option segmented selector with a title, three labels and an initial choice, all from its
 * arguments. setValue stores the choice and restyles all three labels, with a blue shape and white
 * text for the chosen label and gray for the others. Taps notify the listener, while the initial
 * styling in onCreateView does not. getSelectedValue returns the last value stored.
 */
package obraro.com.obraro.Obraro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

public class ThreeOptionField extends Fragment {

    private String sTitle;
    private String sLabelText0;
    private String sLabelText1;
    private String sLabelText2;

    /**
     * Expected to be 0, 1 or 2. Any other value is styled like 2 but stored as it is, so a default
     * of 5 highlights the third label and getSelectedValue returns 5.
     */
    private int iSelectedValue;

    private TextView label0;
    private TextView label1;
    private TextView label2;

    private TextView title;

    private ThreeOptionFieldCustomEvent mListener;
    public void setCustomEventListener(ThreeOptionFieldCustomEvent eventListener) {
        mListener = eventListener;
    }


    /**
     * Argument keys are "1" for the default value, "2" for the title, and "3" to "5" for the three
     * option labels.
     */
    public static ThreeOptionField newInstance(String title, String text0, String text1, String text2, int defaultValue) {
        ThreeOptionField fragment = new ThreeOptionField();
        Bundle args = new Bundle();
        args.putInt("1", defaultValue);
        args.putString("2", title);
        args.putString("3", text0);
        args.putString("4", text1);
        args.putString("5", text2);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the selection stays 0 and all the texts stay null.
        if (getArguments() != null) {
            iSelectedValue = getArguments().getInt("1");

            sTitle = getArguments().getString("2");
            sLabelText0 = getArguments().getString("3");
            sLabelText1 = getArguments().getString("4");
            sLabelText2 = getArguments().getString("5");

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.three_option_field, container, false);


        title = (TextView) view.findViewById(R.id.title);

        label0 = (TextView) view.findViewById(R.id.option0);
        label1 = (TextView) view.findViewById(R.id.option1);
        label2 = (TextView) view.findViewById(R.id.option2);


        title.setText(sTitle);

        label0.setText(sLabelText0);
        label1.setText(sLabelText1);
        label2.setText(sLabelText2);

        // Applies the initial styling with notify false, so the listener is not fired just for
        // showing the default.
        setValue(iSelectedValue, false);


        label0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // User taps pass notify true. Tapping the option already chosen still notifies the
                // listener.
                setValue(0, true);
            }
        });

        label1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setValue(1, true);
            }
        });

        label2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setValue(2, true);
            }
        });


        return view;
    }


    /**
     * Before the view exists, this returns the default read in onCreate.
     */
    public int getSelectedValue() {
        return iSelectedValue;
    }

    /**
     * Touches all three labels and the resources, so it may only run after onCreateView has found
     * the labels.
     */
    private void setValue(int iValue, boolean notfy) {


        iSelectedValue = iValue;

        // Uses left, middle and right shapes so the three labels read as one segmented bar. Only
        // the chosen one uses the blue shape.
        if (iValue == 0) {
            Utils.mySetBackgroundDrawable(label0, Utils.getDrawable(getResources(), R.drawable.shape_chart_left_blue));
            Utils.mySetBackgroundDrawable(label1, Utils.getDrawable(getResources(), R.drawable.shape_chart_midle_gray));
            Utils.mySetBackgroundDrawable(label2, Utils.getDrawable(getResources(), R.drawable.shape_chart_right_gray));

            label0.setTextColor(Color.WHITE);
            label1.setTextColor(getResources().getColor(R.color.separadorColor));
            label2.setTextColor(getResources().getColor(R.color.separadorColor));

        } else if (iValue == 1) {
            Utils.mySetBackgroundDrawable(label0, Utils.getDrawable(getResources(), R.drawable.shape_chart_left_gray));
            Utils.mySetBackgroundDrawable(label1, Utils.getDrawable(getResources(), R.drawable.shape_chart_midle_blue));
            Utils.mySetBackgroundDrawable(label2, Utils.getDrawable(getResources(), R.drawable.shape_chart_right_gray));


            label0.setTextColor(getResources().getColor(R.color.separadorColor));
            label1.setTextColor(Color.WHITE);
            label2.setTextColor(getResources().getColor(R.color.separadorColor));

        } else {
            Utils.mySetBackgroundDrawable(label0, Utils.getDrawable(getResources(), R.drawable.shape_chart_left_gray));
            Utils.mySetBackgroundDrawable(label1, Utils.getDrawable(getResources(), R.drawable.shape_chart_midle_gray));
            Utils.mySetBackgroundDrawable(label2, Utils.getDrawable(getResources(), R.drawable.shape_chart_right_blue));

            label0.setTextColor(getResources().getColor(R.color.separadorColor));
            label1.setTextColor(getResources().getColor(R.color.separadorColor));
            label2.setTextColor(Color.WHITE);

        }

        // The callback carries no value. Listeners read the new choice through getSelectedValue.
        if (notfy && mListener != null)
            mListener.onChangeSelectDone();
    }


}
