/*
 * Keeps a fixed, in-memory catalog of XML table-definition scripts and hands them out by file
 * name. A static initializer builds every script string once, when the class loads, and stores
 * each one in a per-schema Hashtable. That Hashtable sits in a static map under the upper-case
 * schema name. The factories forJira and forSchema each return a new registry whose tables field
 * points at that shared inner map, or at an empty map when the schema is unknown. Callers then use
 * getTable, hasTable and getTableNames, which only read that map, so a registry must come from a
 * factory before any lookup.
 */
package PrilaTix;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Embedded RSD table scripts, grouped by schema name and keyed by the upper-case script file name.
 */
public class RsbSchemaRegistry {

  /**
   * Maps an upper-case schema name to its table map. Only the static initializer fills it, and it
   * registers the single key "JIRA"; forSchema reads it but never adds to it. Because it is
   * static, every registry shares it, and Hashtable synchronizes each individual call. Hashtable
   * rejects null keys and null values with a NullPointerException; every entry stored below is a
   * non-null literal, so each put succeeds.
   */
  private static Hashtable<String, Hashtable<String, String>> schemas = new Hashtable<String, Hashtable<String, String>>();
  /**
   * Script lookup map for this registry, keyed by names such as "ATTACHMENTS.RSD". It starts as a
   * fresh empty map, and that empty map stays in place when forSchema gets an unknown schema. For
   * a known schema it is replaced by the same map object stored in schemas, so registries for one
   * schema share a single map rather than copies. No code in this class writes to it after
   * construction.
   */
  private Hashtable<String, String> tables = new Hashtable<String, String>();
  /**
   * Private, so instances exist only through forJira or forSchema. A registry built here alone
   * would keep the empty tables map and answer null, false or an empty array to every lookup.
   */
  private RsbSchemaRegistry() {}

