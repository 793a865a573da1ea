/*
 * Joins the connection and metadata-source contracts into one type without adding members.
 */
package PrilaTix;

public interface DataSourceProvider extends Connectable, MetadataSource {

}
