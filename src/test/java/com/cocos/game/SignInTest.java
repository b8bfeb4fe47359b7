/*
 * Checks Facebook and LINE sign-in and Facebook sharing. All of these start other activities and
 * answer the game through lobbyEventManager.EventListenerFromJava lines. Each login test takes the
 * started request from the shadow activity and hands a result back with answer(). onActivityResult
 * then turns that result into a JSON event, which lastEvent parses. A successful login carries a
 * token, while a cancelled one carries only a status.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.login.LoginManager;
import com.facebook.share.ShareDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.List;

public class SignInTest extends GameTestBase {
    private static JSONObject lastEvent() throws Exception {
        List<String> told = told();
        String event = told.get(told.size() - 1);
        assertTrue(event, event.startsWith("lobbyEventManager.EventListenerFromJava(`"));
        // The JSON runs from the first backquote to the last one, so the whole event object is
        // parsed.
        return new JSONObject(event.substring(event.indexOf('`') + 1, event.lastIndexOf('`')));
    }

    private void answer(IntentForResult request, int resultCode, Intent data) {
        // Delivers a result for the given request back to the activity, as the launched screen
        // would when it finishes.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    @Test
    public void facebookLoginGivesTheTokenOrACancel() throws Exception {
        assertTrue(AppActivity.facebookLogin("[\"public_profile\",\"email\"]"));
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The permissions arrive as a JSON array string and are passed on, in the same order, as
        // the request's list extra.
        assertEquals(Arrays.asList("public_profile", "email"), login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        answer(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-1"));
        JSONObject event = lastEvent();
        assertEquals("facebookLogin", event.getString("type"));
        assertEquals("fb-token-1", event.getString("token"));
        assertEquals("fb-token-1", AppActivity.getFbToken());

        AppActivity.facebookLogOut();
        // Logging out resets the stored token to an empty string.
        assertEquals("", AppActivity.getFbToken());

        AppActivity.facebookLogin("[\"public_profile\"]");
        answer(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        event = lastEvent();
        assertEquals("cancel", event.getString("status"));
        assertFalse(event.has("token"));

        // A permission string that is not valid JSON makes facebookLogin return false without
        // starting anything.
        assertFalse(AppActivity.facebookLogin("[public_profile"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void facebookSharesTheLinkAndTheScreen() {
        AppActivity.facebookShareLink();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareDialog.ACTION_SHARE, link.getAction());
        // The shared link ends with id= followed by the app's package name.
        assertTrue(link.getParcelableExtra("link", android.net.Uri.class).toString().endsWith("id=" + app.getPackageName()));
        AppActivity.facebookSharePhoto();
        Bitmap photo = shadowOf(activity).getNextStartedActivity().getParcelableExtra("photo", Bitmap.class);
        assertNotNull("a picture of the game's screen", photo);
        // The photo has the same width as the window's decor view.
        assertEquals(activity.getWindow().getDecorView().getWidth(), photo.getWidth());
    }

    @Test
    public void lineLoginAnswersThroughOnActivityResult() throws Exception {
        assertTrue(AppActivity.lineLogin(1));
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // LINE login starts for a result with request code 105. RESULT_OK is answered with SUCCESS
        // plus the userId and accessToken, and RESULT_CANCELED with CANCEL and no token.
        assertEquals(105, login.requestCode);
        answer(login, Activity.RESULT_OK, new Intent().putExtra("userId", "U1234").putExtra("accessToken", "line-token-1"));
        JSONObject event = lastEvent();
        assertEquals("lineLogin", event.getString("type"));
        assertEquals("SUCCESS", event.getString("status"));
        assertEquals("U1234", event.getString("userId"));
        assertEquals("line-token-1", event.getString("accessToken"));

        AppActivity.lineLogin(1);
        answer(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        assertEquals("CANCEL", lastEvent().getString("status"));
        assertFalse(lastEvent().has("accessToken"));
    }
}
