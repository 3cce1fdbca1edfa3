/*
 * Minimal fragment that inflates the text_image_field layout and returns it. It takes no arguments
 * and sets no text or listeners.
 */
package obraro.com.obraro.Obraro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import obraro.com.obraro.R;

public class TextImageField extends Fragment {
    private View vInputField;
    
    /**
     * Takes no parameters, so every instance looks the same.
     */
    public static TextImageField newInstance()
    {
    	TextImageField fragment = new TextImageField();

    	return fragment;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field, though only the returned view is used by the caller.
        vInputField = inflater.inflate(R.layout.text_image_field, container, false);
        
        TextView labelT = (TextView)vInputField.findViewById(R.id.label);
        
        
        return vInputField;
    }

}
