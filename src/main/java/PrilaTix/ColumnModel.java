package PrilaTix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Column definitions for a particular SELECT list.  Column definitions can be
 * hierarchical; the top-level columns are kept in a flat, ordered list.  Left and
 * right pinned columns are kept in separate lists.  This class also keeps the source
 * rows for each table row, the row sorter, and the row offset and limit.
 */
public class ColumnModel implements ColumnModelApi
{
  /**
   * Orders top-level columns by ascending getOrder(). Collections.sort is stable, so columns with
   * equal orders keep the order in which they were collected.
   */
  public class ColumnOrderComparator implements Comparator<ColumnBase>
  {
    @Override
    public int compare(ColumnBase a, ColumnBase b)
    {
      return (a.getOrder() - b.getOrder());
    }

  }

  /**
   * Value stored for every key of the top-level column map. Only the presence of the key matters.
   */
  private static Object marker = new Object();
  private boolean trackChanges = false;
  private TreeMap<String, ColumnGroup> sections;
  private List<ColumnBase> columns;
  private int displayCount = 0;
  private List<ColumnBase> leftColumns = new ArrayList<ColumnBase>();
  private List<ColumnBase> rightColumns = new ArrayList<ColumnBase>();
  private boolean pinned = false;
  private TableModelImpl model;
  /**
   * Keyed by table row index. Each entry holds the source rows behind that table row.
   */
  private HashMap<Integer, List<TableRef>> rowData = new HashMap<Integer, List<TableRef>>();
  private RowSorter sorter;
  private ColumnListener listener;
  private int offset = 0;
  private int limit = 0;

  /**
   * Modify the table model with the current list of leaf columns (regular columns, then
   * left pinned, then right pinned).
   */
  private void pushColumns()
  {
    // Add the main columns
    ArrayList<LeafColumn> allColumns = new ArrayList<LeafColumn>();
    // leafColumns lists a column's descendants before the column itself, so each top-level column
    // adds its leaves in depth-first order.
    Iterator<ColumnBase> main = this.columns.iterator();
    while (main.hasNext())
    {
      ColumnBase child = main.next();
      allColumns.addAll(leafColumns(child));
    }

    // Collect the pinned columns; only the top of each pinned list is walked, since its
    // leaves already cover the flattened children that follow it
    ArrayList<LeafColumn> pinnedColumns = new ArrayList<LeafColumn>();
    Iterator<ColumnBase> left = this.leftColumns.iterator();
    if (left.hasNext())
    {
      ColumnBase child = left.next();
      pinnedColumns.addAll(leafColumns(child));
    }
    Iterator<ColumnBase> right = this.rightColumns.iterator();
    if (right.hasNext())
    {
      ColumnBase child = right.next();
      pinnedColumns.addAll(leafColumns(child));
    }

    // Add the pinned columns
    for (LeafColumn child : pinnedColumns)
    {
      allColumns.add(child);
    }

    // The model receives regular leaves first, then the left pinned leaves, then the right pinned
    // leaves.
    model.setColumns(allColumns);
  }

  /**
   * Take the children of a group column (which may be a mix of groups and leaves) and flatten them out,
   * so that we have only a single level of group columns
   * @param children child columns to flatten
   */
  private List<ColumnBase> flattenColumns(List<ExprNode> children)
  {
    // Group columns are kept whole. A non-group node with children is replaced by its flattened
    // descendants, and a node without children is kept. For example, [A, G(group), B(child C)]
    // becomes [A, G, C].
    ArrayList<ColumnBase> flat = new ArrayList<ColumnBase>();
    Iterator<ExprNode> it = children.iterator();
    while (it.hasNext())
    {
      ExprNode node = it.next();
      if (node instanceof GroupColumn)
      {
        flat.add(node);
      }
      else
      {
        List<ExprNode> kids = node.getChildren();
        if (kids == null || kids.size() == 0)
        {
          flat.add(node);
        }
        else
        {
          flat.addAll(flattenColumns(kids));
        }
      }
    }
    return flat;
  }

