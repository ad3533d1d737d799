/*
 * Runs under Robolectric; its one test feeds UUIDs through GuidCollection.fromList and reads them
 * back out with toList.
 */
package com.renvaro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuidCollectionTest {
    /** Ids into the SOAP collection and back, in order; an empty list gives an empty collection. */
    @Test
    public void fromAndToListOfUuids() {
        // The two ids are in descending order (…02 before …01), so the equality check would fail
        // if the collection sorted them instead of keeping the order it was given.
        List<UUID> ids = Arrays.asList(UUID.fromString("6f1c2a10-0000-4000-8000-000000000002"),
                UUID.fromString("6f1c2a10-0000-4000-8000-000000000001"));
        GuidCollection collection = GuidCollection.fromList(ids);
        assertEquals(ids, collection.toList());
        assertTrue(GuidCollection.fromList(Collections.<UUID>emptyList()).toList().isEmpty());
    }
}
