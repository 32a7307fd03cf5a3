package lv.bravinia.norgate.norgatebasic;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Test helper: what a screen shows, as its activity name and the texts and hints of its visible views;
 * a module opened from the main screen's drawer.
 */
final class Screens {

    /** Opens a module of the navigation drawer and returns its fragment once its view is made. */
    static Fragment openModule(BraviNia main, int item) throws InterruptedException {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        StandInServer.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch).getView() != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
    }

    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName());
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                out.append("\n  ").append(view.getClass().getSimpleName()).append(": ").append(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