  /**
   * Attempt to resolve a ColumnBase or set of ColumnBases against a set of columns in a SELECT list
   *
   * @param clause source the column must belong to
   * @param column column to resolve
   * @param outputs result columns used to expand a wildcard
   * @return the columns a wildcard expanded to, or null
   * @throws Exception if a required column is not recognized
   */
  private List<LeafColumn> resolveColumn(boolean explodeWildCard, boolean qualified, Hashtable<String, ColumnInfo2> resolvables, ColumnInfo2[] outputs, ColumnBase column, TableRef clause, int cellIndex, List<ColumnBase> allColumns) throws Exception
  {
    // Attempt to resolve children
    List<ExprNode> kids = column.getChildren();
    List<LeafColumn> explosion = null;
    if (kids != null)
    {
      // Iterate over a copy, because the loop below inserts into and replaces entries of the live
      // kids list.
      Iterator<ExprNode> children = new ArrayList<ExprNode>(kids).iterator();
      while (children.hasNext())
      {
        ExprNode child = children.next();
        explosion = resolveColumn(explodeWildCard, qualified, resolvables, outputs, child, clause, cellIndex, allColumns);
        if (explosion != null)
        {
          Iterator<LeafColumn> exploded = explosion.iterator();
          while (exploded.hasNext())
          {
            LeafColumn next = exploded.next();
            // the child stays once more after its place for each column still to come
            if (exploded.hasNext()) kids.add(kids.indexOf(child) + 1, child);
            column.replaceChild(child, next);
          }
          // A child's explosion is consumed here, so the result returned for this column comes
          // only from its own wildcard.
          explosion = null;
        }
      }
    }

    // Attempt to resolve ourselves
    if (column instanceof LeafColumn)
    {
      LeafColumn leaf = (LeafColumn)column;

      // Make sure the source matches
      if (!StringUtil.equalsIgnoreCase(leaf.getSource().getName(), clause.getName()))
      {
        return null;
      }

      boolean matched = false;
      // A wildcard counts as matched even when no output qualifies. The explosion is then empty,
      // and callers leave the wildcard in place.
      if (StringUtil.equalsIgnoreCase(leaf.getColumnName(), "*"))
      {
        matched = true;
        explosion = new ArrayList<LeafColumn>();

        for (ColumnInfo2 output : outputs)
        {
          if (!qualified || StringUtil.equalsIgnoreCase(output.getTableName(), clause.getName()))
          {
            LeafColumn clone = leaf.cloneAt(leaf.getRowIndex(), leaf.getCellIndex());
            explosion.add(clone);
            // The binding is offset by cellIndex. For example, cellIndex 10 and ordinal 2 bind to
            // cell 12.
            clone.setBinding(cellIndex + output.getOrdinal(), adaptColumnSource(explodeWildCard, output, clause.getName()));
          }
        }
      }
      else
      {
        String key;
        if (qualified)
        {
          // Keys are lowercased "column::source", e.g. column Name of Orders gives "name::orders".
          // Resolvables must therefore be keyed in lowercase.
          key = (leaf.getColumnName() + "::" + leaf.getSource().getName()).toLowerCase();
          matched = resolvables.containsKey(key);
        }
        else
        {
          key = leaf.getColumnName().toLowerCase();
          matched = resolvables.containsKey(key);
        }

        if (matched)
        {
          ColumnInfo2 output = resolvables.get(key);
          leaf.setBinding(cellIndex + output.getOrdinal(), adaptColumnSource(explodeWildCard, output, clause.getName()));
        }
      }

      // Only a non-optional column that matched nothing fails. A wildcard never fails here.
      if (!matched && !leaf.isOptional())
      {
        throw new Exception("Column '" + column.getName() + "' is not recognized");
      }
    }

    return explosion;
  }

  /**
   * Without wildcard explosion the output is returned as is. Otherwise a copy labelled with
   * tableName is returned.
   */
  private ColumnInfo2 adaptColumnSource(boolean explodeWildCard, ColumnInfo2 output, String tableName)
  {
    if (!explodeWildCard)
    {
      return output;
    }
    // If there is an InternalTableName, blank it in the properties of the copy
    String internalName = output.getAttribute("InternalTableName");
    Hashtable props = null;
    // InternalTableName is blanked only when set. Otherwise the copy is built with null
    // properties.
    if (internalName != null && internalName.length() > 0)
    {
      props = output.getProperties();
      props.put("internaltablename", "");
    }
    ColumnInfo2 clone = new ColumnInfo2(output, props);
    return (new ColumnInfo2(clone.getOrdinal(), clone.getColumnSize(), clone.getDataType(), tableName, clone));
  }

