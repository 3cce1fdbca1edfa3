/*
 * Draws one row of up to two promotion tiles, left and right, each with a title and an applied
 * marker. A tile is highlighted by switching its background to the on drawable, recoloring its
 * title and showing its marker, and cleared by the reverse. Taps on either tile go to the
 * PromotionsCustomEvent listener with that tile's ID and promotion. The first highlight comes from
 * the selection code given to newInstance, and selectPromotion and setManualCode change it later;
 * both use views found in onCreateView, so they need it to have run. A manual code occupies the
 * right tile when the row has two promotions, otherwise the left one.
 */
package obraro.com.obraro.Obraro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;
import obraro.com.obraro.model.Promotion;

public class PromocionCell extends Fragment {

	private View vCategoryView;
	private TextView promocionDescription1, promocionDescription2;
	private RelativeLayout promotionLeft, promotionRight, aplicadoLeft, aplicadoRight;
	/**
	 * Only matters when there is no second promotion: true hides the right tile with GONE so the
	 * layout reclaims its space, false uses INVISIBLE so the space stays.
	 */
	private boolean justOnePromotion;
	/**
	 * promo2ID is always promo1ID + 1; for example promoID 4 gives the left tile 4 and the right
	 * tile 5.
	 */
	private int promo1ID, promo2ID;
	private String manualCode;
	/**
	 * Set to 1 or 2 in onCreateView; it decides which tile holds the manual code in both the
	 * initial selection and setManualCode.
	 */
	private int numberOfPromotions;
	private PromotionsCustomEvent mListener;
	private int shouldSelectPromotion;
	private Promotion currentPromotion1, currentPromotion2;
	
	/**
	 * Receives the tile ID and its promotion on each tap of either tile.
	 */
	interface PromotionsCustomEvent { 
	    public void onClickButton(int promoID, Promotion promocion);
	}
	
	/**
	 * Until a listener is set, tile taps are ignored.
	 */
	public void setCustomEventListener(PromotionsCustomEvent eventListener) {
	      mListener = eventListener;
	}
	
