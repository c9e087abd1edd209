/*
 * Tests how AuthEditor turns loosely typed authorization input into AuthState: which values are
 * accepted, how refresh maps are converted and what reset clears.
 */
package com.dorbefen.locationmanager.config.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorbefen.locationmanager.config.state.AuthState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthEditorTest {

    @Test
    public void setAuthorizationTakesOnlyTheExpectedTypes() {
        Map<String, Object> config = new HashMap<>();
        config.put("accessToken", "a");
        // A number for refreshToken is not taken: it is not marked as explicitly set and stays the
        // empty default.
        config.put("refreshToken", 42);
        config.put("refreshUrl", "https://r.test");
        // The expiry given as the string "3600" is read as the long 3600.
        config.put("expires", "3600");
        config.put("strategy", "SAS");
        config.put("refreshHeaders", Collections.singletonMap("Authorization", "Bearer {accessToken}"));
        AuthEditor editor = new AuthEditor(new AuthState()).setAuthorization(config);
        assertFalse(editor.wasExplicitlySet("refreshToken"));
        AuthState s = editor.build();
        assertEquals("a", s.accessToken);
        assertEquals("", s.refreshToken);
        assertEquals("https://r.test", s.refreshUrl);
        assertEquals(3600L, s.expires);
        assertEquals("SAS", s.strategy);
        assertEquals("Bearer {accessToken}", s.refreshHeaders.get("Authorization"));
    }

    @Test
    public void refreshMapsAreNormalised() throws Exception {
        AuthEditor editor = new AuthEditor(new AuthState());
        // The nested JSON object is stored as a String, while the number 1 stays a number.
        editor.setRefreshPayload(new JSONObject().put("n", 1).put("nested", new JSONObject().put("k", "v")));
        // A plain string for refreshHeaders becomes a one-entry map under the key "value".
        editor.put("refreshHeaders", "abc");
        AuthState s = editor.build();
        assertEquals(1, s.refreshPayload.get("n"));
        assertEquals(String.class, s.refreshPayload.get("nested").getClass());
        assertEquals(Collections.singletonMap("value", "abc"), s.refreshHeaders);
    }

    @Test
    public void resetEmptiesTokensAndKeepsUrlAndStrategy() {
        AuthState base = new AuthEditor(new AuthState()).setAccessToken("a").setRefreshUrl("u").setStrategy("SAS").setExpires(9).build();
        // reset empties the access token and the expiry but keeps the refresh URL and strategy.
        AuthState s = new AuthEditor(base).reset().build();
        assertEquals("", s.accessToken);
        assertEquals(0L, s.expires);
        assertEquals("u", s.refreshUrl);
        assertEquals("SAS", s.strategy);
    }
}
