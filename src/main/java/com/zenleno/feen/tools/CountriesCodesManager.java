package com.zenleno.feen.tools;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenleno.feen.R;

/**
 * The countries of R.array.countries_names with their dialling codes (R.array.countries_codes, the
 * same order), shown in a spinner.
 */
public class CountriesCodesManager {

    public interface OnCountrySelected {
        /**
         * @param code the selected country's dialling code, digits only (e.g. "20")
         */
        void selected(String code);
    }

    /**
     * Fills spinner with the countries' names and hands the selected country's code to
     * onCountrySelected: at once for the initial selection, then on every selection.
     */
    public static void getCountriesCodes(Context context, Spinner spinner, final OnCountrySelected onCountrySelected) {
        String[] names = context.getResources().getStringArray(R.array.countries_names);
        final String[] codes = context.getResources().getStringArray(R.array.countries_codes);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (onCountrySelected != null && position >= 0 && position < codes.length)
                    onCountrySelected.selected(getCode(codes, position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spinner.setOnItemSelectedListener(listener);
        listener.onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
    }

    private static String getCode(String[] codes, int position) {
        return codes[position].replaceAll("[^0-9]", "");
    }
}