	public static PromocionCell newInstance(Promotion promocion1, Promotion promocion2, boolean justOne, int promoID, int SelectPromotion, String manual) {
		PromocionCell f = new PromocionCell();
		f.currentPromotion1 = promocion1;
		f.currentPromotion2 = promocion2;
		f.justOnePromotion = justOne;
		f.promo1ID = promoID;
		f.promo2ID = promoID + 1;
		f.shouldSelectPromotion = SelectPromotion; //0 no seleccionar, 1 primera, 2 segunda, 3 manual
		f.manualCode = manual;
		return f;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built and the fragment shows nothing.
		if (container == null)
			return null;
		
		vCategoryView = getLayoutInflater().inflate(R.layout.promocion_cell, container, false);
		
		if (vCategoryView == null) {
			return null;
		}

		promocionDescription1 = (TextView) vCategoryView.findViewById(R.id.promocionDescription1);
		
		String promotionTitle = "";
		// A missing first promotion or title leaves the left title empty instead of failing.
		if (currentPromotion1 != null && currentPromotion1.promotionTitle != null) {
			promotionTitle = currentPromotion1.promotionTitle; 
		}		
		
		promocionDescription1.setText(promotionTitle);
		promocionDescription1.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyHolder));
		promocionDescription2 = (TextView) vCategoryView.findViewById(R.id.promocionDescription2);
		
		promotionLeft = (RelativeLayout) vCategoryView.findViewById(R.id.promotionLeft);
		promotionRight = (RelativeLayout) vCategoryView.findViewById(R.id.promotionRight);
		
		aplicadoLeft = (RelativeLayout) vCategoryView.findViewById(R.id.aplicadoLeft);
		aplicadoRight = (RelativeLayout) vCategoryView.findViewById(R.id.aplicadoRight);
		// Both tiles start unselected here; any initial highlight is applied further down, after
		// the click listeners.
		aplicadoLeft.setVisibility(View.INVISIBLE);
		aplicadoRight.setVisibility(View.INVISIBLE);
		
		promotionLeft.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_off, null));
		promotionRight.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_off, null));
		
		numberOfPromotions = 1;
		// The second title and the count of 2 are set only when a second promotion exists.
		if (currentPromotion2 != null) {
			numberOfPromotions = 2;
			promocionDescription2.setText(currentPromotion2.promotionTitle);
			promocionDescription2.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyHolder));
		} else {
			promotionRight.setVisibility((justOnePromotion ? View.GONE : View.INVISIBLE));
		}
		
		promotionLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onClickButton(promo1ID, currentPromotion1);
			}
		});
		
		promotionRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onClickButton(promo2ID, currentPromotion2);
			}
		});

		// Example: code 3 with one promotion writes the manual code over the left title and
		// highlights the left tile; with two promotions the right tile is used.
		if (shouldSelectPromotion == 1) {
			promotionLeft.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_on, null));
			promocionDescription1.setTextColor(ContextCompat.getColor(getContext(), R.color.separadorColor));
			aplicadoLeft.setVisibility(View.VISIBLE);
		} else if (shouldSelectPromotion == 2) {
			promotionRight.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_on, null));
			promocionDescription2.setTextColor(ContextCompat.getColor(getContext(), R.color.separadorColor));
			aplicadoRight.setVisibility(View.VISIBLE);
		} else if (shouldSelectPromotion == 3) {
			if (numberOfPromotions == 2) {
				promocionDescription2.setText(manualCode);
				promotionRight.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_on, null));
				promocionDescription2.setTextColor(ContextCompat.getColor(getContext(), R.color.separadorColor));
				aplicadoRight.setVisibility(View.VISIBLE);
			} else {
				promocionDescription1.setText(manualCode);
				promotionLeft.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_on, null));
				promocionDescription1.setTextColor(ContextCompat.getColor(getContext(), R.color.separadorColor));
				aplicadoLeft.setVisibility(View.VISIBLE);
			}
		} 		
		
		return vCategoryView;
	}
	
	/**
	 * Each side is set on its own: true, false highlights the left tile and clears the right;
	 * false, false clears both.
	 */
	public void selectPromotion(boolean left, boolean right) {
		if (left) {
			promotionLeft.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_on, null));
			promocionDescription1.setTextColor(ContextCompat.getColor(getContext(), R.color.separadorColor));
			aplicadoLeft.setVisibility(View.VISIBLE);
		} else {
			promotionLeft.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_off, null));
			promocionDescription1.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyHolder));
			aplicadoLeft.setVisibility(View.INVISIBLE);
		}
		
		if (right) {
			promotionRight.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_on, null));
			promocionDescription2.setTextColor(ContextCompat.getColor(getContext(), R.color.separadorColor));
			aplicadoRight.setVisibility(View.VISIBLE);
		} else {
			promotionRight.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_off, null));
			promocionDescription2.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyHolder));
			aplicadoRight.setVisibility(View.INVISIBLE);
		} 		
	}

	/**
	 * The argument must not be null, since equals is called on it. An empty string shows the
	 * codigoManual placeholder and clears the manual tile's highlight; any other text only
	 * replaces the title and leaves the highlight as it was.
	 */
	public void setManualCode(String manual) {
		if (manual.equals("")) {
			manual = getString(R.string.codigoManual);
			if (numberOfPromotions == 2) {
				promotionRight.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_off, null));
				promocionDescription2.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyHolder));
				aplicadoRight.setVisibility(View.INVISIBLE);
			} else {
				promotionLeft.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_line_promocion_off, null));
				promocionDescription1.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyHolder));
				aplicadoLeft.setVisibility(View.INVISIBLE);
			}
		} 
		
		// The text goes to the same tile used for code 3 in onCreateView: the right one when there
		// are two promotions, otherwise the left.
		if (numberOfPromotions == 2) {
			promocionDescription2.setText(manual);
		} else {
			promocionDescription1.setText(manual);
		}
	}
}
