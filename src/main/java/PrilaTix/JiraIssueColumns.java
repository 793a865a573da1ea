package PrilaTix;

import java.util.Hashtable;

/**
 * Builds the columns of the JIRA Issues table: the default issue columns and, when enabled, the custom fields.
 */
public class JiraIssueColumns extends JiraQueryBuilder implements ResultHandler, OperationInfo {

	/**
	 * Column property that holds the type of a custom field
	 */
	public final static String CUSTOM_FIELD_TYPE = "other:customfieldtype";

	/**
	 * Field schema types that are not added as custom field columns
	 */
	private Hashtable<String, String> systemFields = new Hashtable<>();
	
	/**
	 * Schema system fields that are not added as custom field columns
	 */
	private Hashtable<String, String> expandableFields = new Hashtable<>();

	/**
	 * Column names by default in the jira issues table. They are static and this table class always has the same columns
	 */
	public static final String[] COLUMN_NAMES = new String[]{
        "Id"									// 0
        ,"Key"									// 1
        ,"IssueTypeId"							// 2
        ,"IssueTypeName"						// 3
        ,"TimeSpent"							// 4 
        ,"ProjectId"							// 5 
        ,"ProjectName"							// 6 
        ,"ProjectKey"							// 7 
        ,"AggregateTimeSpent"					// 8 
        ,"ResolutionId"							// 9 
        ,"ResolutionName"						// 10 
        ,"ResolutionDescription"				// 11 
        ,"ResolutionDate"						// 12 
        ,"Workratio"							// 13 
        ,"LastViewed"							// 14 
        ,"WatchCount"							// 15 
        ,"IsWatching"							// 16 
        ,"Created"								// 17
        ,"PriorityId"							// 18 
        ,"PriorityName"							// 19
        ,"TimeEstimate"							// 20 
        ,"TimeOriginalEstimate"					// 21
        ,"AggregateTimeOriginalEstimate"		// 22 
        ,"AssigneeDisplayName"					// 23
        ,"AssigneeKey"							// 24 
        ,"AssigneeName"							// 25 
        ,"AssigneeEmail"						// 26 
        ,"Updated"								// 27 
        ,"StatusId"								// 28 
        ,"StatusName"							// 29 
        ,"Description"							// 30 
        ,"AggregateTimeEstimate"				// 31 
        ,"Summary"								// 32 
        ,"CreatorDisplayName"					// 33 
        ,"CreatorName"							// 34 
        ,"CreatorKey"							// 35 
        ,"CreatorEmail"							// 36 
        ,"ReporterDisplayName"					// 37 
        ,"ReporterName"							// 38 
        ,"ReporterKey"							// 39 
        ,"ReporterEmail"						// 40 
        ,"AggregateProgress"					// 41 
        ,"TotalProgress"						// 42 
        ,"Votes"								// 43 
        ,"HasVotes"								// 44
        ,"DueDate"								// 45
        ,"Labels"								// 46
        ,"FixVersionsAggregate"					// 47
        
        // pseudo fields
        ,"JQL"									// 48
        ,"Attachments"							// 49
        ,"Comment"								// 50
        ,"Component"							// 51
        ,"Category"								// 52
	};
	
	/**
	 * Column data types, related to corresponding columns in COLUMN_NAMES (they have similar indexes)
	 */
	public static final String[] COLUMN_TYPES = new String[] {
			"integer"	// 0
			,"string"	// 1
			,"string"	// 2
			,"string"	// 3 
			,"long"		// 4 
			,"string"	// 5 
			,"string"	// 6 
			,"string"	// 7 
			,"long"		// 8 
			,"string"	// 9 
			,"string"	// 10 
			,"string"	// 11 
			,"datetime"		// 12 
			,"long"			// 13 

			,"datetime"		// 14 
			,"integer"		// 15 
			,"boolean"		// 16 
			,"datetime"	// 17

			,"string"	// 18 
			,"string"	// 19
			,"long"		// 20 
			,"long"		// 21
			,"long"		// 22 
			,"string"	// 23
			,"string"	// 24 
			,"string"	// 25 
			,"string"	// 26 
			,"datetime"		// 27 
			,"string"	// 28 
			,"string"	// 29 
			,"string"	// 30 
			,"long"		// 31 
			,"string"	// 32 
			,"string"	// 33 
			,"string"	// 34 
			,"string"	// 35 
			,"string"	// 36 
			,"string"	// 37 
			,"string"	// 38 
			,"string"	// 39 
			,"string"	// 40 
			,"long"		// 41
			,"long"		// 42 
			,"integer"	// 43 
			,"boolean"	// 44
			,"datetime"		// 45
			,"string"	// 46
			,"string"	// 47 

			// pseudo columns
			,""	// 48 
			,""	// 49 
			,""	// 50 
			,""	// 51 
			,""	// 52 
	};
	