  static {
    // This local shadows the instance field of the same name. A static block cannot reach instance
    // fields, so every put below goes into this local map and not into any registry object.
    Hashtable<String, String> tables = new Hashtable<String, String>();
    // The map is registered before it is filled. schemas holds a reference to this map, so the
    // puts that follow are visible through schemas. "JIRA".toUpperCase() yields "JIRA", the same
    // form forSchema builds from its argument, so forSchema("jira") and forSchema("Jira") both
    // find this entry.
    schemas.put("JIRA".toUpperCase(), tables);
    // A single holder reused for each script text in turn. Each block below overwrites it with a
    // new literal and then stores it, so the value stored under a key is always the literal
    // assigned just before that put.
    String content = null;

    // Attachments script. Java joins the pieces with nothing between them, so the stored text is
    // one long line of XML; the runs of spaces and the \t escapes only pad attributes inside tags.
    // Id is the key. IssueId and IssueKey reference Issues columns, name a URL parameter and list
    // their operators. An XML parser decodes entities in that list, so "=,&lt;&gt;,&gt;" reads as
    // "=,<>,>". The sets aim XPath at /json/issues, repeat on key, descend into fields/attachment
    // and mark IsSearch true. There is only a GET script.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    	"    <rsb:info title=\"Attachments\" description=\"Query the available Attachments in JIRA.\">"+
    	"        <attr name=\"Id\"                 xs:type=\"string\"     other:outputname=\"attachment_Id\"                   key=\"true\" \t\t\t\t\t\t\t\t      desc=\"The Id of the  attachment.\"                        />"+
    	"        <attr name=\"IssueId\"            xs:type=\"integer\"                                            references=\"Issues.Id\"             desc=\"The issue Id of the attachment.\"                   other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"   other:urlname=\"id\" />"+
    	"        <attr name=\"IssueKey\"           xs:type=\"string\"                                             references=\"Issues.Key\"            desc=\"The key of the issue.\"                             other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"   other:urlname=\"key\"/>"+
    	"        <attr name=\"Filename\"           xs:type=\"string\"     other:outputname=\"attachment_Filename\"             \t\t\t\t\t\t\t                      desc=\"The filename of the attachment.\"                   />"+
    	"        <attr name=\"AuthorName\"         xs:type=\"string\"     other:outputname=\"attachment_Author_Name\"          references=\"Users.Name\"            desc=\"The name of the author of the attachment.\"         />"+
    	"        <attr name=\"AuthorKey\"          xs:type=\"string\"     other:outputname=\"attachment_Author_Key\"           references=\"Users.Key\"             desc=\"The key of the author.\"                            />"+
    	"        <attr name=\"AuthorDisplayName\"  xs:type=\"string\"     other:outputname=\"attachment_Author_DisplayName\"   references=\"Users.DisplayName\"     desc=\"The display name of the author of the attachment.\" />"+
    	"        <attr name=\"Created\"            xs:type=\"datetime\"   other:outputname=\"attachment_Created\"                                                 desc=\"The creation date of the attachment.\"              />"+
    	"        <attr name=\"Size\"               xs:type=\"integer\"    other:outputname=\"attachment_Size\"                                                    desc=\"The size of the attachment.\"                       />"+
    	"        <attr name=\"MimeType\"           xs:type=\"string\"     other:outputname=\"attachment_MimeType\"                                                desc=\"The MIME type of the attachment.\"                  />"+
    	"        <attr name=\"Content\"            xs:type=\"string\"     other:outputname=\"attachment_Content\"                                                 desc=\"The content of the attachment.\"                    />"+
    	"        <attr name=\"Thumbnail\"          xs:type=\"string\"     other:outputname=\"attachment_Thumbnail\"                                               desc=\"The thumbnail of the attachment.\"                  />"+
    	"        <input name=\"JQL\"               description=\"JQL (JIRA Query Language) allows you to build structured queries.\"                            other:supportedoperators=\"=\"                  />"+
    	"        <input name=\"Rows@Next\"         description=\"This is used to page through multiple pages of results and should not be set manually.\"/>"+
    	"    </rsb:info>"+
    	"    <rsb:set attr=\"XPath\"                             value=\"/json/issues\" />"+
    	"    <rsb:set attr=\"RepeatElement\"                     value=\"key\" />"+
    	"    <rsb:set attr=\"SubRepeatElementXpath\"             value=\"/json/issues/fields/attachment\" />"+
    	"    <rsb:set attr=\"IsSearch\"                          value=\"true\" />"+
    	"    <rsb:script method=\"GET\">"+
    	"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    	"            <rsb:push item=\"out\"/>"+
    	"        </rsb:call>"+
    	"    </rsb:script>"+
    	"</rsb:script>";
    // Stored under the upper-case file name, including its .RSD suffix. getTable upper-cases its
    // argument, so "attachments.rsd" finds this entry but "attachments" does not. content is
    // non-null here, so the conditional yields content itself and Hashtable.put receives a real
    // string. A second put with the same key would replace the earlier script; each key below is
    // distinct, so none is replaced.
    tables.put("ATTACHMENTS.RSD", content != null ? content : null);

    // Comments script, the first here with write methods. Besides GET with jiraadoSelect, it has
    // POST, MERGE and DELETE blocks that call jiraadoInsert, jiraadoUpdate and jiraadoDelete, each
    // pushing its out item. Id is an integer key that accepts only =, while IssueId takes the full
    // comparison list. The VisibilityType attr is split across two string pieces; concatenation
    // rejoins them, so its desc stays inside the same attr tag. Edits must keep both pieces joined
    // by +, or the tag would be cut in two.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Comments\" description=\"Query Comment types in JIRA.\">"+
    		"        <attr name=\"Id\"                         xs:type=\"integer\"       other:outputname=\"Id\"                         key=\"true\"                                                  desc=\"The Id of the comment.\"                                      other:supportedoperators=\"=\"   />"+
    		"        <attr name=\"AuthorName\"                 xs:type=\"string\"        other:outputname=\"Author_Name\"                references=\"Users.Name\"                                      desc=\"The name of the author who made the comment.\"                 />"+
    		"        <attr name=\"IssueId\"                    xs:type=\"integer\"       other:outputname=\"issueid\"                    references=\"Issues.Id\"                                      desc=\"The issue Id of the comment.\"                                other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\" />"+
    		"        <attr name=\"AuthorKey\"                  xs:type=\"string\"        other:outputname=\"Author_Key\"                 references=\"Users.Key\"                                       desc=\"The key of the author who made the comment.\"                  />"+
    		"        <attr name=\"AuthorDisplayName\"          xs:type=\"string\"        other:outputname=\"Author_DisplayName\"         references=\"Users.DisplayName\"                               desc=\"The display name of the author who made the comment.\"         />"+
    		"        <attr name=\"AuthorEmail\"                xs:type=\"string\"        other:outputname=\"Author_EmailAddress\"        references=\"Users.EmailAddress\"                              desc=\"The email address of the author who made the comment.\"        />"+
    		"        <attr name=\"UpdateAuthorKey\"            xs:type=\"string\"        other:outputname=\"UpdateAuthor_Key\"           references=\"Users.Key\"                                       desc=\"The Id of the author who edited the comment.\"                 />"+
    		"        <attr name=\"UpdateAuthorName\"           xs:type=\"string\"        other:outputname=\"UpdateAuthor_Name\"          references=\"Users.Name\"                                      desc=\"The name of the author who edited the comment.\"               />"+
    		"        <attr name=\"UpdateDisplayName\"          xs:type=\"string\"        other:outputname=\"UpdateAuthor_DisplayName\"   references=\"Users.DisplayName\"                               desc=\"The display name of the author who changed the comment.\"      />"+
    		"        <attr name=\"UpdateAuthorEmail\"          xs:type=\"string\"        other:outputname=\"UpdateAuthor_EmailAddress\"  references=\"Users.EmailAddress\"                              desc=\"The email address of the author who edited the comment.\"      />"+
    		"        <attr name=\"Body\"                       xs:type=\"string\"        other:outputname=\"body\"                                                                                   desc=\"The body of the comment.\"                                     />"+
    		"        <attr name=\"RenderedBody\"               xs:type=\"string\"        other:outputname=\"renderedBody\"                                                                           desc=\"The rendered body of the comment.\"                            />"+
    		"        <attr name=\"Created\"                    xs:type=\"datetime\"      other:outputname=\"Created\"                                                                                desc=\"The date the comment was created.\"                            />"+
    		"        <attr name=\"Updated\"                    xs:type=\"datetime\"      other:outputname=\"Updated\"                                                                                desc=\"The date the comment was updated.\"                            />"+
    		"        <attr name=\"VisibilityType\"             xs:type=\"string\"        other:outputname=\"visibility_Type\"                      "+
    		"                                                  desc=\"The visibility type of the comment.\"                          />"+
    		"        <attr name=\"VisibilityValue\"            xs:type=\"string\"        other:outputname=\"visibility_Value\"                                                                       desc=\"The visibility value of the comment.\"                         />"+
    		"        <input name=\"Rows@Next\"                 description=\"This is used to page through multiple pages of results and should not be set manually.\" />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\"                             value=\"/json/comments\" />"+
    		"    <rsb:set attr=\"RepeatElement\"                     value=\"key\" />"+
    		"    <rsb:set attr=\"SubRepeatElementXpath\"             value=\"/json/issues/fields/comment/comments/\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\" />"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"    <rsb:script method=\"POST\">"+
    		"        <rsb:call op=\"jiraadoInsert\" output=\"out\">"+
    		"            <rsb:push item=\"out\" />"+
    		"        </rsb:call>"+
    		"    </rsb:script> "+
    		"    <rsb:script method=\"MERGE\">"+
    		"      <rsb:call op=\"jiraadoUpdate\" output=\"out\">"+
    		"          <rsb:push item=\"out\" />"+
    		"      </rsb:call>"+
    		"    </rsb:script>"+
    		"    <rsb:script method=\"DELETE\">"+
    		"        <rsb:call op=\"jiraadoDelete\" output=\"out\">"+
    		"            <rsb:push item=\"out\" />"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "COMMENTS.RSD". getTable upper-cases its argument first, so "Comments.rsd" and
    // "comments.RSD" both reach this entry. The stored text goes back to callers as one String,
    // and this class never parses or checks it.
    tables.put("COMMENTS.RSD", content != null ? content : null);

    // Configuration script. It has boolean feature switches, two double columns and two string
    // columns whose output names carry a TimeTrackingConfiguration_ prefix; for example,
    // WorkingHoursPerDay maps to TimeTrackingConfiguration_WorkingHoursPerDay. No column is marked
    // key and there is no XPath or repeat set, so the script holds only the info block and the GET
    // call to jiraadoSelect.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Configuration\" description=\"Query the available Configurations in JIRA.\">"+
    		"        <attr  name=\"VotingEnabled\"            xs:type=\"boolean\"  other:outputname=\"VotingEnabled\"                                 desc=\"Configuration for voting.\"                   />"+
    		"        <attr  name=\"WatchingEnabled\"          xs:type=\"boolean\"  other:outputname=\"WatchingEnabled\"                               desc=\"Configuration for watching.\"                 />"+
    		"        <attr  name=\"UnassignedIssuesAllowed\"  xs:type=\"boolean\"  other:outputname=\"UnassignedIssuesAllowed\"                       desc=\"Configuration to allow unassigned issues.\"   />"+
    		"        <attr  name=\"SubTasksEnabled\"          xs:type=\"boolean\"  other:outputname=\"SubTasksEnabled\"                               desc=\"Configuration to enable subtasks.\"           />"+
    		"        <attr  name=\"IssueLinkingEnabled\"      xs:type=\"boolean\"  other:outputname=\"IssueLinkingEnabled\"                           desc=\"Configuration to enable issue linking.\"      />"+
    		"        <attr  name=\"TimeTrackingEnabled\"      xs:type=\"boolean\"  other:outputname=\"TimeTrackingEnabled\"                           desc=\"Configuration to enable time tracking.\"      />"+
    		"        <attr  name=\"AttachmentsEnabled\"       xs:type=\"boolean\"  other:outputname=\"AttachmentsEnabled\"                            desc=\"Configuration to enable attachments.\"        />"+
    		"        <attr  name=\"WorkingHoursPerDay\"       xs:type=\"double\"   other:outputname=\"TimeTrackingConfiguration_WorkingHoursPerDay\"  desc=\"Configuration of the working hours per day.\" />"+
    		"        <attr  name=\"WorkingDaysPerWeek\"       xs:type=\"double\"   other:outputname=\"TimeTrackingConfiguration_WorkingDaysPerWeek\"  desc=\"Configuration of the working days per week.\" />"+
    		"        <attr  name=\"TimeFormat\"               xs:type=\"string\"   other:outputname=\"TimeTrackingConfiguration_TimeFormat\"          desc=\"Configuration of the time format.\"           />"+
    		"        <attr  name=\"DefaultUnit\"              xs:type=\"string\"   other:outputname=\"TimeTrackingConfiguration_DefaultUnit\"         desc=\"Configuration of the default unit.\"          />"+
    		"        <input name=\"Rows@Next\" description=\"This is used to page through multiple pages of results and should not be set manually.\"/>"+
    		"    </rsb:info>"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "CONFIGURATION.RSD". As with every entry, the lookup name must include the suffix,
    // though its case does not matter.
    tables.put("CONFIGURATION.RSD", content != null ? content : null);

    // Dashboards script. Its pieces use \t escapes for indenting; tabs inside a tag are ordinary
    // XML whitespace between attributes, so they do not change any parsed value. The Filter input
    // lists the allowed values favourite and my and has the URL name filter, and the
    // FilterOtherAttrs set carries the same pair as the text "other:urlname=filter". XPath points
    // at /json/dashboards. Id is the key and accepts only =.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"\t<rsb:info title=\"Dashboards\" description=\"Query the available Dashboards in JIRA.\">"+
    		"\t\t    <attr   name=\"Id\"         xs:type=\"string\"                                                                                 key=\"true\"                               desc=\"The Id of the dashboard.\"\tother:supportedoperators=\"=\"  \t\t/>"+
    		"\t\t    <attr   name=\"Name\"       xs:type=\"string\"                                                                                 desc=\"The name of the dashboard\"                                     \t\t\t\t\t\t\t\t\t \t  />"+
    		"\t\t    <attr   name=\"View\"       xs:type=\"string\"                                                                                 desc=\"The view URL of the dashboard.\"                              \t\t\t\t\t\t\t\t\t\t     />"+
    		"\t\t\t<input  name=\"Filter\"     other:urlname=\"filter\"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tdesc=\"This is used to filter data. Valid values include favourite and my.\"                       values=\"favourite,my\"                \t\t\t\t\t\t\t\t\t\tother:supportedoperators=\"=\"                                    />"+
    		"\t\t    <input  name=\"Rows@Next\"  desc=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                            \t\t\t\t\t\t\t\t\t\t\t\t/>"+
    		"\t</rsb:info>"+
    		"\t<rsb:set attr=\"XPath\" value=\"/json/dashboards\" />"+
    		"    <rsb:set attr=\"FilterOtherAttrs\" \t\t\tvalue=\"other:urlname=filter\" />"+
    		"\t\t<rsb:script method=\"GET\">"+
    		"\t\t<rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"\t\t\t<rsb:push item=\"out\"/>"+
    		"\t\t</rsb:call>"+
    		"\t</rsb:script>"+
    		"</rsb:script>";
    // Keyed "DASHBOARDS.RSD"; the tab-indented text is stored exactly as written, escapes already
    // turned into tab characters by the Java compiler.
    tables.put("DASHBOARDS.RSD", content != null ? content : null);

    // Fields script. It has seven columns with only a type and a description: no output names, URL
    // names or operator lists. Id is the key. XPath is the root /json, whereas most tables here
    // point at a named array beneath it. The piece holding only four spaces adds whitespace
    // between elements and nothing else.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Fields\" description=\"Query the available System and Custom Fields in JIRA.\">"+
    		"        <attr name=\"Id\"                               xs:type=\"string\"                    desc=\"The Id of the field.\"     key=\"true\"                />"+
    		"        <attr name=\"Key\"                              xs:type=\"string\"                    desc=\"The key of the field.\"                              />"+
    		"        <attr name=\"Name\"                             xs:type=\"string\"                    desc=\"The name of the field.\"                             />"+
    		"        <attr name=\"Custom\"                           xs:type=\"boolean\"                   desc=\"A boolean indicating if the field is custom.\"       />"+
    		"        <attr name=\"Orderable\"                        xs:type=\"boolean\"                   desc=\"A boolean indicating if the field is orderable.\"    />"+
    		"        <attr name=\"Navigable\"                        xs:type=\"boolean\"                   desc=\"A boolean indicating if the field is navigable.\"    />"+
    		"        <attr name=\"Searchable\"                       xs:type=\"boolean\"                   desc=\"A boolean indicating if the field is searchable.\"   />"+
    		"        <input name=\"Rows@Next\"                       description=\"This is used to page through multiple pages of results and should not be set manually.\"/>"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\" value=\"/json\" />"+
    		"    "+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "FIELDS.RSD".
    tables.put("FIELDS.RSD", content != null ? content : null);

    // Groups script. Name maps to the URL name query and accepts =, LIKE and &lt;&gt;, which an
    // XML parser reads as <>. LabelsAggregate carries the aggregate path /json/groups/labels. The
    // last piece closes the call, the GET script and the root in one run,
    // "</rsb:call></rsb:script></rsb:script>", so those three end tags must stay in that order for
    // the nesting to balance.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Groups\" description=\"Query the available Groups in JIRA.\">"+
    		"        <attr name=\"Name\"               xs:type=\"string\"      other:outputname=\"Name\"         other:urlname=\"query\"         desc=\"The name of the group.\"                other:supportedoperators=\"=,LIKE,&lt;&gt;\"                              />"+
    		"        <attr name=\"Html\"               xs:type=\"string\"      other:outputname=\"Html\"         other:urlname=\"Html\"          desc=\"The HTML of the group.\"                                             />"+
    		"        <attr name=\"LabelsAggregate\"    xs:type=\"string\"      other:outputname=\"LabelsAggregate\"       other:urlname=\"Labels\"        desc=\"The labels of the group.\"   other:aggregate=\"/json/groups/labels\"   />"+
    		"        <input name=\"Rows@Next\"         description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                          />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\"               value=\"/json/groups\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"    </rsb:call></rsb:script></rsb:script>";
    // Keyed "GROUPS.RSD".
    tables.put("GROUPS.RSD", content != null ? content : null);

    // IssueChangelogs script. It sets RepeatElement to key, SubRepeatElementXpath to
    // /json/issues/changelog/histories/ and IsSearch to true; there is no XPath set. No column has
    // key="true". The AuthorKey attr and the JQL input are each split over two pieces before their
    // closing "/>", and concatenation joins each back into one tag. JQL accepts only the =
    // operator, and IssueId and IssueKey take their URL names id and key.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"IssueChangelogs\" description=\"Query the available IssueChangelogs in JIRA.\">"+
    		"        <attr   name=\"HistoryId\"       xs:type=\"integer\"                                                                                       other:outputname=\"histories_id\"                desc=\"The Id of the change.\"                                                                                  />"+
    		"        <attr   name=\"IssueId\"         xs:type=\"integer\"     other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"                                       desc=\"The Id of the issue.\"                                 references=\"Issues.Id\"        other:urlname=\"id\"  />"+
    		"        <attr   name=\"IssueKey\"        xs:type=\"string\"      other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"                                      desc=\"The key of the issue.\"                                references=\"Issues.Key\"       other:urlname=\"key\" />"+
    		"        <attr   name=\"Created\"         xs:type=\"datetime\"                                                                                      other:outputname=\"histories_created\"           desc=\"The creation date of the change.\"                                                                       />"+
    		"        <attr   name=\"AuthorName\"      xs:type=\"string\"                                                                                        other:outputname=\"histories_author_name\"       desc=\"The author name of the change.\"                                                                         />"+
    		"        <attr   name=\"AuthorKey\"       xs:type=\"string\"                                                                                        other:outputname=\"histories_author_key\"        desc=\"The author key of the change.\"                                                                   "+
    		"       />"+
    		"        <attr   name=\"ItemField\"       xs:type=\"string\"                                                                                        other:outputname=\"histories_items_field\"       desc=\"The item field of the change.\"                                                                          />"+
    		"        <attr   name=\"ItemFieldType\"   xs:type=\"string\"                                                                                        other:outputname=\"histories_items_fieldtype\"   desc=\"The item field type of the change.\"                                                                     />"+
    		"        <attr   name=\"ItemFrom\"        xs:type=\"string\"                                                                                        other:outputname=\"histories_items_from\"        desc=\"The item the issue changed from.\"                                                                       />"+
    		"        <attr   name=\"ItemFromString\"  xs:type=\"string\"                                                                                        other:outputname=\"histories_items_fromstring\"  desc=\"The description of the item the issue changed from.\"                                                    />"+
    		"        <attr   name=\"ItemTo\"          xs:type=\"string\"                                                                                        other:outputname=\"histories_items_to\"          desc=\"The item the issue changed to.\"                                                                         />"+
    		"        <attr   name=\"ItemToString\"    xs:type=\"string\"                                                                                        other:outputname=\"histories_items_tostring\"    desc=\"The description of the item the issue changed to.\"                                                      />"+
    		"        <input  name=\"JQL\"             description=\"JQL (JIRA Query Language) allows you to build structured queries.\"         "+
    		"                    other:supportedoperators=\"=\"                                                                                                                                       />"+
    		"        <input  name=\"Rows@Next\"       description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                                                                           />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"RepeatElement\"                     value=\"key\" />"+
    		"    <rsb:set attr=\"SubRepeatElementXpath\"             value=\"/json/issues/changelog/histories/\" />"+
    		"    <rsb:set attr=\"IsSearch\"                          value=\"true\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "ISSUECHANGELOGS.RSD". The different spacing around != does not matter; the expression
    // still yields content.
    tables.put("ISSUECHANGELOGS.RSD", content!=null ?  content : null);

    // IssueFixVersions script. IssueId and IssueKey have output names id and key and URL names
    // spelled the same way, reference Issues.Id and Issues.Key, and accept the full operator list.
    // The JQL description starts with a space inside its quotes, and that space is kept in the
    // text. The sets point XPath at /json/issues, repeat on key, descend into fields/fixVersions/
    // and set IsSearch true. VersionId reads fixVersions_id but is not marked key.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"IssueFixVersions\" description=\"Query the available IssueFixVersions in JIRA.\">"+
    		"        <attr name=\"VersionId\"                        xs:type=\"string\"     other:outputname=\"fixVersions_id\"             desc=\"The Id of the fix version.\"                       />"+
    		"                <attr name=\"IssueId\"                          xs:type=\"integer\"    other:outputname=\"id\"                                references=\"Issues.Id\"         other:urlname=\"id\"       desc=\"The issue Id of the fix version.\"        other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"          />"+
    		"        <attr name=\"IssueKey\"                         xs:type=\"string\"     other:outputname=\"key\"                               references=\"Issues.Key\"        other:urlname=\"key\"      desc=\"The issue key of the fix version.\"       other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"          />"+
    		"        <attr name=\"Name\"                             xs:type=\"string\"     other:outputname=\"fixVersions_name\"                                                                   desc=\"The name of the fix version.\"                     />"+
    		"        <attr name=\"Archived\"                         xs:type=\"boolean\"    other:outputname=\"fixVersions_archived\"                                                               desc=\"A boolean indicating if the fix is archived.\"     />"+
    		"        <attr name=\"Released\"                         xs:type=\"boolean\"    other:outputname=\"fixVersions_released\"                                                               desc=\"A boolean indicating if the fix is released.\"     />"+
    		"        <attr name=\"ReleaseDate\"                      xs:type=\"datetime\"   other:outputname=\"fixVersions_releasedate\"                                                            desc=\"The release date.\"                             "+
    		"   />"+
    		"        <input name=\"JQL\"                             description=\" JQL (JIRA Query Language) allows you to build structured queries.\"                       other:supportedoperators=\"=\"  />"+
    		"        <input name=\"Rows@Next\"                       description=\"This is used to page through multiple pages of results and should not be set manually.\"   />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\"                             value=\"/json/issues\" />"+
    		"    <rsb:set attr=\"RepeatElement\"                     value=\"key\" />"+
    		"    <rsb:set attr=\"SubRepeatElementXpath\"             value=\"/json/issues/fields/fixVersions/\" />"+
    		"    <rsb:set attr=\"IsSearch\"                          value=\"true\" />"+
    		"    "+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "ISSUEFIXVERSIONS.RSD".
    tables.put("ISSUEFIXVERSIONS.RSD", content!=null ?  content : null);

    // IssueSubtasks script. Subtask columns read output names with the prefix subtasks_fields_;
    // for instance, TypeName comes from subtasks_fields_issuetype_name. The four Type columns
    // reference IssueTypes columns, the script stored further down under "ISSUETYPES.RSD". Id,
    // read from subtasks_id, is the key. The sets match the fix-version table except that they
    // descend into fields/subtasks/.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"IssueSubtasks\" description=\"Query the available IssueSubtasks in JIRA.\">"+
    		"        <attr  name=\"Id\"               xs:type=\"string\"   other:outputname=\"subtasks_id\"                            key=\"true\"                                  desc=\"The Id of the subtask.\"                                                         />"+
    		"        <attr  name=\"IssueId\"          xs:type=\"integer\"                                                            other:urlname=\"id\"                          references=\"Issues.Id\"                       other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"              desc=\"The Id of the issue.\" />"+
    		"        <attr  name=\"IssueKey\"         xs:type=\"string\"                                                             other:urlname=\"key\"                         references=\"Issues.Key\"                      other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"              desc=\"The key of the issue.\"/>"+
    		"        <attr  name=\"Summary\"          xs:type=\"string\"   other:outputname=\"subtasks_fields_summary\"                desc=\"The summary of the subtask.\"                                                                                                />"+
    		"        <attr  name=\"TypeId\"           xs:type=\"string\"   other:outputname=\"subtasks_fields_issuetype_id\"           references=\"IssueTypes.Id\"                  desc=\"The issue type Id of the subtask.\"                                              />"+
    		"        <attr  name=\"TypeName\"         xs:type=\"string\"   other:outputname=\"subtasks_fields_issuetype_name\"         references=\"IssueTypes.Name\"                desc=\"The issue type name of the subtask.\"                                            />"+
    		"        <attr  name=\"TypeDescription\"  xs:type=\"string\"   other:outputname=\"subtasks_fields_issuetype_description\"  references=\"IssueTypes.Description\"         desc=\"The issue type description of the subtask.\"                                     />"+
    		"        <attr  name=\"TypeSubtask\"      xs:type=\"boolean\"  other:outputname=\"subtasks_fields_issuetype_subtask\"      references=\"IssueTypes.Subtask\"             desc=\"A boolean indicating if the issue is a subtask.\"                                />"+
    		"        <attr  name=\"PriorityId\"       xs:type=\"string\"   other:outputname=\"subtasks_fields_priority_id\"            desc=\"The priority Id of the subtask.\"                                                                                            />"+
    		"        <attr  name=\"PriorityName\"     xs:type=\"string\"   other:outputname=\"subtasks_fields_priority_name\"          desc=\"The priority name of the subtask.\"                                                                                          />"+
    		"        <attr  name=\"StatusId\"         xs:type=\"string\"   other:outputname=\"subtasks_fields_status_id\"              desc=\"The status Id of the subtask.\"                                                                                              />"+
    		"        <input name=\"JQL\"                             description=\"JQL (JIRA Query Language) allows you to build structured queries.\"                         other:supportedoperators=\"=\" />"+
    		"        <input name=\"Rows@Next\"                       description=\"This is used to page through multiple pages of results and should not be set manually.\"  />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\"                             value=\"/json/issues\" />"+
    		"    <rsb:set attr=\"RepeatElement\"                     value=\"key\" />"+
    		"    <rsb:set attr=\"SubRepeatElementXpath\"             value=\"/json/issues/fields/subtasks/\" />"+
    		"    <rsb:set attr=\"IsSearch\"                          value=\"true\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "ISSUESUBTASKS.RSD".
    tables.put("ISSUESUBTASKS.RSD", content!=null ?  content : null);

    // IssueTransitions script. Its SubRepeatElementXpath is /json/issues/transitions/, directly
    // under each issue rather than under fields. The JQL input's supportedoperators value is split
    // between pieces: the first piece ends with the opening quote and the next starts with =\", so
    // the joined attribute reads supportedoperators="=". The status-category columns come from
    // output names beginning transitions_to_statuscategory_, for example StatusCategoryKey from
    // transitions_to_statuscategory_key.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"IssueTransitions\" description=\"Query the available IssueTransitions in JIRA.\">"+
    		"        <attr   name=\"Id\"        xs:type=\"string\"                                                                                                  other:outputname=\"transitions_id\"                      desc=\"The Id of the transition.\"                                                                                        />"+
    		"        <attr   name=\"IssueId\"             xs:type=\"integer\"    other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"    other:outputname=\"id\"                                  references=\"Issues.Id\"                                                 other:urlname=\"id\"   desc=\"The Id of the issue.\" />"+
    		"        <attr   name=\"IssueKey\"            xs:type=\"string\"    other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"     other:outputname=\"key\"                                 references=\"Issues.Key\"                                                other:urlname=\"key\"  desc=\"The key of the issue.\"/>"+
    		"        <attr   name=\"HasScreen\"           xs:type=\"string\"                                                                                        other:outputname=\"transitions_hasscreen\"               desc=\"Whether the transition has a screen.\"                                                                             />"+
    		"        <attr   name=\"Name\"                xs:type=\"string\"                                                                                        other:outputname=\"transitions_name\"                    desc=\"The name of the transition.\"                                                                                      />"+
    		"        <attr   name=\"ToDescription\"       xs:type=\"string\"                                                                                        other:outputname=\"transitions_to_description\"          desc=\"The description of the status the issue is transitioning to.\"                                                     />"+
    		"        <attr   name=\"ToId\"                xs:type=\"string\"                                                                                        other:outputname=\"transitions_to_id\"                   desc=\"The Id of the status the issue is transitioning to.\"                                                              />"+
    		"        <attr   name=\"ToName\"              xs:type=\"string\"                                                                                        other:outputname=\"transitions_to_name\"                 desc=\"The name of the status the issue is transitioning to.\"                                                            />"+
    		"        <attr   name=\"StatusCategoryId\"    xs:type=\"string\"                                                                                        other:outputname=\"transitions_to_statuscategory_id\"    desc=\"The status category Id of the transition.\"                                                                        />"+
    		"        <attr   name=\"StatusCategoryKey\"   xs:type=\"string\"                                                                                        other:outputname=\"transitions_to_statuscategory_key\"   desc=\"The status category key of the transition.\"                                                                       />"+
    		"        <attr   name=\"StatusCategoryName\"  xs:type=\"string\"                                                                                        other:outputname=\"transitions_to_statuscategory_name\"  desc=\"The status category name of the transition.\"                                                                      />"+
    		"        <input  name=\"JQL\"                 description=\"JQL (JIRA Query Language) allows you to build structured queries.\"            \t\t\t  other:supportedoperators=\""+
    		"=\"                                                                                                      />"+
    		"        <input  name=\"Rows@Next\"           description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                                                                                   />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\"                             value=\"/json/issues\" />"+
    		"    <rsb:set attr=\"RepeatElement\"                     value=\"key\" />"+
    		"    <rsb:set attr=\"SubRepeatElementXpath\"             value=\"/json/issues/transitions/\" />"+
    		"    <rsb:set attr=\"IsSearch\"                          value=\"true\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "ISSUETRANSITIONS.RSD".
    tables.put("ISSUETRANSITIONS.RSD", content != null ?  content : null);

    // IssueTypes script. It has five plain columns whose output names equal their names, and Id is
    // the only key, accepting =. There is no XPath or repeat set, only the info block and the GET
    // call. The Type columns of the subtask script reference these Id, Name, Description and
    // Subtask columns.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"IssueTypes\" description=\"Query the available Issue Types in JIRA.\">"+
    		"        <attr name=\"Id\"          xs:type=\"string\"       other:outputname=\"Id\"              key=\"true\" desc=\"The Id of the issue type.\"            other:supportedoperators=\"=\" \t\t/>"+
    		"        <attr name=\"Name\"        xs:type=\"string\"       other:outputname=\"Name\"                       desc=\"The name of the issue type.\"        />"+
    		"        <attr name=\"Description\" xs:type=\"string\"       other:outputname=\"Description\"                desc=\"The description of the issue type.\" />"+
    		"        <attr name=\"Subtask\"     xs:type=\"boolean\"      other:outputname=\"Subtask\"                    desc=\"The subtask of the issue type.\"     />"+
    		"        <attr name=\"IconUrl\"     xs:type=\"string\"       other:outputname=\"IconUrl\"                    desc=\"The icon URL of the issue type.\"    />"+
    		"        <input name=\"Rows@Next\" description=\"This is used to page through multiple pages of results and should not be set manually.\"/>"+
    		"    </rsb:info>"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "ISSUETYPES.RSD"; the subtask script above refers to these columns by the title
    // IssueTypes, not by this key.
    tables.put("ISSUETYPES.RSD", content!=null ?  content : null);

    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"MyPermissions\" description=\"Query the available Permissions in JIRA.\">"+
    		"        <attr   name=\"Id\"              xs:type=\"integer\"                                                             key=\"true\"                other:outputname=\"Id\"              desc=\"The Id of the permission.\"/>"+
    		"        <attr   name=\"Key\"             xs:type=\"string\"                                                              key=\"true\"                other:outputname=\"Key\"             desc=\"The key of the permission.\"                                                             />"+
    		"        <attr   name=\"Name\"            xs:type=\"string\"                                                                                        other:outputname=\"Name\"            desc=\"The name of the permission.\"                                                            />"+
    		"        <attr   name=\"Type\"            xs:type=\"string\"                                                                                        other:outputname=\"Type\"            desc=\"The type of the permission.\"                                                            />"+
    		"        <attr   name=\"Description\"     xs:type=\"string\"                                                                                        other:outputname=\"Description\"     desc=\"The description of the permission.\"                                                     />"+
    		"        <attr   name=\"HavePermission\"  xs:type=\"boolean\"                                                                                       other:outputname=\"HavePermission\"  desc=\"Boolean indicating if the permission is set or not.\"                                    />"+
    		"        <attr   name=\"DeprecatedKey\"   xs:type=\"boolean\"                                                                                       other:outputname=\"DeprecatedKey\"   desc=\"Boolean indicating if the permission is deprecated.\"                                    />"+
    		"        <input  name=\"ProjectKey\"      desc=\"The key of the project associated with the permission.\"                                                                                                                                                                            />"+
    		"        <input  name=\"ProjectId\"       desc=\"The Id of the project associated with the permission.\"                                                                                                                                                                             />"+
    		"        <input  name=\"IssueKey\"        desc=\"The key of the issue associated with the permission.\"                                                                                                                                                                              />"+
    		"        <input  name=\"IssueId\"         desc=\"The Id of the issue associated with the permission.\"                                                                                                                                                                               />"+
    		"        <input  name=\"Rows@Next\"       description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                                     />"+
    		"    </rsb:info>"+
    		"        <rsb:set attr=\"XPath\"                   value=\"/json/permissions/*\" />"+
    		"    <rsb:set attr=\"ProjectKeyOtherAttrs\" \tvalue=\"other:urlname=projectKey\" />"+
    		"    <rsb:set attr=\"ProjectIdOtherAttrs\" \tvalue=\"other:urlname=projectId\" />"+
    		"    <rsb:set attr=\"IssueKeyOtherAttrs\" \t    value=\"other:urlname=issueKey\" />"+
    		"    <rsb:set attr=\"IssueIdOtherAttrs\" \t    value=\"other:urlname=issueId\" />"+
    		"    "+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "MYPERMISSIONS.RSD".
    tables.put("MYPERMISSIONS.RSD", content != null ? content : null);

    // Projects script, the longest one here. Several attrs are split mid-token across pieces, for
    // example "pr" + "oject." and "project" + ".\"", and concatenation joins them back into whole
    // words and closed quotes. The aggregate columns name paths such as /json/components and
    // /json/versions, while IssueTypesAggregate gives the bare name issueTypes.
    // ProjectKeysAggregate also has an xpath equal to its aggregate. Expand has the URL name
    // expand, and its desc lists description, lead, url and projectKeys. Recent is an input with
    // the URL name recent.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Projects\" description=\"Query the available Projects in JIRA.\">"+
    		"        <attr  name=\"Id\"                          xs:type=\"integer\"  other:outputname=\"Id\"                           other:urlname=\"\"                 desc=\"The Id of the project.\"              other:supportedoperators=\"=\"                                                                                                                   key=\"true\"                                                                      />"+
    		"        <attr  name=\"Key\"                         xs:type=\"string\"   other:outputname=\"Key\"                          other:urlname=\"\"                 desc=\"The key of the project.\"             other:supportedoperators=\"=\"                                                                                                                                                                                                   />"+
    		"        <attr  name=\"Name\"                        xs:type=\"string\"   other:outputname=\"Name\"                         other:urlname=\"\"                 desc=\"The name of the project.\"                                                                                                                                                                                                              />"+
    		"        <attr  name=\"Description\"                 xs:type=\"string\"   other:outputname=\"Description\"                  other:urlname=\"\"                 desc=\"The description of the project.\"                                                                                                                                                                                                       />"+
    		"        <attr  name=\"AvatarUrl\"                   xs:type=\"string\"   other:outputname=\"AvatarUrls_48x48\"             other:urlname=\"\"                 desc=\"The avatar URLs of the pr"+
    		"oject.\"                                                                                                                                                                                                       />"+
    		"        <attr  name=\"LeadKey\"                     xs:type=\"string\"   other:outputname=\"Lead_Key\"                     references=\"Users.Key\"           other:urlname=\"\"                                                                                                                                             desc=\"The key of the project lead.\"                                             />"+
    		"        <attr  name=\"LeadName\"                    xs:type=\"string\"   other:outputname=\"Lead_Name\"                    references=\"Users.Name\"          other:urlname=\"\"                                                                                                                                             desc=\"The name of the project lead.\"                                            />"+
    		"        <attr  name=\"LeadEmailAddress\"            xs:type=\"string\"   other:outputname=\"Lead_EmailAddress\"            references=\"Users.EmailAddress\"  other:urlname=\"\"                                                                                                                                             desc=\"The email address of the project lead.\"                                   />"+
    		"        <attr  name=\"LeadDisplayName\"             xs:type=\"string\"   other:outputname=\"Lead_DisplayName\"             references=\"Users.DisplayName\"   other:urlname=\"\"                                                                                                                                             desc=\"The display name of the project lead.\"                                    />"+
    		"        <attr  name=\"ComponentsAggregate\"         xs:type=\"string\"   other:outputname=\"Components\"          \t\tother:urlname=\"\"                 desc=\"The components of the project"+
    		".\"                                                                                                                        other:aggregate=\"/json/components\"                                              />"+
    		"        <attr  name=\"IssueTypesAggregate\"         xs:type=\"string\"   other:outputname=\"IssueTypes\"          \t\t other:urlname=\"\"                 desc=\"The issue types of the project.\"                                                                                                                       other:aggregate=\"issueTypes\"                                              />"+
    		"        <attr  name=\"Url\"                         xs:type=\"string\"   other:outputname=\"Url\"                          other:urlname=\"\"                 desc=\"The URL of the project.\"                                                                                                                                                                                                               />"+
    		"        <attr  name=\"Email\"                       xs:type=\"string\"   other:outputname=\"Email\"                        other:urlname=\"\"                 desc=\"The email of the project.\"                                                                                                                                                                                                             />"+
    		"        <attr  name=\"AssigneeType\"                xs:type=\"string\"   other:outputname=\"AssigneeType\"                 other:urlname=\"\"                 desc=\"The assignee type of the project.\"                                                                                                                                                                                                     />"+
    		"        <attr  name=\"VersionsAggregate\"           xs:type=\"string\"   other:outputname=\"Versions\"            \t\t other:urlname=\"\"                 desc=\"The versions of the project.\"                  "+
    		"                                                                                                        other:aggregate=\"/json/versions\"                                                />"+
    		"        <attr  name=\"RolesAggregate\"              xs:type=\"string\"   other:outputname=\"Roles\"               \t\tother:urlname=\"\"                 desc=\"The roles of the project.\"                                                                                                                             other:aggregate=\"/json/roles\"                                                   />"+
    		"        <attr  name=\"ProjectKeysAggregate\"        xs:type=\"string\"   other:outputname=\"ProjectKeys\"         \t\t other:urlname=\"\"                 desc=\"The project keys of the project.\"                                                                                                                      other:aggregate=\"/json/projectKeys\"              other:xpath=\"/json/projectKeys\"/>"+
    		"        <attr  name=\"ProjectCategoryId\"           xs:type=\"string\"   other:outputname=\"ProjectCategory_Id\"           other:urlname=\"\"                 desc=\"The Id of the project category.\"                                                                                                                                                                                                       />"+
    		"        <attr  name=\"ProjectCategoryName\"         xs:type=\"string\"   other:outputname=\"ProjectCategory_Name\"         other:urlname=\"\"                 desc=\"The name of the project category.\"                                                                                                                                                                                                     />"+
    		"        <attr  name=\"ProjectCategoryDescription\"  xs:type=\"string\"   other:outputname=\"ProjectCategory_Description\"  other:urlname=\"\"                 desc=\"The description of the project category.\"                "+
    		"                                                                                                                                                                              />"+
    		"        <attr  name=\"ProjectTypeKey\"              xs:type=\"string\"   other:outputname=\"ProjectTypeKey\"               other:urlname=\"\"                 desc=\"The key of the project type.\"                                                                                                                                                                                                          />"+
    		"        <attr  name=\"Expand\"                      xs:type=\"string\"   other:outputname=\"Expand\"                       other:urlname=\"expand\"           desc=\"Expand can be used to specify a comma-separated list of entities that you want expanded. Possible values: description, lead, url, and projectKeys.\"           other:supportedoperators=\"=\"                                             />"+
    		"        <input  name=\"Recent\"                      desc=\"The recent project.\"     other:urlname=\"recent\" \t\t\t\t\t\t\t\t\t other:supportedoperators=\"=\"                                                                                                                                                                                                                                                                                                                                                                    />"+
    		"        <input  name=\"Rows@Next\"                   description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                                                                                                                                                                                                                                 />"+
    		"    </rsb:info>"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "PROJECTS.RSD".
    tables.put("PROJECTS.RSD", content != null ? content : null);

    // RoleDetails script. Id is the key, references Roles.Id and accepts only =. ProjectId is an
    // input marked required="true". Its tag starts a new piece right after the ActorsAggregate tag
    // and some trailing spaces, so in the joined text the two tags lie back to back.
    // ActorsAggregate takes its values from the aggregate path /json/actors.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"RoleDetails\" description=\"Query Role Details in JIRA.\">"+
    		"       <attr name=\"Id\"                 xs:type=\"integer\"  other:outputname=\"Id\"           desc=\"The Id of the details of the role.\"  key=\"true\""+
    		"    references=\"Roles.Id\"         other:supportedoperators=\"=\"     />"+
    		"       <attr name=\"Description\"        xs:type=\"string\"   other:outputname=\"Description\"  desc=\"The description of the details of the role.\"                                      />"+
    		"       <attr name=\"Name\"               xs:type=\"string\"   other:outputname=\"Name\"         desc=\"The name of the details of the role.\"                                             />"+
    		"       <attr name=\"ActorsAggregate\"    xs:type=\"string\"   other:outputname=\"ActorsAggregate\"       desc=\"The actors of the details of the role.\"            other:aggregate=\"/json/actors\" />              "+
    		"<input name=\"ProjectId\"         desc=\"The Id of the project associated with the details of the role.\"                                       required=\"true\"                 other:supportedoperators=\"=\"  />"+
    		"       <input name=\"Rows@Next\"         description=\"This is used to page through multiple pages of results and should not be set manually.\"                                       />"+
    		"    </rsb:info>"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "ROLEDETAILS.RSD".
    tables.put("ROLEDETAILS.RSD", content != null ? content : null);

    // Roles script. It sets XPath to /json/item and ResponseType to attributeAsColumns; it is the
    // only table here with a ResponseType set. Uri reads the output name URI in capitals.
    // ProjectId is an input accepting =, but unlike in the role-details script it is not marked
    // required.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Roles\" description=\"Query the available Roles in JIRA.\">"+
    		"       <attr   name=\"Id\"         xs:type=\"string\"                               other:outputname=\"Id\"    key=\"true\"                      desc=\"The Id of the role.\"/>"+
    		"       <attr   name=\"Name\"       xs:type=\"string\"                                other:outputname=\"Name\"  desc=\"The name of the role.\"                              />"+
    		"       <attr   name=\"Uri\"        xs:type=\"string\"                                other:outputname=\"URI\"   desc=\"The URI of the role.\"                               />"+
    		"       <input  name=\"ProjectId\"  description=\"The project Id of the role.\"      other:supportedoperators=\"=\"                                                             />"+
    		"       <input  name=\"Rows@Next\"  description=\"This is used to page through multiple pages of results and should not be set manually.\"                             />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\"               value=\"/json/item\" />"+
    		"    <rsb:set attr=\"ResponseType\"        value=\"attributeAsColumns\"/>"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "ROLES.RSD".
    tables.put("ROLES.RSD", content != null ? content : null);

    // Sys_Connect script. It has an empty info block and a single call to jiraadoTestConnection
    // placed directly under the root, with no method-specific script element and no push. It
    // declares no columns or inputs.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that you can use to test a connection.\">"+
    		"  </rsb:info>"+
    		"    <rsb:call op=\"jiraadoTestConnection\"/>"+
    		"  </rsb:script>";
    // Keyed "SYS_CONNECT.RSD".
    tables.put("SYS_CONNECT.RSD", content != null ? content : null);

    // Sys_Data script. Its inputs are a wildcard "*", a required Table, and SOQL and
    // ExternalIdColumn with empty descriptions. Each of the GET, POST, MERGE and DELETE blocks
    // holds an rsb:push that names an op directly with input "_input", rather than a call wrapping
    // a push as the other tables do. In POST, MERGE and DELETE, the text between <!-- and --> is
    // an XML comment, so the push is the only element in each of those blocks.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"  <rsb:info title=\"Sys_Data\" description=\"This is a system table that provides data from the specified table. Normally you do not use this table directly. \">"+
    		"    <input name=\"*\"                desc=\"Input varies depending on the table.\" />"+
    		"    <input name=\"Table\"            desc=\"The name of the table.\" required=\"true\" />"+
    		"    <input name=\"SOQL\"             desc=\"\" />"+
    		"    <input name=\"ExternalIdColumn\" desc=\"\" />"+
    		"  </rsb:info>"+
    		"  <rsb:script method=\"GET\">"+
    		"    <rsb:push op=\"jiraadoSelect\" input=\"_input\"/>"+
    		"  </rsb:script>"+
    		"  <rsb:script method=\"POST\">"+
    		"\t    <rsb:push op=\"jiraadoInsert\" input=\"_input\"/> <!--<rsb:throw code=400 desc=\"The Insert operation is not currently supported.\"/> -->"+
    		"  </rsb:script>"+
    		"  <rsb:script method=\"MERGE\">"+
    		"\t\t  <rsb:push op=\"jiraadoUpdate\" input=\"_input\"/>"+
    		"\t\t<!-- <rsb:throw code=400 desc=\"The Update operation is not currently supported.\"/> -->"+
    		"  </rsb:script>"+
    		"  <rsb:script method=\"DELETE\">"+
    		"\t\t <rsb:push op=\"jiraadoDelete\" input=\"_input\"/>"+
    		"\t\t<!--"+
    		"\t<rsb:throw code=400 desc=\"The Delete operation is not currently supported.\"/>   "+
    		"-->"+
    		"  </rsb:script>"+
    		"</rsb:script>";
    // Keyed "SYS_DATA.RSD".
    tables.put("SYS_DATA.RSD", content != null ? content : null);

    // Sys_TableColumns script. It has seven metadata columns, three typed boolean and
    // IsDBGenerated typed string, plus one TableName input. A jiraadoListColumns call with an
    // empty push sits directly under the root. None of the attrs has key="true".
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"  <rsb:info title=\"Sys_TableColumns\" description=\"This is a system table that lists the metadata of the table columns.\">"+
    		"    <attr name=\"ColumnName\"     desc=\"The name of the column.\" />"+
    		"    <attr name=\"IsKey\"          desc=\"Whether or not the column is a key.\"     xs:type=\"boolean\" />"+
    		"    <attr name=\"SystemDataType\" desc=\"The data type of the column.\" />"+
    		"    <attr name=\"IsReadOnly\"     desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />"+
    		"    <attr name=\"IsNullable\"     desc=\"Whether or not the column is nullable.\"  xs:type=\"boolean\" />"+
    		"    <attr name=\"IsDBGenerated\"  desc=\"Whether or not the column will have a default value.\" xs:type=\"string\" />"+
    		"    <attr name=\"Description\"    desc=\"The description of the column.\" />"+
    		"    <input name=\"TableName\"     desc=\"The name of the table to describe.\" />"+
    		"  </rsb:info>"+
    		"    <rsb:call op=\"jiraadoListColumns\">"+
    		"    <rsb:push/>"+
    		"   </rsb:call>"+
    		"</rsb:script>";
    // Keyed "SYS_TABLECOLUMNS.RSD".
    tables.put("SYS_TABLECOLUMNS.RSD", content != null ? content : null);

    // Sys_Tables script. It has five descriptive columns with no types and no inputs, and a
    // jiraadoListTables call holding an empty push. getTableNames in this class returns the stored
    // keys, such as "SYS_TABLES.RSD", not the titles inside scripts like this one.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"  <rsb:info title=\"Sys_Tables\" description=\"This is a system table that provides a list of tables.\">"+
    		"    \t<attr name=\"Id\"          desc=\"The Id of the column.\" />"+
    		"    <attr name=\"SchemaName\"  desc=\"The name of the Schema.\" />"+
    		"    <attr name=\"CatalogName\" desc=\"The name of the Catalogue.\" />"+
    		"    <attr name=\"Type\"        desc=\"Type of columns\" />  "+
    		"    <attr name=\"TableName\"   desc=\"The name of the table.\" />"+
    		"  </rsb:info>"+
    		"    <rsb:call op=\"jiraadoListTables\">"+
    		"    <rsb:push />"+
    		"  </rsb:call>"+
    		"  </rsb:script>";
    // Keyed "SYS_TABLES.RSD".
    tables.put("SYS_TABLES.RSD", content != null ? content : null);

    // Users script. Key is the key and has the URL name key. Name, DisplayName and EmailAddress
    // all share the URL name username, and only Name accepts LIKE. Active lists the values
    // true,false, defaults to true and has the URL name includeActive. The IncludeInactive input
    // defaults to false, and its URL name comes from the IncludeInactiveOtherAttrs set,
    // "other:urlname=includeInactive". The Locale attr is split between "other:" and "outputname",
    // and concatenation rejoins them into one attribute name.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Users\" description=\"Query the available Users in JIRA.\">"+
    		"        <attr   name=\"Key\"              xs:type=\"string\"                other:supportedoperators=\"=\"            other:outputname=\"key\"           other:urlname=\"key\"              key=\"true\"                                          desc=\"The key of the user.\"                  />"+
    		"        <attr   name=\"Name\"             xs:type=\"string\"                other:supportedoperators=\"=,LIKE\"       other:outputname=\"Name\"          other:urlname=\"username\"         desc=\"The name of the user.\"                                                                     />"+
    		"        <attr   name=\"DisplayName\"      xs:type=\"string\"                other:supportedoperators=\"=\"  \t\t\t\t  other:outputname=\"DisplayName\"   other:urlname=\"username\"         desc=\"The display name of the user.\"                                                             />"+
    		"        <attr   name=\"EmailAddress\"     xs:type=\"string\"                other:supportedoperators=\"=\"            other:outputname=\"EmailAddress\"  other:urlname=\"username\"         desc=\"The email address of the user.\"                                                            />"+
    		"        <attr   name=\"Active\"           xs:type=\"boolean\"               other:supportedoperators=\"=\"           \tother:outputname=\"Active\"        other:urlname=\"includeActive\"    desc=\"Boolean indicating if the user is active.\"    values=\"true,false\"            default=\"true\"/>"+
    		"        <attr   name=\"TimeZone\"         xs:type=\"string\"                                                        other:outputname=\"TimeZone\"      other:urlname=\"\"                 desc=\"The timezone of the user.\"                                                                 />"+
    		"        <attr   name=\"Locale\"           xs:type=\"string\"                                                        other:"+
    		"outputname=\"Locale\"        other:urlname=\"\"                 desc=\"The locale of the user.\"                                                                   />"+
    		"        <input  name=\"IncludeInactive\"  description=\"If true, then inactive users are included in the results.\"                \t\t\t\t   other:supportedoperators=\"=\"      values=\"true,false\"              default=\"false\"                                                        />"+
    		"        <input  name=\"Rows@Next\"        description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                                       />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"IncludeInactiveOtherAttrs\" \tvalue=\"other:urlname=includeInactive\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "USERS.RSD".
    tables.put("USERS.RSD", content != null ? content : null);

    // Votes script. IssueId is a required input accepting only =, and XPath points at
    // /json/voters. Key is the key, and the four columns map one to one onto output names spelled
    // the same way.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Votes\" description=\"Query the available Votes in JIRA.\">"+
    		"        <attr  name=\"Key\"          xs:type=\"string\"   other:outputname=\"Key\"          key=\"true\"                                          desc=\"The key of the vote.\"       />"+
    		"        <attr  name=\"Name\"         xs:type=\"string\"   other:outputname=\"Name\"         desc=\"The name of the vote.\"                                                          />"+
    		"        <attr  name=\"DisplayName\"  xs:type=\"string\"   other:outputname=\"DisplayName\"  desc=\"The display name of the vote.\"                                                  />"+
    		"        <attr  name=\"Active\"       xs:type=\"boolean\"  other:outputname=\"Active\"       desc=\"Boolean indicating if the vote is active.\"                                      />"+
    		"        <input  name=\"IssueId\"      required=\"true\"                             \tother:supportedoperators=\"=\"                          desc=\"The issue Id of the vote.\"/>"+
    		"        <input  name=\"Rows@Next\"    description=\"This is used to page through multiple pages of results and should not be set manually.\"                                    />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\" value=\"/json/voters\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "VOTES.RSD".
    tables.put("VOTES.RSD", content != null ? content : null);

    // Watchers script, laid out like the votes script: a required IssueId input accepting =, XPath
    // /json/watchers and Key as the key, plus an EmailAddress column.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Watchers\" description=\"Query the available Watchers in JIRA.\">"+
    		"        <attr name=\"Key\"           xs:type=\"string\"   other:outputname=\"Key\"          key=\"true\" desc=\"The key of the watcher.\"                      />"+
    		"        <attr name=\"Name\"          xs:type=\"string\"   other:outputname=\"Name\"                    desc=\"The name of the watcher.\"                     />"+
    		"        <attr name=\"DisplayName\"   xs:type=\"string\"   other:outputname=\"DisplayName\"             desc=\"The displayed name of the watcher.\"           />"+
    		"        <attr name=\"EmailAddress\"  xs:type=\"string\"   other:outputname=\"EmailAddress\"            desc=\"The email address of the watcher.\"            />"+
    		"                <input name=\"IssueId\"      desc=\"The issue Id of the watcher.\"       required=\"true\"     other:supportedoperators=\"=\"                                                   />"+
    		"        <input name=\"Rows@Next\"    description=\"This is used to page through multiple pages of results and should not be set manually.\"              />"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\" value=\"/json/watchers\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "WATCHERS.RSD".
    tables.put("WATCHERS.RSD", content != null ? content : null);

    // Workflows script. Name has the URL name workflowName and accepts =, and IsDefault reads the
    // output name Default. LastModifiedDate is typed string and Steps is an integer. No column is
    // a key and there is no XPath set. The whitespace-only pieces add nothing but spaces between
    // elements.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Workflows\" description=\"Query the available Workflows in Jira.\">"+
    		"        "+
    		"    <attr name=\"Name\"                xs:type=\"string\"     other:outputname=\"Name\"                 other:urlname=\"workflowName\"     desc=\"The name of the workflow.\"               other:supportedoperators=\"=\"                       />"+
    		"        <attr name=\"Description\"         xs:type=\"string\"     other:outputname=\"Description\"                                           desc=\"The description of the workflow.\"                            />"+
    		"        <attr name=\"LastModifiedDate\"    xs:type=\"string\"     other:outputname=\"LastModifiedDate\"                                      desc=\"The last modified date of the workflow.\"                     />"+
    		"        <attr name=\"LastModifiedUser\"    xs:type=\"string\"     other:outputname=\"LastModifiedUser\"                                      desc=\"The user who last modified the workflow.\"                    />"+
    		"        <attr name=\"Steps\"               xs:type=\"integer\"    other:outputname=\"Steps\"                                                 desc=\"The steps of the workflow.\"                                  />"+
    		"        <attr name=\"IsDefault\"           xs:type=\"boolean\"    other:outputname=\"Default\"                                               desc=\"Boolean indicating if the workflow is set as the default.\"   />"+
    		"        "+
    		"        <input name=\"Rows@Next\"          description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                             />"+
    		"    </rsb:info>"+
    		"        "+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Keyed "WORKFLOWS.RSD".
    tables.put("WORKFLOWS.RSD", content != null ? content : null);

    // Worklogs script, with the same four method blocks as the comments script: GET to
    // jiraadoSelect, POST to jiraadoInsert, MERGE to jiraadoUpdate and DELETE to jiraadoDelete.
    // TimeSpentSeconds is typed long, the only long column here, beside TimeSpent as a string.
    // XPath is /json/worklogs, and SubRepeatElementXpath descends into fields/worklog/worklogs/
    // under each issue. The Comment attr's closing "/>" sits in the following piece.
    content = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"+
    		"    <rsb:info title=\"Worklogs\" description=\"Query the available Worklogs in JIRA.\">"+
    		"        <attr name=\"Id\"                        xs:type=\"string\"   other:outputname=\"id\"                                                                                      desc=\"The Id of the worklog.\"         key=\"true\"                   other:supportedoperators=\"=\" />"+
    		"        <attr name=\"IssueId\"                   xs:type=\"integer\"  other:outputname=\"issueid\"                                                  references=\"Issues.Id\"            desc=\"The issue Id of the worklog.\"                                other:supportedoperators=\"=,&lt;&gt;,&gt;,&gt;=,&lt;,&lt;=,IS,IS NOT,IN,NOT IN\"  />"+
    		"        <attr name=\"AuthorName\"                xs:type=\"string\"   other:outputname=\"author_name\"                 references=\"Users.Name\"                                     desc=\"The name of the author of the worklog.\"                      />"+
    		"        <attr name=\"AuthorDisplayName\"         xs:type=\"string\"   other:outputname=\"author_displayname\"          references=\"Users.DisplayName\"                              desc=\"The display name of the author of the worklog.\"              />"+
    		"        <attr name=\"UpdateAuthorName\"          xs:type=\"string\"   other:outputname=\"updateauthor_name\"           references=\"Users.Name\"                                     desc=\"The name of the author who has updated the worklog.\"         />"+
    		"        <attr name=\"UpdateAuthorDisplayName\"   xs:type=\"string\"   other:outputname=\"updateauthor_displayname\"    references=\"Users.DisplayName\"                              desc=\"The display name of the author who has updated the worklog.\" />"+
    		"        <attr name=\"Comment\"                   xs:type=\"string\"   other:outputname=\"comment\"                                                                                 desc=\"The comment of the worklog.\"      "+
    		"                           />"+
    		"        <attr name=\"Updated\"                   xs:type=\"datetime\" other:outputname=\"updated\"                                                                                 desc=\"The update date of the worklog.\"                             />"+
    		"        <attr name=\"VisibilityType\"            xs:type=\"string\"   other:outputname=\"visibility_type\"                                                                         desc=\"The visibility type of the worklog.\"                         />"+
    		"        <attr name=\"VisibilityValue\"           xs:type=\"string\"   other:outputname=\"visibility_value\"                                                                        desc=\"The visibility value of the worklog.\"                        />"+
    		"        <attr name=\"Started\"                   xs:type=\"datetime\" other:outputname=\"started\"                                                                                 desc=\"The start date of the worklog.\"                              />"+
    		"        <attr name=\"TimeSpent\"                 xs:type=\"string\"   other:outputname=\"timespent\"                                                                               desc=\"The spent time of the worklog.\"                              />"+
    		"        <attr name=\"TimeSpentSeconds\"          xs:type=\"long\"     other:outputname=\"timeSpentSeconds\"                                                                        desc=\"The time spent in seconds for the worklog.\"                  />"+
    		"        <input name=\"Rows@Next\"                description=\"This is used to page through multiple pages of results and should not be set manually.\"/>"+
    		"    </rsb:info>"+
    		"    <rsb:set attr=\"XPath\"                             value=\"/json/worklogs\" />"+
    		"    <rsb:set attr=\"RepeatElement\"                     value=\"key\" />"+
    		"    <rsb:set attr=\"SubRepeatElementXpath\"             value=\"/json/issues/fields/worklog/worklogs/\" />"+
    		"    <rsb:script method=\"GET\">"+
    		"        <rsb:call op=\"jiraadoSelect\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"    <rsb:script method=\"POST\">"+
    		"        <rsb:call op=\"jiraadoInsert\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script> "+
    		"    <rsb:script method=\"MERGE\">"+
    		"      <rsb:call op=\"jiraadoUpdate\" output=\"out\">"+
    		"          <rsb:push item=\"out\"/>"+
    		"      </rsb:call>"+
    		"    </rsb:script>"+
    		"    <rsb:script method=\"DELETE\">"+
    		"        <rsb:call op=\"jiraadoDelete\" output=\"out\">"+
    		"            <rsb:push item=\"out\"/>"+
    		"        </rsb:call>"+
    		"    </rsb:script>"+
    		"</rsb:script>";
    // Last entry. When the static block ends, the inner map holds all 24 scripts, and no later
    // code adds or removes any, so getTableNames on a "JIRA" registry returns 24 names.
    tables.put("WORKLOGS.RSD", content!=null ?  content : null);
  }