  @Override
  public void setTrackChanges(boolean trackChanges)
  {
    this.trackChanges = trackChanges;
  }

  @Override
  public boolean isTrackChanges()
  {
    return trackChanges;
  }

  @Override
  public void setSections(TreeMap<String, ColumnGroup> sections, boolean pinned)
  {
    this.sections = sections;
    this.pinned = pinned;
  }

  @Override
  public void resolveAll(boolean explodeWildCard, boolean qualified, List<TableRef> sources, Hashtable<String, ColumnInfo2> resolvables, ColumnInfo2[] outputs, int cellIndex) throws Exception
  {
    // Resolution runs once per source. The snapshot is rebuilt each time, because earlier sources
    // may have exploded wildcards in columns.
    ArrayList<ColumnBase> allColumns = new ArrayList<ColumnBase>();
    allColumns.addAll(getColumns());
    List<LeafColumn> explosion = null;

    // Attempt to resolve
    Iterator<TableRef> sourceList = sources.iterator();
    while (sourceList.hasNext())
    {
      TableRef clause = sourceList.next();
      allColumns.clear();
      allColumns.addAll(getColumns());
      Iterator<ColumnBase> allSections = allColumns.iterator();
      // This local offset shadows the row offset field. It is the position in columns of the
      // column currently being resolved in the snapshot.
      int offset = 0;
      while (allSections.hasNext())
      {
        explosion = resolveColumn(explodeWildCard, qualified, resolvables, outputs, allSections.next(), clause, cellIndex, allColumns);
        if (explosion != null && explosion.size() > 0)
        {
          // Replace the wildcard with its expansion and skip past it. For example, [A, *, B] with
          // * giving 3 columns becomes [A, x, y, z, B]; offset moves from 1 to 4, which is B's
          // index, and displayCount grows by 2.
          columns.remove(offset);
          int target = offset;
          Iterator<LeafColumn> exploded = explosion.iterator();
          while (exploded.hasNext())
          {
            columns.add(target++, exploded.next());
          }
          offset += explosion.size() - 1;
          displayCount += explosion.size() - 1;
        }
        offset++;
      }

      // Pinned columns don't explode, so the return values are ignored; only the top of each
      // pinned list is resolved
      Iterator<ColumnBase> lefts = leftColumns.iterator();
      if (lefts.hasNext())
      {
        resolveColumn(explodeWildCard, qualified, resolvables, outputs, lefts.next(), clause, cellIndex, allColumns);
      }
      Iterator<ColumnBase> rights = rightColumns.iterator();
      if (rights.hasNext())
      {
        resolveColumn(explodeWildCard, qualified, resolvables, outputs, rights.next(), clause, cellIndex, allColumns);
      }
    }

    // The model is updated only after every source has been resolved.
    pushColumns();
  }

  @Override
  public void initModel(List<ParameterValue> parameters, ModelContext context, ColumnListener listener)
  {
    // Initialize our model
    this.model = new TableModelImpl(parameters, context);
    this.listener = listener;
  }

  @Override
  public TableModel getModel()
  {
    // Builds the columns on first access, which also pushes them to the model.
    getColumns();
    return model;
  }

  /**
   * Returns a list of all leaf columns in a column
   *
   * @param column column to walk
   * @return the leaf columns, depth first
   */
  private List<LeafColumn> leafColumns(ColumnBase column)
  {
    ArrayList<LeafColumn> leaves = new ArrayList<LeafColumn>();

    List<ExprNode> kids = column.getChildren();
    if (kids != null)
    {
      Iterator<ExprNode> children = kids.iterator();
      while (children.hasNext())
      {
        ExprNode child = children.next();
        leaves.addAll(leafColumns(child));
      }
    }
    if (column instanceof LeafColumn)
    {
      leaves.add((LeafColumn)column);
    }
    return leaves;
  }