	/**
	 * These arrays are read by the same index as COLUMN_NAMES, so they must all keep the same
	 * length and order. Adding a column means adding one entry to each array. Custom fields use
	 * the same "fields_" prefix, built in handleRow.
	 */
	public static final String[] OUTPUT_NAMES = new String[] {
		"id"				// 0
		,"key"				// 1 
		,"fields_issuetype_id"		// 2
		,"fields_issuetype_name"	// 3 
		,"fields_timespent"			// 4 
		,"fields_project_id"		// 5 
		,"fields_project_name"		// 6 
		,"fields_project_key"		// 7 
		,"fields_aggregatetimespent"	// 8 
		,"fields_resolution_id"			// 9 
		,"fields_resolution_name"		// 10 
		,"fields_resolution_description"// 11 
		,"fields_resolutiondate"		// 12 
		,"fields_workratio"				// 13 
        
		,"fields_lastViewed"				// 14
		,"fields_watches_watchcount"		// 15
		,"fields_watches_iswatching"		// 16
		,"fields_created"					// 17
        
		,"fields_priority_id"						// 18
		,"fields_priority_name"						// 19
		,"fields_timeestimate"						// 20
		,"fields_timeoriginalestimate"				// 21
		,"fields_aggregatetimeoriginalestimate"		// 22
		,"fields_assignee_displayname"		// 23
		,"fields_assignee_key"						// 24
		,"fields_assignee_name"						// 25
		,"fields_assignee_emailaddress"				// 26
		,"fields_updated"							// 27 
		,"fields_status_id"							// 28
		,"fields_status_name"						// 29
		,"fields_description"						// 30
		,"fields_aggregatetimeestimate"				// 31
		,"fields_summary"							// 32
		,"fields_creator_displayname"				// 33
		,"fields_creator_name"						// 34
		,"fields_creator_key"						// 35
		,"fields_creator_emailaddress"				// 36
		,"fields_reporter_displayname"				// 37 
		,"fields_reporter_name"						// 38
		,"fields_reporter_key"						// 39	
		,"fields_reporter_emailaddress"				// 40
		,"fields_aggregateprogress_progress"		// 41
		,"fields_aggregateprogress_total"			// 42
		,"fields_votes_votes"						// 43
		,"fields_votes_hasvoted"					// 44
		,"fields_duedate"							// 45
		,"fields_labels"							// 46
		,"fields_fixVersions"								// 47
		
		// pseudo columns
		,""							// 48
		,""							// 49
		,""							// 50
		,""							// 51
		,""							// 52
	};

	/**
	 * The names of the URL params that each data column can be filtered by in JQL. Very similar to output names, but without the fields_ prefix
	 */
	public static final String[] URL_NAMES = new String[] {
		"id"					// 0
		,"key"					// 1 
		,"issuetype"			// 2
		,"issuetype"			// 3 
		,"timespent"			// 4 
		,"project"				// 5 
		,"project"				// 6 
		,"project"				// 7 
		,"aggregatetimespent"	// 8 
		,"resolution"			// 9 
		,"resolution"		// 10 
		,"resolution"	// 11 
		,"resolutiondate"		// 12 
		,"workratio"				// 13 
        
		,"lastViewed"				// 14
		,"watches"		// 15
		,"watches"		// 16
		,"created"					// 17
        
		,"priority"						// 18
		,"priority"						// 19
		,"timeestimate"						// 20
		,"timeoriginalestimate"				// 21
		,"aggregatetimeoriginalestimate"		// 22
		,"assignee"		// 23
		,"assignee"						// 24
		,"assignee"						// 25
		,"assignee"		// 26
		,"updated"							// 27 
		,"status"							// 28
		,"status"						// 29
		,"description"						// 30
		,"aggregatetimeestimate"				// 31
		,"summary"							// 32
		,"creator"				// 33
		,"creator"						// 34
		,"creator"						// 35
		,"creator"				// 36
		,"reporter"					// 37 
		,"reporter"					// 38
		,"reporter"	// 39	
		,"reporter"				// 40
		,"aggregateprogress"		// 41
		,"aggregateprogress"			// 42
		,"votes"					// 43
		,"votes"					// 44
		,"duedate"							// 45
		,"labels"							// 46
		,"fixVersions"							// 47
		
		// pseudo columns
		,""							// 48
		,""							// 49
		,""							// 50
		,""							// 51
		,""							// 52
	};

