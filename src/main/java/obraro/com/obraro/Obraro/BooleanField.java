/*
 * Draws either a two-option selector, where exactly one mark shows, or a single option with one or
 * two labels, and reports selection changes and label taps to a listener. Each newInstance
 * overload encodes a mode in the arguments under keys "1" to "6". onCreate decodes them into
 * fields, and onCreateView picks the layout from bTwoSelects. The keys change meaning by mode: "3"
 * is the second label in two-option and two-label mode but the separator flag otherwise, and "4"
 * is the initial selection in two-option mode but the plain-text flag otherwise. bselectLeft is
 * shared by setValue, the tap handlers and getLeftSelected.
 */
package obraro.com.obraro.Obraro;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

public class BooleanField extends Fragment {

    private TextView label1, label2;
    private View bottomLine;
    /**
     * bselectLeft is true when the left or single option is marked; bTwoSelects chooses the
     * layout; showTextWithoutlLink chooses plain styled labels over underlined ones.
     */
    private boolean bselectLeft, bTwoSelects, showTextWithoutlLink, showSeparatorView, isSingleWithTwoLabels;
    /**
     * select1 and select2 are the marks whose visibility shows the choice; the frame_ views are
     * the tappable areas. select2 and frame_select2 stay null in single mode.
     */
    private FrameLayout select1, select2, frame_select1, frame_select2;
    private String sLabelText1, sLabelText2;
    private BooleanFieldCustomEvent mListener;

    public void setCustomEventListener(BooleanFieldCustomEvent eventListener) {
        mListener = eventListener;
    }

    /**
     * Two-option mode; select is the initial state of the left option.
     */
    public static BooleanField newInstance(String label1, String label2, boolean select) {
        BooleanField mFragment = new BooleanField();

        Bundle args = new Bundle();
        args.putBoolean("1", true);
        args.putString("2", label1);
        args.putString("3", label2);
        args.putBoolean("4", select);
        args.putBoolean("6", false);
        mFragment.setArguments(args);

        return mFragment;
    }

    /**
     * Single option with one underlined label, no bottom line, starting unselected.
     */
    public static BooleanField newInstance(String label1) {
        BooleanField mFragment = new BooleanField();

        Bundle args = new Bundle();
        args.putBoolean("1", false);
        args.putString("2", label1);
        args.putBoolean("3", false);
        args.putBoolean("4", false);
        args.putBoolean("5", false);
        args.putBoolean("6", false);
        mFragment.setArguments(args);

        return mFragment;
    }

    /**
     * Single option with two underlined labels; taps on the second label go to onText2Click.
     */
    public static BooleanField newInstance(String label1, String label2) {
        BooleanField mFragment = new BooleanField();

        Bundle args = new Bundle();
        args.putBoolean("1", false);
        args.putString("2", label1);
        args.putString("3", label2);
        args.putBoolean("4", false);
        args.putBoolean("5", false);
        args.putBoolean("6", true);
        mFragment.setArguments(args);

        return mFragment;
    }

