/*
 * Reads the preference again on every call, so a scene stored later shows on the next call; a
 * non-string value under that key makes getString throw ClassCastException.
 */
package app.settings.scene;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Gives the scene name that the user has chosen, as kept in the app's default SharedPreferences
 * under "sceneName". When nothing is stored, it gives the engine's own default, "Waterfall".
 */
public class SceneProvider {
    public Context context;

    public SceneProvider(Context context) {
        this.context = context;
    }

    public String getSceneName() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString("sceneName", "Waterfall");
    }
}
