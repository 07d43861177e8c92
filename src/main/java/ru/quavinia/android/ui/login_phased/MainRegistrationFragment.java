/*
 * Holds the registration container and lets other code drive it through static methods. Those
 * methods reach the live fragment through a static reference that is set on create and resume and
 * cleared on destroy. showStage records the stage in AppPreferences and, for stage 1 only, swaps
 * in the code screen. hideKeyboard posts to the fragment's view.
 */
package ru.quavinia.android.ui.login_phased;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.dating.R;

/**
 * Hosts the registration stages in its container. The stage is kept in AppPreferences, and only
 * stage 1, the phone code, has a screen here.
 */
public class MainRegistrationFragment extends Fragment {

    /**
     * The latest created or resumed fragment, or null. When it is null, the static methods leave
     * the screen untouched.
     */
    private static MainRegistrationFragment instance;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_registration, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Another instance may have registered itself since, so only this fragment's own reference
        // is cleared.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Stores the stage. Stage 1 also shows CodeConfirmFragment with args in the current instance,
     * when there is one.
     */
    public static void showStage(int stage, Bundle args) {
        AppPreferences.getInstance().setRegistrationStage(stage);
        // With no live fragment the stage is still stored, but nothing is shown.
        if (stage == 1 && instance != null) {
            CodeConfirmFragment fragment = new CodeConfirmFragment();
            fragment.setArguments(args);
            instance.getChildFragmentManager().beginTransaction()
                    .replace(R.id.registration_container, fragment)
                    .commit();
        }
    }

    /**
     * May be called from any thread. The keyboard is hidden on the view's thread.
     */
    public static void hideKeyboard() {
        // Read once into a local so the later checks and the posted action see the same fragment,
        // even if onDestroy clears the field meanwhile.
        MainRegistrationFragment fragment = instance;
        View view = fragment == null ? null : fragment.getView();
        if (view != null) {
            view.post(() -> AndroidUtils.hideKeyboard(view));
        }
    }
}
