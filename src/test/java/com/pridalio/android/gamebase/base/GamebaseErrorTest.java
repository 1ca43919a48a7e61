/*
 * Checks how server error codes map to client codes, where the API name can change the result, and
 * how appended messages and the success rule work.
 */
package com.pridalio.android.gamebase.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamebaseErrorTest {

    @Test
    public void serverCodesMapToClientCodes() {
        assertEquals(GamebaseError.BANNED_MEMBER, GamebaseError.newClientErrorCode(-4010205, "TokenLogin"));
        assertEquals(GamebaseError.SERVER_REMOTE_SYSTEM_ERROR, GamebaseError.newClientErrorCode(-5000002, "any"));
        assertEquals(GamebaseError.AUTH_ADD_MAPPING_FORCIBLY_DIFFERENT_IDP, GamebaseError.newClientErrorCode(-4000410, "any"));
        // The same server code, -4000404, maps to different client codes for tokenLogin and
        // addMapping.
        assertEquals(GamebaseError.AUTH_TOKEN_LOGIN_FAILED, GamebaseError.newClientErrorCode(-4000404, "tokenLogin"));
        assertEquals(GamebaseError.AUTH_ADD_MAPPING_FAILED, GamebaseError.newClientErrorCode(-4000404, "addMapping"));
    }

    @Test
    public void appendedMessageAndSuccessRule() {
        GamebaseException error = GamebaseError.newErrorWithAppendMessage("domain", GamebaseError.NOT_INITIALIZED, "x");
        // The extra text is appended in parentheses to the code's own message.
        assertEquals("The Gamebase SDK must be initialized (x)", error.getMessage());
        assertEquals(GamebaseError.NOT_INITIALIZED, error.getCode());
        assertFalse(GamebaseError.isSuccess(error));
        // A null error counts as success.
        assertTrue(GamebaseError.isSuccess(null));
        assertTrue(GamebaseError.isSuccess(new GamebaseException("d", GamebaseError.SUCCESS, "ok")));
    }
}
