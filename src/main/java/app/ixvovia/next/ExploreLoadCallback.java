/*
 * JsonResult callback that forwards a loaded response to MainActivity.exploreLoaded along with the
 * key captured when it was built.
 */
package app.ixvovia.next;

import org.json.JSONObject;

class ExploreLoadCallback implements MainActivity.JsonResult {
    final MainActivity activity;
    final String key;

    ExploreLoadCallback(MainActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void done(JSONObject outer) {
        activity.exploreLoaded(key, outer);
    }
}
