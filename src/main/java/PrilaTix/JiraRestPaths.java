/*
 * Builds a two-level lookup of REST path templates once per process: the outer key names a
 * resource such as "issues", the inner key is an OP_ constant, and the value is a relative path
 * whose braces mark placeholders. initEndpoints must run before endpoints is read, since the field
 * stays null until then. The table is filled as a local map under a lock and assigned to the
 * volatile field in one step.
 */
package PrilaTix;

import java.util.Hashtable;

/**
 * Enumeration of Rest API endpoints for commands in Jira
 * 
 */
public class JiraRestPaths {

	/**
	 * These are the inner-table keys; an operation a resource lacks simply has no entry, so
	 * looking up a pair such as issues with OP_SELECT_SINGLE returns null.
	 */
	public static final String OP_SELECT 				= "SELECT";
	public static final String OP_SELECT_SINGLE			= "SELECT_SINGLE";	
	public static final String OP_SELECT_JQL			= "SELECT_JQL";
	public static final String OP_SELECT_BYISSUE		= "SELECT_BYISSUE";
	public static final String OP_INSERT 				= "INSERT";
	public static final String OP_DELETE 				= "DELETE";
	public static final String OP_UPDATE 				= "UPDATE";
	 
    /**
     * Volatile so that the reference written at the end of initEndpoints is seen with all its
     * entries by threads that read it without taking the lock.
     */
    public static volatile Hashtable<String, Hashtable<String, String>> endpoints = null; 	 
	
	public static Object  lock=new Object();
 	 