    /**
     * Single option with a plain styled label, because key "4" is true; tapping the option also
     * fires onTextClick. showSeparatorView keeps the bottom line and selectLeft is the initial
     * state.
     */
    public static BooleanField newInstance(String label1, boolean showSeparatorView, boolean selectLeft) {
        BooleanField mFragment = new BooleanField();

        Bundle args = new Bundle();
        args.putBoolean("1", false);
        args.putString("2", label1);
        args.putBoolean("3", showSeparatorView);
        args.putBoolean("4", true);
        args.putBoolean("5", selectLeft);
        args.putBoolean("6", false);
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            bTwoSelects = getArguments().getBoolean("1");
            sLabelText1 = getArguments().getString("2");
            isSingleWithTwoLabels = getArguments().getBoolean("6");

            // The branch must come before any read of "3" or "4", since their types and meanings
            // depend on the mode.
            if (bTwoSelects) {
                sLabelText2 = getArguments().getString("3");
                bselectLeft = getArguments().getBoolean("4");
            } else {
                if (isSingleWithTwoLabels) {
                    showSeparatorView = false;
                    showTextWithoutlLink = getArguments().getBoolean("4");
                    bselectLeft = getArguments().getBoolean("5");
                    sLabelText2 = getArguments().getString("3");
                } else {
                    showSeparatorView = getArguments().getBoolean("3");
                    showTextWithoutlLink = getArguments().getBoolean("4");
                    bselectLeft = getArguments().getBoolean("5");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        if (bTwoSelects) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.boolean_field, container, false);
            label1 = (TextView) rootView.findViewById(R.id.label1);
            label2 = (TextView) rootView.findViewById(R.id.label2);
            select1 = (FrameLayout) rootView.findViewById(R.id.select1);
            select2 = (FrameLayout) rootView.findViewById(R.id.select2);
            Typeface tfAdjunts = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");
            label1.setTypeface(tfAdjunts);
            label2.setTypeface(tfAdjunts);

            // The cast needs the layout background to be a shape drawable, or it throws
            // ClassCastException.
            GradientDrawable bgShape1 = (GradientDrawable) select1.getBackground();
            bgShape1.setColor(getResources().getColor(R.color.separadorColor));

            GradientDrawable bgShape2 = (GradientDrawable) select2.getBackground();
            bgShape2.setColor(getResources().getColor(R.color.separadorColor));

            frame_select1 = (FrameLayout)rootView.findViewById(R.id.frame_select1);
            frame_select2 = (FrameLayout)rootView.findViewById(R.id.frame_select2);

            label1.setText(sLabelText1);
            label2.setText(sLabelText2);

            label1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onTextClick();
                }
            });

            label2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onTextClick();
                }
            });

            // Runs after select1 and select2 are found because setValue touches them; with a
            // listener already set, it also fires onChangeSelectDone once during view creation.
            setValue(bselectLeft);

            // Tapping the current side still goes through setValue, so onChangeSelectDone fires
            // again.
            frame_select1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(true);
                }
            });

            frame_select2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(false);
                }
            });
        } else {
            rootView = inflater.inflate(R.layout.one_boolean_field, container, false);
            label1 = (TextView) rootView.findViewById(R.id.label1);
            label2 = (TextView) rootView.findViewById(R.id.label2);
            // Hidden by default and shown again only in two-label mode below.
            label2.setVisibility(View.GONE);
            select1 = (FrameLayout) rootView.findViewById(R.id.select1);

            bottomLine = rootView.findViewById(R.id.line_bottom);
            if (!showSeparatorView)                // Hide the bottom line unless the separator is shown
                bottomLine.setVisibility(View.INVISIBLE);

            GradientDrawable bgShape1 = (GradientDrawable) select1.getBackground();
            bgShape1.setColor(getResources().getColor(R.color.separadorColor));

            frame_select1 = (FrameLayout)rootView.findViewById(R.id.frame_select1);

            label1.setText(sLabelText1);

            label1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onTextClick();
                }
            });

            if (isSingleWithTwoLabels) {
                label2.setVisibility(View.VISIBLE);

                label2.setText(sLabelText2);

                label2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null)
                            mListener.onText2Click();
                    }
                });
            }

            setValue(bselectLeft);

            // Sets the mark directly instead of calling setValue, so onChangeSelectDone is not
            // fired and a tap never clears the option. In plain-text mode the tap also reports
            // onTextClick.
            frame_select1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select1.setVisibility(View.VISIBLE);
                    bselectLeft = true;
                    if (showTextWithoutlLink) {
                        if (mListener != null)
                            mListener.onTextClick();
                    }
                }
            });

            if (showTextWithoutlLink) {
                Typeface typefaceMuseoSans_500 = Typeface.createFromAsset(getActivity().getAssets(), "MuseoSans_500.otf");
                label1.setTypeface(typefaceMuseoSans_500);
                label1.setTextColor(getResources().getColor(R.color.menuFontButtonBackground));
                if (isSingleWithTwoLabels) {
                    label2.setTypeface(typefaceMuseoSans_500);
                    label2.setTextColor(getResources().getColor(R.color.menuFontButtonBackground));
                }
            } else {
                // Replaces the plain text set above with a fully underlined copy; it must come
                // after that setText or the underline would be lost.
                SpannableString label1Spannable = new SpannableString(sLabelText1);
                label1Spannable.setSpan(new UnderlineSpan(), 0, label1Spannable.length(), 0);
                label1.setText(label1Spannable);
                if (isSingleWithTwoLabels) {
                    SpannableString label2Spannable = new SpannableString(sLabelText2);
                    label2Spannable.setSpan(new UnderlineSpan(), 0, label2Spannable.length(), 0);
                    label2.setText(label2Spannable);
                }
            }
        }

        return rootView;
    }

    /**
     * Reads the field, so it gives the initial value before the view exists and the latest tap
     * afterwards.
     */
    public boolean getLeftSelected() {

        return bselectLeft;
    }

    /**
     * Needs the view built, since it touches select1. true shows select1 and hides select2 in
     * two-option mode; false hides select1 and shows select2 when it exists, so in single mode it
     * just clears the mark. It always notifies the listener when one is set.
     */
    public void setValue(boolean valor) {

        bselectLeft = valor;

        if (bselectLeft) {
            select1.setVisibility(View.VISIBLE);
            if (bTwoSelects) {
                select2.setVisibility(View.GONE);
            }
        } else {
            select1.setVisibility(View.GONE);
            if (select2 != null) {
                select2.setVisibility(View.VISIBLE);
            }
        }

        if (mListener != null)
            mListener.onChangeSelectDone();
    }
}