  /**
   * Returns the script text stored under the upper-cased name, or null when the name is null,
   * empty or unknown. For example, "Users.rsd" becomes "USERS.RSD" and returns the users script,
   * while "USERS" without the suffix returns null. On a registry built for an unknown schema,
   * every call returns null because tables is then empty.
   */
  public String getTable(final String s) {
    // Stays null unless a key matches, so every failing case ends in the same null result.
    String table = null;
    // The null check runs first because calling length or toUpperCase on null would throw. An
    // empty name counts as unknown and skips the lookup entirely.
    if(s != null && s.length() > 0) {
      // String.toUpperCase() uses the default locale, so a match depends on that locale mapping
      // the name's letters to the same capitals the keys were written with.
      final String key = s.toUpperCase();
      // containsKey guards the get. Hashtable rejects a null key, but key is never null here
      // because s passed the check above. Each of the two calls synchronizes on its own, on a map
      // other registries may share.
      if(tables.containsKey(key)) {
        table = tables.get(key);
      }
    }
    return table;
  }

  /**
   * True exactly when getTable finds a script, so the same rules apply: case is ignored, the .RSD
   * suffix is required, and null or empty gives false. Every stored value is a non-null string, so
   * any present key gives true.
   */
  public boolean hasTable(final String table) {
    return (getTable(table) != null);
  }

