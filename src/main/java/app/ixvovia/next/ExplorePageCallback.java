/*
 * JsonResult callback for a further explore page: it passes the base key and skip offset fixed at
 * construction, plus the response, to exploreAppendPage.
 */
package app.ixvovia.next;

import org.json.JSONObject;

class ExplorePageCallback implements MainActivity.JsonResult {
    final MainActivity activity;
    final String baseKey;
    final int skip;

    ExplorePageCallback(MainActivity activity, String baseKey, int skip) {
        this.activity = activity;
        this.baseKey = baseKey;
        this.skip = skip;
    }

    @Override
    public void done(JSONObject outer) {
        activity.exploreAppendPage(baseKey, skip, outer);
    }
}