	/**
	 * The aggregate path of each column, empty when the column has none
	 */
	public static final String[] AGGREGATE_NAMES = new String[] {
		""					// 0
		,""					// 1 
		,""			// 2
		,""			// 3 
		,""			// 4 
		,""				// 5 
		,""				// 6 
		,""				// 7 
		,""		// 8 
		,""			// 9 
		,""		// 10 
		,""	// 11 
		,""		// 12 
		,""				// 13 
        
		,""				// 14
		,""		// 15
		,""		// 16
		,""					// 17
        
		,""						// 18
		,""						// 19
		,""						// 20
		,""				// 21
		,""		// 22
		,""	 	// 23
		,""							// 24
		,""							// 25
		,""				// 26
		,""								// 27 
		,""								// 28
		,""							// 29
		,""							// 30
		,""				// 31
		,""						// 32
		,""					// 33
		,""							// 34
		,""							// 35
		,""					// 36
		,""						// 37 
		,""							// 38
		,""					// 39	
		,""			// 40
		,""					// 41
		,""				// 42
		,""						// 43
		,""						// 44
		,""								// 45
		,""								// 46
		,"/json/issues/fields/fixVersions"								// 47
		
		// pseudo columns
		,""							// 48
		,""							// 49
		,""							// 50
		,""							// 51
		,""							// 52
	};

	/**
	 * Each data source column has supported operators to be filtered by, but in general unified ones
	 */
	public static final String[] COLUMN_OPERATORS = new String[] {
		"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		,"=,!=,IS,IS NOT,IN,NOT IN"
		,"=,!=,IS,IS NOT,IN,NOT IN" 
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN" 
		,"=,!=,IS,IS NOT,IN,NOT IN" 
		,"=,!=,IS,IS NOT,IN,NOT IN" 
		,"=,!=,IS,IS NOT,IN,NOT IN" 
		,""
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN" 
		,"=,!=,IS,IS NOT,IN,NOT IN" 
		,""	
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
        
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		,"=,!=,IS,IS NOT,IN,NOT IN"
		,""		
        
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		,"=,!=,IS,IS NOT,IN,NOT IN"
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		,"=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		,""
		,""
		, "=,!=,IS,IS NOT,IN,NOT IN"							
		, "=,!=,IS,IS NOT,IN,NOT IN"	
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, "=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, "=,!=,IS,IS NOT,IN,NOT IN,"
		, "LIKE,NOT LIKE,IS,IS NOT"
		, ""
		, "LIKE,NOT LIKE,IS,IS NOT"
		, ""
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, ""
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, ""
		, ""
		, "=,!=,>,>=,<,<=,IN,NOT IN"
		, ""
		, "=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN"
		, "=,!=,IS,IS NOT,IN,NOT IN"
		, ""									 
		, "="
		, "IS,IS NOT" 	
		, "LIKE,NOT LIKE"
		, "=,!=,IS,IS NOT,IN,NOT IN"					
		, "=,!=,IS,IS NOT,IN,NOT IN"	
	};
	
	/**
	 * One description per column in the same order. The last five entries belong to the pseudo
	 * columns, 48 to 52.
	 */
	public static final String[] DESCRIPTIONS = new String[] {
		"The Id of the issue."
		,"The key of the issue."
		,"The issue type Id."
		,"The issue type name." 
		,"The time spent on the issue." 
		,"The project Id of the issue." 
		,"The project name of the issue." 
		,"The project key of the issue." 
		,"The aggregate time spent of the issue." 
		,"The resolution Id of the issue." 
		,"The resolution name of the issue." 
		,"The resolution description of the issue." 
		,"The resolution date of the issue." 
		,"The work ratio of the issue."
        
		,"The last time that the issue was viewed."
		,"The number of watches of the issue." 
		,"Whether the currently authenticated user is watching the issue."
		,"The creation date of the issue."
        
		,"The priority Id of the issue."
		,"The priority name of the issue."
		,"The time estimate of the issue."
		,"The original time estimate of the issue."
		,"The original aggregate time estimate of the issue."
		,"Assignee display name."
		,"The assignee key of the issue."
		,"The assignee name of the issue."
		,"The assignee email of the issue."
		,"The updated date of the issue."
		,"The status Id of the issue."
		,"The status name of the issue."
		,"The description of the issue."
		,"The aggregate time estimate of the issue."
		,"The summary of the issue."
		,"Issue creator display name."
		,"The creator name of the issue."
		,"The creator key of the issue."
		,"The creator email of the issue."
		,"Issue reporter display name."
		,"The reporter name of the issue."
		,"The reporter key of the issue."
		,"The reporter email of the issue."
		,"The aggregate progress of the issue."
		,"The aggregate total progress of the issue."
		,"Votes of the issue."
		,"The vote status of the issue."
		,"The due date of the issue."
		,"The labels of an issue"
		,"The fix versions of the issue"
		,"JQL (JIRA Query Language) allows you to build structured queries."
		,"Search for issues that have or do not have attachments. This column can be queried with IS EMPTY or IS NOT EMPTY."
		,"Search for issues that have a comment that contains particular text."
		,"Search for issues that belong to a particular component of a project. You can search by component name or component Id."
		,"Search for issues that belong to projects in a particular category."
	};
	
