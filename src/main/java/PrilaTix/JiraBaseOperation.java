package PrilaTix;

/**
 * Base class for jira connector operations.
 *
 */
public abstract class JiraBaseOperation extends OperationBase {
	
}
