/*
 * Fragment that shows a list of promotions two per row, each row a PromocionCell child fragment
 * added into one container, with an extra manual-code entry at the end, and marks a preselected
 * promotion on creation. Each cell reports clicks back through PromotionsCustomEvent. The fragment
 * then clears every cell, toggles or moves the selection, and forwards the chosen promotion, or
 * null on deselection, to its own listener. newInstance supplies the list and selection before the
 * view is built. setCustomEventListener must be called before any click, because mListener is used
 * without a null check.
 */
package obraro.com.obraro.Obraro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obraro.com.obraro.R;
import obraro.com.obraro.model.Promotion;

import java.util.ArrayList;

public class PromocionesAdapter extends MainFragment implements PromocionCell.PromotionsCustomEvent {

    interface PromocionesAdapterEvent
    {
        public void onClickButton(Promotion promocion);
    }

    /**
     * The caller's list itself: onCreateView appends the manual entry to it, so its last element
     * is always that entry.
     */
    private ArrayList<Promotion> promotionList;
    private Promotion promotionSel;
    /**
     * Id of the last clicked promotion, or -99 when nothing is selected; clicks never restore the
     * initial preselection.
     */
    private int promotionIdSelected;
    private View vPromocionesAdapterView;
    private LinearLayout promocionesLayout;
    private PromocionesAdapterEvent mListener;
    public void setCustomEventListener(PromocionesAdapterEvent listener)
    {
        this.mListener = listener;
    }
    private ArrayList<PromocionCell> promotionListViews;
    public PromocionesAdapter() {
    }

    public static PromocionesAdapter newInstance(ArrayList<Promotion> promociones, Promotion promocionSel) {
        PromocionesAdapter fragment = new PromocionesAdapter();
        fragment.promotionList = promociones;
        fragment.promotionSel = promocionSel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -99 means no promotion is selected
        promotionIdSelected = -99;
        promotionListViews = new ArrayList<PromocionCell>();
        vPromocionesAdapterView = inflater.inflate(R.layout.promocion_adapter, container, false);
        if (vPromocionesAdapterView == null){return null;}

        promocionesLayout = (LinearLayout) vPromocionesAdapterView.findViewById(R.id.promocionesContainer);

        if (promocionesLayout == null){return null;}

        Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "MuseoSans_500.otf");
        TextView lblPromocionSel = (TextView) vPromocionesAdapterView.findViewById(R.id.label_promocion);
        lblPromocionSel.setTypeface(font);

        int layoutId = promocionesLayout.getId();

        String manualCode = "";

        if (promotionList == null){promotionList = new ArrayList<Promotion>();}

        // Extra entry that lets the user type a promotion code by hand
        Promotion promocionManual = new Promotion();
        promocionManual.promotionTitle = this.getString(R.string.codigoManual);
        promocionManual.promotionId = "promocionManual";
        promotionList.add(promocionManual);

        // One-based index of the cell holding the manual entry, the ceiling of size/2. With 3
        // entries: 3/2=1, odd, so 2, and that cell starts at i=2(2-1)=2. With 4 entries it is also
        // 2, and the manual entry sits in its second slot.
        int manualPromotionPositionCell = promotionList.size() / 2;
        if ((promotionList.size() % 2) != 0){
            ++manualPromotionPositionCell;
        }

        boolean promotionSelected = false;
        int tipo = 0;
        // Each cell shows two promotions
        for(int i = 0; i < promotionList.size(); i += 2){

            Promotion firstCode = promotionList.get(i);
            Promotion secondCode = null;

            // With an odd count the last cell gets only one promotion and secondCode stays null.
            if (i < promotionList.size()-1){
                secondCode = promotionList.get(i+1);
            }

            tipo=0;


            // Only the first match counts. tipo 1 or 2 marks the first or second slot. If no
            // earlier cell matched, reaching the manual cell gives tipo 3 and passes the selected
            // code as the typed text, unless that cell matched by code first.
            if (!promotionSelected && (promotionSel != null)) {
                if ((firstCode != null) && (firstCode.promotionCode != null) && (promotionSel.promotionCode != null) &&
                        (firstCode.promotionCode.equals(promotionSel.promotionCode))) {
                    promotionSelected = true;
                    tipo=1;
                } else
                if ((secondCode != null) && (secondCode.promotionCode != null) && (promotionSel.promotionCode != null) &&
                        (secondCode.promotionCode.equals(promotionSel.promotionCode))){
                    promotionSelected = true;
                    tipo=2;
                } else if (i == 2 * (manualPromotionPositionCell - 1)) {
                    promotionSelected = true;
                    tipo=3;
                    manualCode = promotionSel.promotionCode;
                }
            }

            boolean isOnlyPromotion = false;
            // Size 1 means the list held only the manual entry, because the original list was null
            // or empty.
            if (promotionList.size() == 1){
                isOnlyPromotion = true;
            }

            PromocionCell promocion = PromocionCell.newInstance(firstCode, secondCode, isOnlyPromotion, i, tipo, manualCode);
            promocion.setCustomEventListener(this);
            // Cells are tracked only when the container has a positive id; otherwise
            // promotionListViews stays empty and the methods below index into an empty list.
            if (layoutId > 0) {
                AddFragment(layoutId, promocion);
                promotionListViews.add(promocion);
            }

        }

        return vPromocionesAdapterView;
    }

    public void setManualCode(String manualCode)
    {
        // The last cell always contains the manual entry, because that entry was appended last.
        PromocionCell cell = promotionListViews.get(promotionListViews.size() - 1);
        if (cell != null) {
            cell.setManualCode(manualCode);
        }
    }

    @Override
    public void onClickButton(int idPromocion, Promotion promotion) {

        // Every cell is cleared and the manual text emptied before the new state is applied.
        for (int i = 0; i < promotionListViews.size(); i++){
            promotionListViews.get(i).selectPromotion(false, false);
        }
        setManualCode("");

        // Clicking the same promotion again deselects it and reports null.
        if ((promotionIdSelected >= 0) && (promotionIdSelected == idPromocion)) {
            promotionIdSelected = -99;
            mListener.onClickButton(null);

        }else{
            promotionIdSelected = idPromocion;

            // Ids are treated as list positions: id 5 gives cell 5/2=2, odd, so its second slot.
            boolean isFirst = promotionIdSelected % 2 == 0;

            int pos = promotionIdSelected / 2;

            promotionListViews.get(pos).selectPromotion(isFirst, !isFirst);

            mListener.onClickButton(promotion);
        }
    }

}