  /**
   * Lists every key of this registry's map, for example "WORKLOGS.RSD", in whatever order the
   * Hashtable enumeration yields them; that order is neither sorted nor insertion order. For an
   * unknown schema the map is empty and the method returns a zero-length array.
   */
  public String[] getTableNames() {
    final Enumeration<String> keys = tables.keys();
    // The array is sized from size() before enumeration starts. No code here changes the map after
    // class load, so the count matches the keys enumerated and every slot gets filled.
    final String[] tableNames = new String[tables.size()];
    int i = 0;
    // Each key goes into the next slot, so i ends equal to the array length, for example 24 for
    // the "JIRA" schema.
    while(keys.hasMoreElements()) {
      tableNames[i++] = keys.nextElement();
    }
    // A new array is built on every call, so a caller that changes its entries does not change the
    // map or later results.
    return tableNames;
  }

  /**
   * Shortcut for forSchema("JIRA"), the only schema name the static block registers, so the
   * registry it returns sees all 24 scripts.
   */
  public static RsbSchemaRegistry forJira() throws QueryException {
    return RsbSchemaRegistry.forSchema("JIRA");
  }

  /**
   * Builds a new registry on every call. The name is upper-cased, so "jira" matches the "JIRA"
   * key. Any other name leaves the fresh empty map in place instead of failing, and a null name
   * throws NullPointerException from toUpperCase.
   */
  public static RsbSchemaRegistry forSchema(final String schema) throws QueryException {
    final String s = schema.toUpperCase();
    final RsbSchemaRegistry registry = new RsbSchemaRegistry();
    if(schemas.containsKey(s)) {
      // Assigns the shared inner map itself, not a copy, so all registries for a schema read one
      // Hashtable.
      registry.tables = schemas.get(s);
    }
    return registry;
  }

}
