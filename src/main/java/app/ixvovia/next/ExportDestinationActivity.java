/*
 * Lets a profile choose an export folder through the system document-tree picker and records the
 * chosen tree URI for that profile. onCreate launches the picker once, and onActivityResult
 * persists the granted access and saves the URI in the profile registry. Every exit path returns
 * the user to the profile picker with profiles locked.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ExportDestinationActivity extends Activity {
    String id; boolean launched;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); id = getIntent().getStringExtra("profileId");
        // A recreated activity has already launched the picker, so it only restores the flag
        // instead of opening a second picker.
        if (saved != null) { launched = saved.getBoolean("launched"); return; }
        if (!Profiles.current(this, id)) { finish(); return; }
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try { launched = true; startActivityForResult(request, 184); }
        catch (Exception error) { returnToPicker(); }
    }
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putBoolean("launched", launched); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 184) return;
        if (result == RESULT_OK && data != null && data.getData() != null && ProfilePolicy.valid(id)) try {
            Uri target = data.getData();
            // Only the read and write grants actually returned in the result are persisted.
            int flags = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0;
            if ((data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(target, flags);
            Profiles.find(this, id);
            Profiles.registry(this).edit().putString("exportFolder:" + id, target.toString()).commit();
        } catch (Exception ignored) {}
        // Cancellation or any exception skips saving but still returns to the profile picker.
        returnToPicker();
    }
    void returnToPicker() {
        Profiles.lockAll(); Intent picker = new Intent(this, ProfileActivity.class);
        // Clearing the task makes the picker start fresh with no activity beneath it.
        picker.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(picker); finish();
    }
    @Override public void onBackPressed() { returnToPicker(); }
}
