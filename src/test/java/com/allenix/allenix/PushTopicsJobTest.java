/*
 * Checks that launching with the served event subscribes its id as the only push topic and drops a
 * topic saved before.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allenix.allenix.components.AllenixManager;

import org.junit.Test;

import java.util.Collections;

public class PushTopicsJobTest extends ServedAppTest {

    @Test
    public void theEventTopicIsSubscribedAndStaleTopicsDropped() throws Exception {
        // A stored topic that the served content does not name.
        AllenixApp.get().getPrefs().put("SubscribedFirebaseTopicsKey", "[\"last-season\"]");
        launchWithEventContent();
        assertTrue(AppStart.waitFor(() -> Collections.singletonList("demo-event")
                .equals(AllenixManager.getInstance().getEventManager().getSubscribedTopics())));
    }
}