	/**
	 * Initialisation of the endpoints list
	 * 
	 */
	public static void initEndpoints() {
		// This unlocked check lets every call after the first return without synchronizing.
		if (endpoints == null) {
			synchronized(lock) {
				// The second check under the lock stops a thread that waited on the lock from
				// rebuilding a table another thread has just finished.
				if (endpoints == null) {
					// This local shadows the static field, so every put below fills an unpublished
					// map and readers never see it half-filled.
					Hashtable<String, Hashtable<String, String>> endpoints = new Hashtable<String, Hashtable<String, String>>();
					
					// COMMENTS
					Hashtable<String, String> comments = new Hashtable<String, String>();
					// Selecting comments across issues goes through search with a fixed expand and
					// field filter; per-issue reads use OP_SELECT_BYISSUE.
					comments.put(OP_SELECT, "search?expand=comment&fields=comment");  
					// {issueid} and {id} stay as literal text; substituting them is left to the
					// caller.
					comments.put(OP_SELECT_BYISSUE, "issue/{issueid}/comment");
					comments.put(OP_SELECT_SINGLE, "issue/{issueid}/comment/{id}");
					comments.put(OP_INSERT, "issue/{issueid}/comment");
					comments.put(OP_UPDATE, "issue/{issueid}/comment/{id}");
					comments.put(OP_DELETE, "issue/{issueid}/comment/{id}");					
					endpoints.put("comments", comments);
					
					// ISSUES
					Hashtable<String, String> issues = new Hashtable<String, String>();
					issues.put(OP_SELECT, "search");  
					issues.put(OP_INSERT, "issue");
					issues.put(OP_UPDATE, "issue/{id}");
					issues.put(OP_DELETE, "issue/{id}");					
					endpoints.put("issues", issues);
					
					// DASHBOARDS
					Hashtable<String, String> dashboards = new Hashtable<String, String>();
					dashboards.put(OP_SELECT, "dashboard");  
					dashboards.put(OP_SELECT_SINGLE, "dashboard/{id}");
					endpoints.put("dashboards", dashboards);
										
					// GROUPS
					Hashtable<String, String> groups = new Hashtable<String, String>();
					groups.put(OP_SELECT, "groups/picker");  
					endpoints.put("groups", groups);
					
					// ISSUETYPES
					Hashtable<String, String> issuetypes = new Hashtable<String, String>();
					issuetypes.put(OP_SELECT, "issuetype");
					issuetypes.put(OP_SELECT_SINGLE, "issuetype/{id}");
					issuetypes.put(OP_INSERT, "issuetype");
					issuetypes.put(OP_UPDATE, "issuetype/{id}");
					issuetypes.put(OP_DELETE, "issuetype/{id}");					
					endpoints.put("issuetypes", issuetypes);					
					
					// PROJECT ROLES
					Hashtable<String, String> roles = new Hashtable<String, String>();
					// Role listing is scoped by {projectid}, while update and delete address
					// role/{id} with no project in the path.
					roles.put(OP_SELECT, "project/{projectid}/role");
					roles.put(OP_UPDATE, "role/{id}");
					roles.put(OP_DELETE, "role/{id}");					
					endpoints.put("roles", roles);					
					
					// PROJECT ROLE DETAILS
					Hashtable<String, String> roledetails = new Hashtable<String, String>();
					roledetails.put(OP_SELECT, "project/{projectid}/role/{id}");
					endpoints.put("roledetails", roledetails);					
					
					// PROJECTS
					Hashtable<String, String> projects = new Hashtable<String, String>();
					projects.put(OP_SELECT, "project");
					projects.put(OP_SELECT_SINGLE, "project/{id}");
					projects.put(OP_INSERT, "project");
					projects.put(OP_UPDATE, "project/{id}");
					projects.put(OP_DELETE, "project/{id}");					
					endpoints.put("projects", projects);					
					
					// VOTES
					Hashtable<String, String> votes = new Hashtable<String, String>();
					// Select, insert and delete share one path here, as for watchers, so the path
					// alone does not tell these operations apart.
					votes.put(OP_SELECT, "issue/{issueid}/votes");  
					votes.put(OP_INSERT, "issue/{issueid}/votes");
					votes.put(OP_DELETE, "issue/{issueid}/votes");					
					endpoints.put("votes", votes);
										
					// USERS
					Hashtable<String, String> users = new Hashtable<String, String>();
					users.put(OP_SELECT, "user/search");  
					endpoints.put("users", users);

					// MY PERMISSIONS
					Hashtable<String, String> mypermissions = new Hashtable<String, String>();
					mypermissions.put(OP_SELECT, "mypermissions");  
					endpoints.put("mypermissions", mypermissions);
					
					// WATCHERS
					Hashtable<String, String> watchers = new Hashtable<String, String>();
					watchers.put(OP_SELECT, "issue/{issueid}/watchers");  
					watchers.put(OP_INSERT, "issue/{issueid}/watchers");
					watchers.put(OP_DELETE, "issue/{issueid}/watchers");					
					endpoints.put("watchers", watchers);

					// WORKFLOWS
					Hashtable<String, String> workflows = new Hashtable<String, String>();
					workflows.put(OP_SELECT, "workflow");  
					endpoints.put("workflows", workflows);
					
					// FIELDS
					Hashtable<String, String> fields = new Hashtable<String, String>();
					fields.put(OP_SELECT, "field");  
					fields.put(OP_INSERT, "field");
					endpoints.put("fields", fields);
					
					// CONFIGURATION
					Hashtable<String, String> configuration = new Hashtable<String, String>();
					configuration.put(OP_SELECT, "configuration");  
					endpoints.put("configuration", configuration);					

					// ATTACHMENTS
					Hashtable<String, String> attachments = new Hashtable<String, String>();
					// OP_SELECT_JQL adds a {jql} placeholder inside the query string; nothing here
					// encodes the query text that replaces it.
					attachments.put(OP_SELECT, "search?expand=attachment&fields=attachment");  
					attachments.put(OP_SELECT_JQL, "search?jql={jql}&expand=attachment&fields=attachment");
					attachments.put(OP_DELETE, "attachment/{id}");
					endpoints.put("attachments", attachments);					
					
					// WORKLOGS
					Hashtable<String, String> worklogs = new Hashtable<String, String>();
					// Worklogs map the same six operations and path shapes as comments, with
					// worklog in place of comment.
					worklogs.put(OP_SELECT, "search?expand=worklog&fields=worklog");  
					worklogs.put(OP_SELECT_BYISSUE, "issue/{issueid}/worklog");
					worklogs.put(OP_SELECT_SINGLE, "issue/{issueid}/worklog/{id}");
					worklogs.put(OP_INSERT, "issue/{issueid}/worklog");
					worklogs.put(OP_UPDATE, "issue/{issueid}/worklog/{id}");
					worklogs.put(OP_DELETE, "issue/{issueid}/worklog/{id}");
					endpoints.put("worklogs", worklogs);					
					
					// ISSUE CHANGELOGS
					Hashtable<String, String> issuechangelogs = new Hashtable<String, String>();
					// Changelogs, transitions, fix versions and subtasks are read-only: each has a
					// plain search and a JQL search that differ only in the expanded field.
					issuechangelogs.put(OP_SELECT, "search?expand=changelog&fields=changelog");  
					issuechangelogs.put(OP_SELECT_JQL, "search?jql={jql}&expand=changelog&fields=changelog");
					endpoints.put("issuechangelogs", issuechangelogs);

					// ISSUE TRANSITIONS
					Hashtable<String, String> issuetransitions = new Hashtable<String, String>();
					issuetransitions.put(OP_SELECT, "search?expand=transitions&fields=transitions");  
					issuetransitions.put(OP_SELECT_JQL, "search?jql={jql}&expand=transitions&fields=transitions");
					endpoints.put("issuetransitions", issuetransitions);
					
					// ISSUE FIX VERSIONS
					Hashtable<String, String> issuefixversions = new Hashtable<String, String>();
					issuefixversions.put(OP_SELECT, "search?expand=fixVersions&fields=fixVersions");  
					issuefixversions.put(OP_SELECT_JQL, "search?jql={jql}&expand=fixVersions&fields=fixVersions");
					endpoints.put("issuefixversions", issuefixversions);
					
					// ISSUE SUB TASKS
					Hashtable<String, String> issuesubtasks = new Hashtable<String, String>();
					issuesubtasks.put(OP_SELECT, "search?expand=subtasks&fields=subtasks");  
					issuesubtasks.put(OP_SELECT_JQL, "search?jql={jql}&expand=subtasks&fields=subtasks");
					endpoints.put("issuesubtasks", issuesubtasks);										
					
					// Publishing the finished map is the last step; moving any put after this line
					// would let other threads see an incomplete table.
					JiraRestPaths.endpoints = endpoints;
				}
			}
		}
	}
}
