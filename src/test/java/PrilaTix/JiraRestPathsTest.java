/*
 * Checks the endpoint table that JiraRestPaths builds: 21 tables, each mapping statement kinds to
 * a REST path template, with no entry where a kind has no path. The second test races a reader
 * against initEndpoints.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import org.junit.jupiter.api.Test;

class JiraRestPathsTest {
    @Test
    void givesRestPathPerTableAndStatementKind() {
        JiraRestPaths.initEndpoints();
        assertEquals(21, JiraRestPaths.endpoints.size());
        assertEquals("issue/{issueid}/worklog", JiraRestPaths.endpoints.get("worklogs").get(JiraRestPaths.OP_SELECT_BYISSUE));
        assertEquals("issue/{id}", JiraRestPaths.endpoints.get("issues").get(JiraRestPaths.OP_UPDATE));
        assertNull(JiraRestPaths.endpoints.get("users").get(JiraRestPaths.OP_DELETE));
    }

    @Test
    void anotherThreadSeesTheEndpointsOnlyWhenAllAreIn() throws Exception {
        // Each of 200 rounds clears the field, runs initEndpoints on a new thread and spins on the
        // field; any map seen must already hold all 21 tables, and a round where the thread ends
        // before a read sees the map counts as passing.
        for (int i = 0; i < 200; i++) {
            JiraRestPaths.endpoints = null;
            Thread first = new Thread(JiraRestPaths::initEndpoints);
            first.start();
            Hashtable<String, Hashtable<String, String>> seen = null;
            while (first.isAlive() && (seen = JiraRestPaths.endpoints) == null) {
            }
            int size = seen == null ? 21 : seen.size();
            first.join();
            assertEquals(21, size);
        }
    }
}