	/**
	 * Hashtable of names of naming columns and how repeated they are. To prevent same name of the column being inserted in doc table
	 */
	private Hashtable<String, Integer> columnNameCounts = new Hashtable<>();

	/**
	 * Always returns an empty string.
	 */
	@Override
	public String describe() {
		return "";
	}
	
    /**
     *  Map a jira field schema type to the data type of the table column
     *  @param type the schema type of the field
     *  @return the column data type
     */
	private String toDataType(String type) {
		// Null and unlisted types also end up as "string" through the final return. "number" maps
		// to "string", not to a numeric type.
		if (StringUtil.equalsIgnoreCase(type, "enum") || StringUtil.equalsIgnoreCase(type, "string") || StringUtil.equalsIgnoreCase(type, "number") 
				|| StringUtil.equalsIgnoreCase(type, "option-with-child") || StringUtil.equalsIgnoreCase(type, "any")
				)
			return "string";
		if (StringUtil.equalsIgnoreCase(type, "integer") || StringUtil.equalsIgnoreCase(type, "int"))
			return "integer";
		if (StringUtil.equalsIgnoreCase(type, "decimal") || StringUtil.equalsIgnoreCase(type, "double") || StringUtil.equalsIgnoreCase(type, "float"))
			return "decimal";
		if (StringUtil.equalsIgnoreCase(type, "date")) 
			return "date";
		if (StringUtil.equalsIgnoreCase(type, "datetime"))
			return "datetime";
		
		return "string";	
	}
	
	/**
	 * Add the default columns to the Issues table and, when IncludeCustomFields is set, request the fields to add the custom ones.
	 * @param parent The parent RequestContext.
	 */
	@Override
	public void execute(RequestContext parent) throws QueryException {
		// Initialize the base class with the parent context
		initialize(parent);
		
		// Get the table name for use when adding custom columns
		String tableName = settings.get("tablename");
		// Copied to "table" before the name check, so it is set even for tables other than Issues.
		settings.put("table", tableName);
		
		// Issues (default) table name
		if (!StringUtil.equalsIgnoreCase(tableName, "Issues"))
			return;
		
		// The Issues table always has these default columns
		addDefaultColumns();
		
		// Custom fields are off unless the connection sets IncludeCustomFields. Only then is the
		// field list requested.
		boolean includeCustomFields = StringUtil.parseBoolean(connection.getProperty("IncludeCustomFields"), false);
		if (!includeCustomFields)
			return;
		
		// Field schema types that are not added as custom columns
		initSystemFields();
		
		// Schema system fields that are not added as custom columns
		initExpandableFields();

		// get all fields
		String url = this.restUrl + "field"; 
		// The settings make /json the repeated element, and this object handles the returned rows
		// through handleRow.
		this.settings.put("url", url);
		this.settings.put("requesttype", "GET");
		this.settings.put("repeatElementXpath", "/json");

		// now request this page and iterate down the results adding each custom field as a column
		parent.execute(new JiraConnector(), this.settings, this);
	}

