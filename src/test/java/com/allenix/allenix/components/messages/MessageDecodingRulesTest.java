/*
 * Pins how BaseMessage.decodeMessage turns a hex packet into a typed message. It checks which
 * class comes back, the field values read from the packet, and how CUSTOM packets split by
 * sub-type. It also checks what happens on unknown types and on packets too short for their
 * fields. Results are cast straight to the expected class, so a wrong class fails with
 * ClassCastException.
 */
package com.allenix.allenix.components.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageDecodingRulesTest {

    @Test
    public void theTypeCharacterChoosesTheMessageAndItsFields() {
        // The second argument differs between calls here, and no assertion reads it.
        HeartbeatMessage heartbeat = (HeartbeatMessage) BaseMessage.decodeMessage("BA115001100041478000010000000000", -70);
        assertEquals(120, heartbeat.getBPM());
        assertEquals(1, heartbeat.getBeatMode());
        assertEquals(10, heartbeat.getHeartbeatTimeout());
        assertEquals(1, heartbeat.getStandbyMode());
        assertEquals(1, heartbeat.getShowId());

        ColorSceneMessage scene = (ColorSceneMessage) BaseMessage.decodeMessage("BA115001120130102030000007000000", 0);
        assertEquals(1, scene.getSceneNum());
        assertTrue(scene.getRandomGradient() && scene.getRandomBlink());
        assertEquals(Arrays.asList(1, 2, 3), scene.getColorIds());
        assertEquals(7, scene.getGradientSpeed());

        StopMessage stop = (StopMessage) BaseMessage.decodeMessage("BA115001166520000000000000000000", 0);
        assertEquals(101, stop.getSceneNum());
        assertEquals(StopMessage.StopType.AllOnCue, stop.getStopType());

        RedBullStatMessage redBull = (RedBullStatMessage) BaseMessage.decodeMessage("BA1150011DD520000000000000000000", 0);
        assertEquals("LITES (150CC) FINALS Race 2", redBull.notificationTitle());

        UFCStatMessage stat = (UFCStatMessage) BaseMessage.decodeMessage("BA1150011C0A00010002005007000001", 0);
        assertEquals(1, stat.getStatId());
        assertTrue(stat.sendNotification());
    }

    @Test
    public void customMessagesSplitBySubType() {
        NotificationMessage notification = (NotificationMessage) BaseMessage.decodeMessage("BA1150011E0001C00120000000000000", 0);
        assertEquals(NotificationMessage.NotificationMessageType.EventDefined, notification.getNotificationMessageType());
        assertEquals(0x12, notification.getNotificationMessageId());
        assertTrue(notification.hasNotification() && notification.hasAlert());
        assertFalse(notification.hasImage());

        ScriptMessage script = (ScriptMessage) BaseMessage.decodeMessage("BA1150011E0200000420500000000000", 0);
        assertEquals("script ids lose their leading zeros", "420", script.scriptId());
        assertEquals(ScriptMessage.ScriptMessageCommandType.Stop, script.command());

        // Chunk number 3 with a count of 2 is accepted as it is; the decoder does not hold the
        // number within the count.
        ProgramGuideMessage guide = (ProgramGuideMessage) BaseMessage.decodeMessage("BA1150011E01" + "A" + "0C2" + "0000000000000000", 0);
        assertTrue(guide.isChunked());
        assertEquals(2, guide.getUpdateId());
        assertEquals(3, guide.getChunkNumber());
        assertEquals(2, guide.getChunkCount());
        assertEquals("payload from bit 64, less the last bit", 63, guide.getBinaryDataString().length());

        // Works on the 12-character header alone, and an unlisted sub-type gives Unknown rather
        // than null.
        assertEquals(BaseMessage.CustomSubType.Unknown, BaseMessage.getCustomSubType("BA1150011E07"));
    }

    @Test
    public void unknownTypesAndShortPacketsAreNotDecodedAsContent() {
        // An unknown type gives null, unlike the short packets below, which still decode.
        assertNull("type F is no message type", BaseMessage.decodeMessage("BA1150011F0000000000000000000000", 0));
        BaseMessage truncated = BaseMessage.decodeMessage("BA1150011", 0);
        // Short input does not fail: a HeartbeatMessage with zero fields comes back, so callers
        // cannot use null to spot a truncated packet.
        assertEquals("no type character: read as 0", HeartbeatMessage.class, truncated.getClass());
        // Its type reports CUSTOM, not the kind its class stands for.
        assertEquals(BaseMessage.MessageType.CUSTOM, truncated.getType());
        assertEquals(0, ((HeartbeatMessage) truncated).getBPM());
        BaseMessage shortScene = BaseMessage.decodeMessage("BA11500112", 0);
        assertTrue(shortScene instanceof ColorSceneMessage);
        // Missing colour ids come back as null, not as an empty list.
        assertNull(((ColorSceneMessage) shortScene).getColorIds());
        assertEquals(BaseMessage.MessageType.CUSTOM, shortScene.getType());
    }
}