  @Override
  public List<ColumnBase> getColumns()
  {
    // Built once and cached. resolveAll later edits this same list in place. setSections must have
    // been called before the first call.
    if (this.columns != null)
    {
      return this.columns;
    }

    // Find all top-level columns
    ColumnBase leftTop = null;
    ColumnBase rightTop = null;
    HashMap<ColumnBase, Object> columns = new HashMap<ColumnBase, Object>();
    ColumnGroup section;
    ColumnBase top;
    LeafColumn column;
    Iterator<ColumnGroup> allSections = this.sections.values().iterator();
    while (allSections.hasNext())
    {
      // Walk each leaf up to its top-level column
      section = allSections.next();
      Iterator<LeafColumn> leaves = section.getLeaves().iterator();
      while (leaves.hasNext())
      {
        column = leaves.next();
        top = column;
        while (top.getParent() != null)
        {
          top = top.getParent();
        }
        // Only the last left-pinned and the last right-pinned top found are kept. Right pinning
        // counts only when pinned is set; otherwise right-pinned tops join the regular columns.
        if (top.isLeftPinned())
        {
          leftTop = top;
        }
        else if (this.pinned && top.isRightPinned())
        {
          rightTop = top;
        }
        else if (!columns.containsKey(top))
        {
          // Many leaves share one top, and the map keeps each top once.
          columns.put(top, marker);
        }
      }
    }
    if (leftTop != null)
    {
      // Each pinned list holds its top column first, followed by that column's flattened children.
      leftColumns = flattenColumns(leftTop.getChildren());
      leftColumns.add(0, leftTop);
    }
    if (rightTop != null)
    {
      rightColumns = flattenColumns(rightTop.getChildren());
      rightColumns.add(0, rightTop);
    }

    // Sort
    ArrayList<ColumnBase> sorted = new ArrayList<ColumnBase>();
    for (ColumnBase base : columns.keySet())
    {
      sorted.add(base);
    }
    Collections.sort(sorted, new ColumnOrderComparator());

    // Set display count and we are done
    this.displayCount = 0;
    Iterator<ColumnBase> children = sorted.iterator();
    while (children.hasNext())
    {
      ColumnBase child = children.next();
      // Fixed, right-pinned and hidden columns are not counted as displayed.
      if (!child.isFixed() && !child.isRightPinned() && !child.isHidden())
      {
        this.displayCount++;
      }
    }
    this.columns = sorted;
    pushColumns();
    return this.columns;
  }

  @Override
  public int getDisplayCount()
  {
    return displayCount;
  }

  @Override
  public int getOffset()
  {
    return offset;
  }

  @Override
  public void setOffset(int offset)
  {
    this.offset = offset;
  }

  @Override
  public int getLimit()
  {
    return limit;
  }

  @Override
  public void setLimit(int limit)
  {
    this.limit = limit;
  }

  @Override
  public List<ColumnBase> getLeftColumns()
  {
    return leftColumns;
  }

  @Override
  public List<ColumnBase> getRightColumns()
  {
    return rightColumns;
  }

  @Override
  public List<TableRef> getRowData(int rowIndex)
  {
    return rowData.get(rowIndex);
  }

  @Override
  public void setRowData(int rowIndex, List<TableRef> sources)
  {
    if (rowData == null)
    {
      rowData = new HashMap<Integer, List<TableRef>>();
    }
    rowData.put(rowIndex, sources);
  }

  @Override
  public void initSorter(int start, int end) throws Exception
  {
    // The sorter is created only once; later calls ignore start and end. initModel must run first,
    // because the model supplies the total row count.
    if (sorter == null)
    {
      sorter = new RowSorter(rowData, this.getColumns(), start, end, this.model.getTotalRows());
    }
  }

  @Override
  public boolean isRowVisible(TableRef clause)
  {
    // initSorter must have run before this and the other sorter-backed methods.
    return sorter.isVisible(clause);
  }

  @Override
  public ColumnListener getListener()
  {
    return listener;
  }

  @Override
  public String formatRow(TableRef clause) throws Exception
  {
    return sorter.format(clause);
  }

  @Override
  public List<ParameterValue> getRowCells(TableRef clause)
  {
    return sorter.cells(clause);
  }

  @Override
  public TreeMap<LeafColumn, CellStyle> getCellStyles(TableRef clause, int cellIndex) throws Exception
  {
    return sorter.styles(clause, cellIndex);
  }

}