    /**
     * Add the default jira columns
     */
	private void addDefaultColumns() throws QueryException {
		// One row per default column. Each row takes the context values put before its addRow.
		for (int i = 0; i < JiraIssueColumns.COLUMN_NAMES.length; i++) {
			context.put("ColumnName", JiraIssueColumns.COLUMN_NAMES[i]);
			// Each default name is seeded with count 1, so the first custom field with the same
			// name becomes e.g. "Summary2".
			columnNameCounts.put(StringUtil.toLowerCase(JiraIssueColumns.COLUMN_NAMES[i]), 1);
			context.put("SystemDataType", JiraIssueColumns.COLUMN_TYPES[i]);
			context.put("DataSourceDataType", JiraIssueColumns.COLUMN_TYPES[i]);
			context.put("other:outputname", JiraIssueColumns.OUTPUT_NAMES[i]);
			// Only the Id column is marked as the key.
			if (i == 0) context.put("IsKey", "true"); // first is primary key

			String urlName = JiraIssueColumns.URL_NAMES[i];
			context.put("other:urlname", urlName);
			String operators = JiraIssueColumns.COLUMN_OPERATORS[i];
			context.put("other:supportedoperators", operators);
			context.put("Description", JiraIssueColumns.DESCRIPTIONS[i]);
			
			String aggregate = JiraIssueColumns.AGGREGATE_NAMES[i];
			context.put("other:aggregate", aggregate);
			// Indices 48 to 52 are the pseudo columns. This threshold must move if data columns
			// are added before them.
			if (i > 47) // these are pseudo columns
				context.put("IsPseudoColumn", "true");

			context.addRow();
		}
	}
	
	/**
	 * Add a returned jira field as a column, unless it is skipped or already known
	 */
	@Override
	public void handleRow(final ConfigSource configSource) throws QueryException {
		// Fields are skipped in this order: a listed schema system, then a listed schema type,
		// then a match with a default column.
		String system = configSource.get("schema_system");
		String type = configSource.get("schema_type");
		String fieldId = configSource.get("id");
		String fieldName = configSource.get("name");
		
		// skip the listed schema system fields
		if (!StringUtil.isEmpty(system) && !StringUtil.isEmpty(expandableFields.get(system.toLowerCase())))
			return;
		
		// be default is STRING, override later for custom fields
		String dataSourceAndSystemDataType = type;
		if (!StringUtil.isEmpty(type)) {
			// skip the listed schema types
			if (!StringUtil.isEmpty(systemFields.get(type.toLowerCase())))
				return;
		} else {
			// A field without a schema type is treated as a string column.
			dataSourceAndSystemDataType = "string";
		}
		
		// The field with the same id or name already exists as a default column, so just return
		String colName = fieldName;
		// Matched case-insensitively against URL_NAMES, so a field with id "status" or name
		// "Status" is not added a second time.
		if (isKnownField(fieldId) || isKnownField(colName)) {
			return;
		}
		
		String supportedOperators = "";
		
		// Only ids starting with "customfield_" get a custom type and operators. Other fields keep
		// an empty operator list.
		boolean custom = fieldId.startsWith("customfield_");
		if (custom) {
			String schemaCustom = configSource.get("schema_custom");
			String[] customParts = StringUtil.split(schemaCustom == null ? "" : schemaCustom, true, ':');
			// Takes the second colon-separated part, or the whole value when there is no colon.
			// For example, "plugin:datepicker" gives "datepicker".
			String customType= customParts[Math.min(1, customParts.length - 1)];
			context.put(CUSTOM_FIELD_TYPE, customType);
			
			if (StringUtil.equalsIgnoreCase(customType, "datetime"))
				dataSourceAndSystemDataType = "datetime";
			
			else if (StringUtil.equalsIgnoreCase(customType, "datepicker"))
				dataSourceAndSystemDataType = "date";
			
			
			// datetime, datepicker and number allow comparisons. A type containing "picker" or
			// "select" (case-sensitive) allows only equality, IS and IN. textfield and textarea
			// allow only IS and IS NOT. Any other type gets none. Because datepicker is tested
			// first, it gets comparisons.
			supportedOperators = supportedOperatorsFor(customType);
		}
		
		// Put the unique name of the field
		colName = uniqueColumnName(colName, columnNameCounts, StringUtil.parseBoolean(connection.getProperty("UseSimpleNames"), false));
		context.put("ColumnName", colName);

		// the output name is the field id with the fields_ prefix
		String outputName = "fields_" + fieldId;
		// For example, id "customfield_10010" gives "fields_customfield_10010".
		context.put("other:outputname", outputName);
		// The URL/query name is the field id
		context.put("other:urlname", fieldId);
		
		// Put the supported operators for this specific field, it depends of the type of the field
		context.put("other:supportedoperators", supportedOperators);

		// Put the datatype of the retrieved document and the system
		String dataType = toDataType(dataSourceAndSystemDataType);
		// Both data types come from the same mapping, so a datepicker field is "date" and an
		// unknown custom type is "string".
		context.put("DataSourceDataType", dataType);
		context.put("SystemDataType", dataType);
		context.addRow();	
	}
	
