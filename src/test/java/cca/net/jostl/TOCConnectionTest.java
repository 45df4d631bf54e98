package cca.net.jostl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.junit.Test;

public class TOCConnectionTest {

    @Test
    public void configGivesGroupsPermitDenyAndMode() {
        TOCConnection connection = new TOCConnection();
        connection.processConfig("m:3\ng:Friends\nb:bob\nb:Carol Ann\ng:Work\nb:dave\np:erin\nd:frank\ndone:\n");
        Map<String, String> groups = new HashMap<>();
        for (Iterator i = connection.getBuddyList(); i.hasNext();) {
            TOCBuddy buddy = (TOCBuddy) i.next();
            groups.put(buddy.getName(), buddy.getGroup());
        }
        assertEquals("Friends", groups.get("bob"));
        assertEquals("Friends", groups.get("Carol Ann"));
        assertEquals("Work", groups.get("dave"));
        assertTrue(connection.isBuddyOnPermit(connection.getBuddy("erin")));
        assertTrue(connection.isBuddyOnDeny(connection.getBuddy("frank")));
        assertFalse(connection.isBuddyOnPermit(connection.getBuddy("carolann")));
        assertFalse(connection.isBuddyOnDeny(connection.getBuddy("bob")));
        assertEquals(3, connection.getPermitMode());
    }
}
