/*
 * Loads, once per init call, the option lists for every profile attribute from paired string-array
 * resources: one array of codes and one of display texts. Each list is stored in a code-to-text
 * map under the attribute's key. The static init builds a new instance and makes it the shared
 * one, and the constructor does all the loading eagerly. After that the context is not used again.
 */
package ru.quavinia.android.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.quavinia.dating.R;

public class I18n {
    /**
     * Replaced on every init call, and each replacement rereads all resource arrays.
     */
    private static I18n instance;

    /**
     * Outer key is attribute.getKey(). Inner maps are LinkedHashMaps, so options keep resource
     * order. If two attributes returned the same key, the later put would replace the earlier
     * list.
     */
    private final Map<String, Map<String, String>> optionsByAttribute = new HashMap<>();

    private Context context;

    public static void init(Context context) {
        instance = new I18n(context);
    }

    /**
     * Some attributes share one codes array but take different value arrays, for example the
     * men/women wedding and money pairs. Matching code lists make their options line up by code.
     */
    private I18n(Context context) {
        this.context = context;
        loadOptions(Attributes.acquaintanceInterests, R.array.acquaintance_interests_codes, R.array.acquaintance_interests_values);
        loadOptions(Attributes.acquaintanceAges, R.array.acquaintance_ages_codes, R.array.acquaintance_ages_values);
        loadOptions(Attributes.boySexState, R.array.sex_state_b_codes, R.array.sex_state_b_values);
        loadOptions(Attributes.girlSexState, R.array.sex_state_g_codes, R.array.sex_state_g_values);
        loadOptions(Attributes.target, R.array.target_codes, R.array.target_values);
        loadOptions(Attributes.menWeddingStatus, R.array.in_wedding_codes, R.array.in_wedding_b_values);
        loadOptions(Attributes.womenWeddingStatus, R.array.in_wedding_codes, R.array.in_wedding_g_values);
        loadOptions(Attributes.partnerChildrenStatus, R.array.partner_children_codes, R.array.partner_children_values);
        loadOptions(Attributes.willingChildrenStatus, R.array.willing_children_codes, R.array.willing_children_values);
        loadOptions(Attributes.education, R.array.education_codes, R.array.education_values);
        loadOptions(Attributes.haveBaby, R.array.have_baby_codes, R.array.have_baby_values);
        loadOptions(Attributes.babyCount, R.array.baby_count_codes, R.array.baby_count_values);
        loadOptions(Attributes.menMoney, R.array.money_codes, R.array.money_b_values);
        loadOptions(Attributes.womenMoney, R.array.money_codes, R.array.money_g_values);
        loadOptions(Attributes.constitution, R.array.constitution_codes, R.array.constitution_values);
        loadOptions(Attributes.bodyArt, R.array.bodyart_codes, R.array.bodyart_values);
        loadOptions(Attributes.hair, R.array.hair_codes, R.array.hair_values);
        loadOptions(Attributes.hairOnBody, R.array.hair_on_body_codes, R.array.hair_on_body_values);
        loadOptions(Attributes.eyeColor, R.array.eye_codes, R.array.eye_values);
        loadOptions(Attributes.optics, R.array.optics_codes, R.array.optics_values);
        loadOptions(Attributes.dreamTime, R.array.dreamtime_codes, R.array.dreamtime_values);
        loadOptions(Attributes.religion, R.array.religion_codes, R.array.religion_values);
        loadOptions(Attributes.sociotype, R.array.sociotype_codes, R.array.sociotype_values);
        loadOptions(Attributes.appearance, R.array.appearance_codes, R.array.appearance_values);
        loadOptions(Attributes.income, R.array.income_codes, R.array.income_values);
        loadOptions(Attributes.habitation, R.array.habitation_codes, R.array.habitation_values);
        loadOptions(Attributes.menOrientations, R.array.orientation_b_codes, R.array.orientation_b_values);
        loadOptions(Attributes.womenOrientations, R.array.orientation_g_codes, R.array.orientation_g_values);
        loadOptions(Attributes.sexFrequently, R.array.sex_frequently_codes, R.array.sex_frequently_values);
        loadOptions(Attributes.property, R.array.property_codes, R.array.property_values);
        loadOptions(Attributes.animals, R.array.animals_codes, R.array.animals_values);
        loadOptions(Attributes.languages, R.array.languages_codes, R.array.languages_values);
        loadOptions(Attributes.addiction, R.array.addiction_codes, R.array.addiction_values);
        loadOptions(Attributes.source, R.array.source_codes, R.array.source_values);
    }

    /**
     * Pairs codes and values by index, so both arrays must be in the same order. Extra entries in
     * the longer array are dropped: 5 codes and 4 values give 4 options. A repeated code keeps its
     * first position but takes the later text.
     */
    private void loadOptions(Attributes attribute, int codesResId, int valuesResId) {
        String[] codes = context.getResources().getStringArray(codesResId);
        String[] values = context.getResources().getStringArray(valuesResId);
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0, size = Math.min(codes.length, values.length); i < size; i++) {
            String code = codes[i];
            String value = values[i];
            options.put(code, value);
        }
        optionsByAttribute.put(attribute.getKey(), options);
    }
}