	/**
	 * Return the operators supported by a custom field type.
	 * @param customFieldType the type of the custom field
	 * @return the comma separated operators, empty if none
	 */
	private String supportedOperatorsFor(String customFieldType) {
		// these types support all comparison operators
		if (StringUtil.equalsIgnoreCase(customFieldType, "datetime") || StringUtil.equalsIgnoreCase(customFieldType, "datepicker")
			|| StringUtil.equalsIgnoreCase(customFieldType, "number"))
			return "=,!=,>,>=,<,<=,IS,IS NOT,IN,NOT IN";
		
		// others support only eq, neq, is and in or not in
		if (customFieldType.contains("picker") || customFieldType.contains("select") || StringUtil.equalsIgnoreCase(customFieldType, "radiobuttons")
				|| StringUtil.equalsIgnoreCase(customFieldType, "multicheckboxes") || StringUtil.equalsIgnoreCase(customFieldType, "labels")
				|| StringUtil.equalsIgnoreCase(customFieldType, "float")
			)
			return "=,!=,IS,IS NOT,IN,NOT IN";	
		
		// or is/is not
		if (StringUtil.equalsIgnoreCase(customFieldType, "textfield") || StringUtil.equalsIgnoreCase(customFieldType, "textarea"))
			return "IS,IS NOT";
		
		// other types do not support any operator
		return "";
	}

	/**
	 * The field schema types that are not added as custom field columns
	 */
	public void initSystemFields() {
		// Keys are lower case because handleRow looks them up with the lower-cased schema type.
		// The value only has to be non-empty.
		systemFields.put("issuetype", "1");
		systemFields.put("project", "1");
		systemFields.put("resolution", "1");
		systemFields.put("watches", "1");
		systemFields.put("priority", "1");
		systemFields.put("assignee", "1");
		systemFields.put("status", "1");
		systemFields.put("components", "1");
		systemFields.put("timetracking", "1");
		systemFields.put("attachment", "1");
		systemFields.put("progress", "1");
		systemFields.put("votes", "1");
		systemFields.put("comments-page", "1");
		systemFields.put("user", "1");
		systemFields.put("securitylevel", "1");
	}
	

	/**
	 * The schema system fields that are not added as custom field columns
	 */
	public void initExpandableFields() {
		// Same convention, looked up with the lower-cased schema_system.
		expandableFields.put("components", "1");
		expandableFields.put("versions", "1");
		expandableFields.put("issuelinks", "1");
		expandableFields.put("subtasks", "1");
		expandableFields.put("worklog", "1");
	}
	
	/**
	 * Return true if the name matches the url name of a default column
	 * @param columnName The field id or name
	 * @return true if the field is known, otherwise false
	 */
	public boolean isKnownField(String columnName) {
		// The loop also compares against the empty URL names of the pseudo columns.
		for (int i=0; i<JiraIssueColumns.URL_NAMES.length; i++) {
			if (StringUtil.equalsIgnoreCase(columnName, JiraIssueColumns.URL_NAMES[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get a unique column name, so each column to have different name.
	 * @param name The name of the column.
	 * @param columnNames The hash table of column names.
	 * @param simpleNames Whether to convert the name to its simple form first.
	 * @return The name, or the name followed by its repeat count when it already exists.
	 */
	protected String uniqueColumnName(String name, final Hashtable<String, Integer> columnNames, final Boolean simpleNames) {
		// Simplification happens before the duplicate check, so two names that simplify to the
		// same form get numbered.
		if (simpleNames)
			name = StringUtil.toSimpleName(name);
		
		String lowerName = name.toLowerCase();
		// Worked example: with "summary" at 1, "Summary" becomes "Summary2" and the count goes to
		// 2. The next "Summary" becomes "Summary3".
		if (columnNames.containsKey(lowerName)) {
			int count = columnNames.get(lowerName);
			count++;
			name += count;
			columnNames.put(lowerName, count);
		}
				
		// The returned name is recorded with count 0, so its first repeat gets suffix 1. For
		// example, a second custom "Team" becomes "Team1", and "Summary2" seen again becomes
		// "Summary21".
		columnNames.put(name.toLowerCase(), 0);
		
		return name;
	}
	
}
