package com.smart.workshop.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.smart.workshop.api.model.Country;

import java.util.List;

/**
 * Spinner adapter showing country names; it keeps the given list, so positions match it.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context foContext, List<Country> foCountries) {
        super(foContext, android.R.layout.simple_spinner_item, foCountries);
        // The closed spinner and its open list use different framework layouts.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int fiPosition, View foConvertView, ViewGroup foParent) {
        // super may hand back a recycled view, so the name is set on every call.
        return showName(super.getView(fiPosition, foConvertView, foParent), fiPosition);
    }

    @Override
    public View getDropDownView(int fiPosition, View foConvertView, ViewGroup foParent) {
        return showName(super.getDropDownView(fiPosition, foConvertView, foParent), fiPosition);
    }

    /**
     * Index of the first country marked as default, 0 if none is.
     */
    public int getDefaultPosition() {
        // The first default wins; an empty list also gives 0.
        for (int liPosition = 0; liPosition < getCount(); liPosition++) {
            if (getItem(liPosition).isDefault()) {
                return liPosition;
            }
        }
        return 0;
    }

    /**
     * The framework layouts are a single TextView; ArrayAdapter fills it with toString(), so the
     * name replaces that text.
     */
    private View showName(View foView, int fiPosition) {
        ((TextView) foView).setText(getItem(fiPosition).getCountryName());
        return foView;
    }
}
