/*
 * Checks what a CynoVioPushMessage built from a push data map gives back. This covers the message
 * id, the badge, the title with markup, and the rich message's group, media and buttons. The other
 * two tests show how bad input is handled. An unparsable rich message yields null as a whole.
 * Inside a parsable one, an invalid group, media or button list drops only that part, and a
 * non-numeric badge falls back to 0.
 */
package com.cynovio.android.push.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CynoVioPushMessageTest {
    /**
     * The Robolectric application serves as the context for each message the tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dataMapWithRichMessageIsReadBack() {
        Map<String, String> data = new HashMap<>();
        data.put("messageId", "m-1");
        data.put("badge", "3");
        // With useHtmlStyle true, the title "<b>Hi</b>" is expected to come back as the plain text
        // "Hi".
        data.put("style", "{\"useHtmlStyle\":true}");
        data.put("richMessage", "{\"group\":{\"key\":\"g\",\"description\":\"Group\"},"
                + "\"media\":{\"mediaType\":\"IMAGE\",\"source\":\"https://example.invalid/a.png\"},"
                + "\"buttons\":[{\"buttonType\":\"OPEN_URL\",\"name\":\"Open\",\"link\":\"https://example.invalid\"}]}");

        // The arguments are the push type, the title, the body and the data map. Every part is
        // parsed in the constructor.
        CynoVioPushMessage message = new CynoVioPushMessage(context, "FCM", "<b>Hi</b>", "Body", data);

        assertEquals("m-1", message.getMessageId());
        // The badge string "3" comes back as the int 3.
        assertEquals(3, message.getBadgeNumber());
        assertEquals("Hi", message.getTitle().toString());
        RichMessage rich = message.getRichMessage();
        assertEquals("g", rich.getGroup().getKey());
        assertEquals(MediaInfo.MediaType.IMAGE, rich.getMedia().getMediaType());
        assertEquals(ButtonInfo.ButtonType.OPEN_URL, rich.getButtons().get(0).getButtonType());
        assertTrue(rich.getButtons().get(0).getLink().startsWith("https://"));
    }

    @Test
    public void malformedRichMessageIsDropped() {
        Map<String, String> data = new HashMap<>();
        data.put("richMessage", "{not json");

        // The data has no badge key, and the expected badge is 0.
        CynoVioPushMessage message = new CynoVioPushMessage(context, "FCM", "t", "b", data);

        assertNull(message.getRichMessage());
        assertEquals(0, message.getBadgeNumber());
    }

    @Test
    public void badFieldsLoseOnlyTheirOwnPart() {
        Map<String, String> data = new HashMap<>();
        // "many" is not a number, and the expected badge is 0, as when the key is absent.
        data.put("badge", "many");
        // Per the assertions below, an empty group key drops the group, a VIDEO media drops the
        // media, and a buttons object in place of an array gives an empty list. The largeIcon is
        // kept intact.
        data.put("richMessage", "{\"group\":{\"key\":\"\"},\"media\":{\"mediaType\":\"VIDEO\",\"source\":\"s\"},"
                + "\"largeIcon\":{\"source\":\"https://example.invalid/i.png\"},\"buttons\":{\"name\":\"not a list\"}}");

        CynoVioPushMessage message = new CynoVioPushMessage(context, "FCM", "t", "b", data);

        assertEquals(0, message.getBadgeNumber());
        RichMessage rich = message.getRichMessage();
        assertNull(rich.getGroup());
        assertNull(rich.getMedia());
        assertEquals("https://example.invalid/i.png", rich.getLargeIcon().getSource());
        assertTrue(rich.getButtons().isEmpty());
    }
}
