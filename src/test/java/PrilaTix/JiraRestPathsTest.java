package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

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
}
